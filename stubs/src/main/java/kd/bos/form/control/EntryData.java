// Stand-in for the host platform: the page of rows a grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
	private final DynamicObject[] rows;

	public EntryData(DynamicObject[] rows) {
		this.rows = rows;
	}

	public int getPageCount() {
		return 1;
	}

	public int getStartIndex() {
		return 0;
	}

	public int getEndIndex() {
		return rows.length;
	}

	public DynamicObject[] getDataEntitys() {
		return rows;
	}
}
