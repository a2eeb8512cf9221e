/*
 * Supplies the column lists and sort order for the quote log report, taking the log columns from
 * QuoteLogConst so both stay in step.
 */
package kd.scmc.plat.common.consts.pricemodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 取价日志查询报表（plat_quotelogquery）的列
 */
public class QuoteLogViewConst {

	/** 每种取价单据都能查出的列（单据id不在其中：报表的id为日志id） */
	private static final String[] BILLFIELDS = { "quotebillno", "quotebillbizdate", "quotebillseq" };

	private static final List<String> ORDERKEYS = Collections.unmodifiableList(Arrays.asList(
			"quotebill", "quotebillno", "quotebillseq", "quotestarttime desc"));

	/**
	 * 单据列
	 */
	public static String[] getQuotelogviewBillfields() {
		// Returns a copy, so a caller that changes the array cannot alter the constant.
		return BILLFIELDS.clone();
	}

	/**
	 * 日志列，即取价日志查询字段
	 */
	public static String[] getQuotelogviewLogfields() {
		return QuoteLogConst.getQUOTELOGFIELDS().toArray(new String[0]);
	}

	/**
	 * 全部列：单据列在前，日志列在后
	 */
	public static String[] getQuotelogviewAllfields() {
		String[] logFields = getQuotelogviewLogfields();
		// E.g. 3 bill columns plus 7 log columns give 10, with the bill columns first.
		String[] all = Arrays.copyOf(BILLFIELDS, BILLFIELDS.length + logFields.length);
		System.arraycopy(logFields, 0, all, BILLFIELDS.length, logFields.length);
		return all;
	}

	/**
	 * 排序字段
	 */
	public static List<String> getORDERKEYS() {
		return ORDERKEYS;
	}
}
