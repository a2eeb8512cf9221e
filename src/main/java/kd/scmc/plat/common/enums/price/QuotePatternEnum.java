/*
 * Codes that mark a scheme mapping row as a price condition or a price result; FetchPriceHelper
 * treats any code other than RESULT as a condition.
 */
package kd.scmc.plat.common.enums.price;

/**
 * 取价方案字段映射的取价模式
 */
public enum QuotePatternEnum {
	/** 作为取价条件 */
	CONDITION("A"),
	/** 作为取价结果 */
	RESULT("B");

	private final String value;

	QuotePatternEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
