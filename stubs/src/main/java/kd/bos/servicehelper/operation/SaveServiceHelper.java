// Stand-in for the host platform: saves data objects to the store as they are (no operation, no plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject o : dataEntities) {
			Store.get().save(o);
		}
		return dataEntities;
	}
}
