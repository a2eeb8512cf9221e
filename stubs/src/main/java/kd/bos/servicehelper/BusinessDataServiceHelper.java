// Stand-in for the host platform: loads whole records (copies) from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class BusinessDataServiceHelper {
	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.get().load(entity, pk);
	}

	/**
	 * selectProperties is ignored: all fields load, unlike the platform, which loads only those
	 * listed.
	 */
	public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
		return Store.get().load(entity, pk);
	}

	public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
		List<DynamicObject> list = Query.load(entity, filters, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * No cache: each call reads the store afresh, unlike the platform's cached read.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
		return loadSingle(entity, selectProperties, filters);
	}

	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
		return load(entity, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
		return Query.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject o : Query.load(entity, filters, null)) {
			map.put(o.getPkValue(), o);
		}
		return map;
	}
}
