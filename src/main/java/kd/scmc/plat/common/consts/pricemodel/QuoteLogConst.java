/*
 * Holds the fixed quote log fields queried for display; the list is unmodifiable, so callers share
 * it without being able to alter it.
 */
package kd.scmc.plat.common.consts.pricemodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 取价日志（plat_quotelog）常量
 */
public class QuoteLogConst {

	/** 日志id、取价单据、单据id与分录id（关联单据的键）、日志类型、取价开始时间、取价结果；日志详情另行加载 */
	private static final List<String> QUOTELOGFIELDS = Collections.unmodifiableList(Arrays.asList(
			"id", "quotebill", "quotebillid", "quotebillentryid", "logtype", "quotestarttime", "logresult"));

	/**
	 * 取价日志查询字段
	 */
	public static List<String> getQUOTELOGFIELDS() {
		return QUOTELOGFIELDS;
	}
}
