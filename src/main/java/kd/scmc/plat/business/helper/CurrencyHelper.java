/*
 * Loads an org from the cache and returns its base currency id and exchange rate table id under
 * the keys baseCurrencyID and exchangeRateTableID.
 */
package kd.scmc.plat.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别
 */
public class CurrencyHelper {

	/**
	 * 组织的本位币（baseCurrencyID）和汇率表（exchangeRateTableID）；组织没有本位币时返回null
	 */
	public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
		DynamicObject currency = org == null ? null : org.getDynamicObject("basecurrency");
		// A missing org or base currency gives null, while a missing rate table still returns the
		// map with a null table id.
		if (currency == null) {
			return null;
		}
		DynamicObject exRateTable = org.getDynamicObject("exratetable");
		Map<String, Long> map = new HashMap<>();
		map.put("baseCurrencyID", (Long) currency.getPkValue());
		map.put("exchangeRateTableID", exRateTable == null ? null : (Long) exRateTable.getPkValue());
		return map;
	}
}
