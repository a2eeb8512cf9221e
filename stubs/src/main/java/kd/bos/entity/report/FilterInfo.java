// Stand-in for the host platform: the filter values of a report, read from its filter fields.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
	private DynamicObject values;

	public FilterInfo() {
	}

	public FilterInfo(DynamicObject values) {
		this.values = values;
	}

	public Object getValue(String key) {
		return values == null ? null : values.get(key);
	}

	public String getString(String key) {
		return values == null ? null : values.getString(key);
	}

	public Date getDate(String key) {
		return values == null ? null : values.getDate(key);
	}

	public DynamicObject getDynamicObject(String key) {
		return values == null ? null : values.getDynamicObject(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return values == null ? null : values.getDynamicObjectCollection(key);
	}
}
