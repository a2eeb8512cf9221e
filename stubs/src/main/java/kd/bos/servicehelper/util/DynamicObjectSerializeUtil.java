// PLACEHOLDER (issue 8 writes it): stand-in for the host platform.
package kd.bos.servicehelper.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {
	public static String serialize(Object[] objs, DynamicObjectType type) {
		throw new UnsupportedOperationException("placeholder");
	}

	public static Object[] deserialize(String text, DynamicObjectType type) {
		throw new UnsupportedOperationException("placeholder");
	}
}
