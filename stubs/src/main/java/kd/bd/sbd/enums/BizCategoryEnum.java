// Stand-in for the base-data app of the host: business categories of bill types.
package kd.bd.sbd.enums;

public enum BizCategoryEnum {
	GENERAL("A"), VMI("B");

	private final String value;

	BizCategoryEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
