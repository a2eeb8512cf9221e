// Stand-in for the host platform: the grid showing an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
	private int[] selectRows = new int[0];
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
	private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
	private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
	private final Map<Integer, String> rowColors = new LinkedHashMap<>();

	public String getEntryKey() {
		return key;
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	public void selectRows(int[] rows, int focus) {
		selectRows = rows == null ? new int[0] : Arrays.stream(rows).distinct().toArray();
		focusRow = focus;
	}

	public void selectRows(int row) {
		selectRows(new int[] { row }, row);
	}

	public void setFocusRow(int row) {
		focusRow = row;
	}

	public void setRowBackcolor(String color, int[] rows) {
		for (int r : rows) {
			rowColors.put(r, color);
		}
	}

	public Map<Integer, String> getRowColors() {
		return rowColors;
	}

	public void addRowClickListener(RowClickEventListener l) {
		rowClickListeners.add(l);
	}

	public List<RowClickEventListener> getRowClickListeners() {
		return rowClickListeners;
	}

	public void addHyperClickListener(HyperLinkClickListener l) {
		hyperListeners.add(l);
	}

	public List<HyperLinkClickListener> getHyperClickListeners() {
		return hyperListeners;
	}

	public void addDataBindListener(EntryGridBindDataListener l) {
		bindListeners.add(l);
	}

	public List<EntryGridBindDataListener> getDataBindListeners() {
		return bindListeners;
	}

	public void addSelectRowsListener(SelectRowsEventListener l) {
		selectListeners.add(l);
	}

	/**
	 * Always false in this stub, so a caller never sees a paged grid; the platform's entry grid
	 * can split its rows into pages and reports that here.
	 */
	public boolean isSplitPage() {
		return false;
	}

	/**
	 * Returns every row of the entry as a single page starting at index 0, whatever page the grid
	 * would show on the platform.
	 */
	public EntryData getEntryData() {
		List<DynamicObject> rows = view.getModel().getEntryEntity(key);
		return new EntryData(rows.toArray(new DynamicObject[0]));
	}

	@Override
	public String describe() {
		String s = selectRows.length == 0 ? "" : "selected " + Arrays.toString(selectRows);
		if (!rowColors.isEmpty()) {
			s += (s.isEmpty() ? "" : ", ") + "colours " + rowColors;
		}
		return s.isEmpty() ? null : s;
	}
}
