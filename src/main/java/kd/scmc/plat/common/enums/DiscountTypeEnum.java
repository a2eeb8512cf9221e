/*
 * Discount types with their stored codes: a percentage rate or a per-unit amount.
 */
package kd.scmc.plat.common.enums;

/**
 * 折扣方式
 */
public enum DiscountTypeEnum {
	/** 折扣率(%) */
	DISRATE("A"),
	/** 单位折扣 */
	UNITDIS("B");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
