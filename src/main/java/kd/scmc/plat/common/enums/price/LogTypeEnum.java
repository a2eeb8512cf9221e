/*
 * Quote log type codes; FetchPriceHelper uses NORMAL only for a run that found values without an
 * error.
 */
package kd.scmc.plat.common.enums.price;

/**
 * 取价日志类型（plat_quotelog.logtype）
 */
public enum LogTypeEnum {
	/** 正常 */
	NORMAL("A"),
	/** 异常 */
	EXCEPTION("B");

	private final String value;

	LogTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
