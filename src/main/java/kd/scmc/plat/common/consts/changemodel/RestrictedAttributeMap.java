/*
 * Fixed, read-only lookup from source bill entity to the comma-separated fields a change may not
 * alter, covering sales orders and purchase orders.
 */
package kd.scmc.plat.common.consts.changemodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 受限属性对照：源单标识 -> 变更时不允许修改的字段标识（逗号分隔）
 */
public class RestrictedAttributeMap {
	public static final Map<String, Object> RESTRICTED_ATTRIBUTE_MAP;

	static {
		Map<String, Object> map = new HashMap<>();
		map.put("sm_salorder", "billno,org,customer,settlecurrency,billentrychangetype,billentrysrcid");
		map.put("pm_purorderbill", "billno,org,supplier,settlecurrency,billentrychangetype,billentrysrcid");
		// The map is wrapped as unmodifiable, so any put at runtime throws.
		RESTRICTED_ATTRIBUTE_MAP = Collections.unmodifiableMap(map);
	}
}
