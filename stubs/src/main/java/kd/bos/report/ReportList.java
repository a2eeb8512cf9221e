// Stand-in for the host platform: the grid of a report, holding the rows of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import standin.Values;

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

	/** Rows count from 1. */
	public Object getValue(int row, String field) {
		return rows.get(row - 1).get(field);
	}

	/** A click on a row (from 1): its listeners hear it. */
	public void rowClick(int row) {
		for (RowClickEventListener l : new ArrayList<>(listeners)) {
			l.entryRowClick(new RowClickEvent(this, row));
		}
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder(rows.size() + " row(s)");
		for (int i = 0; i < rows.size(); i++) {
			sb.append("\n    ").append(i + 1).append(':');
			rows.get(i).forEach((k, v) -> sb.append(v == null || "".equals(v) ? "" : " " + k + "=" + Values.display(v)));
		}
		return sb.toString();
	}
}
