// Stand-in for the host platform: an entry grid is being filled with rows.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<RowDataEntity> rows;

	public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
		super(source);
		this.rows = rows;
	}

	public List<RowDataEntity> getRows() {
		return rows;
	}
}
