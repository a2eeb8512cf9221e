// Stand-in for the host platform: the default language id.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.ILocaleString;

public class CultureInfoUtils {
	public static String getDefaultLCId() {
		return ILocaleString.DEFAULT;
	}
}
