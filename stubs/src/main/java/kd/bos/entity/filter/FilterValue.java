// Stand-in for the host platform: a value of a filter row.
package kd.bos.entity.filter;

public class FilterValue {
	private String value;

	public FilterValue() {
	}

	public FilterValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
