/*
 * Change types of change bill entry rows, each with its stored one-letter code.
 */
package kd.scmc.plat.common.consts.changemodel;

/**
 * 变更单分录行的变更类型
 */
public enum ChangeTypeEnum {
	/** 新增 */
	ADDNEW("A"),
	/** 修改 */
	UPDATE("B"),
	/** 取消 */
	CANCEL("C");

	private final String value;

	ChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
