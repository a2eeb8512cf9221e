/*
 * Builds material picker filters from a business category. Only the VMI category yields a filter,
 * requiring the VMI flag; every other category returns null, meaning no restriction.
 */
package kd.scmc.plat.business.helper;

import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bos.orm.query.QFilter;

/**
 * 业务类别相关过滤
 */
public class BizTypeHelper {

	/**
	 * 物料（业务信息）列表按业务类别过滤：VMI类别只能选VMI物料，其它类别不限制
	 */
	public static QFilter getMaterialQFilterByBizCategory(String bizCategory) {
		// The business-info material reaches the flag through its masterid, while the main
		// material list below has it directly.
		return isVmi(bizCategory) ? new QFilter("masterid.isvmi", "=", Boolean.TRUE) : null;
	}

	/**
	 * 主物料列表按业务类别过滤
	 */
	public static QFilter getMaterialMasteridQFilterByBizCategory(String bizCategory) {
		return isVmi(bizCategory) ? new QFilter("isvmi", "=", Boolean.TRUE) : null;
	}

	private static boolean isVmi(String bizCategory) {
		return BizCategoryEnum.VMI.getValue().equals(bizCategory);
	}
}
