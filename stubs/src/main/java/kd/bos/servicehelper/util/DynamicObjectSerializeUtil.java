// Stand-in for the host platform: data objects to text and back (a JSON array of their values; base data by id).
package kd.bos.servicehelper.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;
import standin.Values;

public class DynamicObjectSerializeUtil {
	/**
	 * This stub ignores the type argument and writes each object as a JSON object of its plain
	 * values inside one array, with entry rows nested as arrays; the host serializes by the given
	 * type.
	 */
	public static String serialize(Object[] objs, DynamicObjectType type) {
		JSONArray array = new JSONArray();
		for (Object o : objs) {
			array.add(values((DynamicObject) o));
		}
		return array.toJSONString();
	}

	private static Map<String, Object> values(DynamicObject o) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : o.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(values(row));
				}
				v = rows;
			}
			map.put(e.getKey(), v instanceof JSONArray ? v : Values.plain(v));
		}
		return map;
	}

	public static Object[] deserialize(String text, DynamicObjectType type) {
		JSONArray array = JSON.parseArray(text);
		Object[] objs = new Object[array.size()];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = Store.fromJson(type, (JSONObject) array.get(i));
		}
		return objs;
	}
}
