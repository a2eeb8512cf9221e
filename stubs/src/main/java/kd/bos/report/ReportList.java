// Stand-in for the host platform: the grid of a report, holding the rows of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class ReportList extends Control implements IReportListModel {
	private final List<RowClickEventListener> listeners = new ArrayList<>();
	private List<Map<String, Object>> rows = new ArrayList<>();

	public void addRowClickListener(RowClickEventListener listener) {
		listeners.add(listener);
	}

	public IReportListModel getReportModel() {
		return this;
	}

	public void setRows(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	public List<Map<String, Object>> getRows() {
		return rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object getValue(int row, String field) {
		return rows.get(row).get(field);
	}

	/** A click on a row (0-based): its listeners hear it. */
	public void rowClick(int row) {
		for (RowClickEventListener l : new ArrayList<>(listeners)) {
			l.entryRowClick(new RowClickEvent(this, row));
		}
	}

	@Override
	public String describe() {
		return rows.size() + " row(s)";
	}
}
