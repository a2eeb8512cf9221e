/*
 * Price adjustment log types, sales and purchase, with their stored codes.
 */
package kd.scmc.plat.common.enums.price;

/**
 * 调价执行日志类型：销售调价、采购调价（与 plat_priceadjustlog 的 logtype 下拉项一致）
 */
public enum AdjustLogTypeEnum {
	SALE("A"), PUR("B");

	private final String value;

	AdjustLogTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
