/*
 * Passes a change bill from one page to a later one through a process-wide concurrent map. Each
 * entry is keyed by the caller's cache key plus the source bill entity number, so one cache key
 * can hold a separate bill for each source entity. An entry stays until removeCacheXBillDo is
 * called with the same pair.
 */
package kd.scmc.plat.business.helper.changemodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 变更单暂存：源单页面生成的变更单，交给随后打开的变更单页面
 */
public class XBillDoHelper {
	private static final Map<String, DynamicObject> CACHE = new ConcurrentHashMap<>();

	public static void putXBillDo(String cacheKey, DynamicObject xBill, String srcBillEntityNumber) {
		CACHE.put(key(cacheKey, srcBillEntityNumber), xBill);
	}

	/**
	 * 暂存的变更单，没有时为null
	 */
	public static DynamicObject getXBillDo(String cacheKey, String srcBillEntityNumber) {
		return CACHE.get(key(cacheKey, srcBillEntityNumber));
	}

	public static void removeCacheXBillDo(String cacheKey, String srcBillEntityNumber) {
		CACHE.remove(key(cacheKey, srcBillEntityNumber));
	}

	private static String key(String cacheKey, String srcBillEntityNumber) {
		// Joins the parts with "|", so ("k1", "sm_salorder") gives "k1|sm_salorder"; a null part
		// becomes the text "null" and does not fail.
		return cacheKey + "|" + srcBillEntityNumber;
	}
}
