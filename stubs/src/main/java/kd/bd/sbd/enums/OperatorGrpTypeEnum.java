// Stand-in for the base-data app of the host: kinds of operator groups.
package kd.bd.sbd.enums;

public enum OperatorGrpTypeEnum {
	PURCHASEGRP("CGZ"), SALEGRP("XSZ"), INVENTORYGRP("KCZ");

	private final String value;

	OperatorGrpTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
