// Stand-in for the host platform: new ids.
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {
	public static long genGlobalLongId() {
		return Store.get().newId();
	}
}
