// Stand-in for the host platform: one row of a filter condition. compareType is an operator (=, !=, >, >=, <, <=, like, in, is null, is not null); logic joins it to the row before ("and" or "or").
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
	private String fieldName;
	private String compareType = "=";
	private List<FilterValue> value = new ArrayList<>();
	private String logic = "and";

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public List<FilterValue> getValue() {
		return value;
	}

	public void setValue(List<FilterValue> value) {
		this.value = value;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(fieldName + " " + compareType);
		for (FilterValue v : value) {
			sb.append(' ').append(v.getValue());
		}
		return sb.toString();
	}
}
