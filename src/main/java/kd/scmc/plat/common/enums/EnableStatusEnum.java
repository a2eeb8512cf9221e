/*
 * The single enable status code used when filtering for usable records.
 */
package kd.scmc.plat.common.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
	/** 可用 */
	ENABLE("1");

	private final String value;

	EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
