// Stand-in for the host platform: the filter values of a report, read from its filter fields.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

	/** A multi base data filter gives the records it holds. */
	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		if (values == null) {
			return null;
		}
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject row : values.getDynamicObjectCollection(key)) {
			out.add(row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row);
		}
		return new DynamicObjectCollection(null, null, out);
	}
}
