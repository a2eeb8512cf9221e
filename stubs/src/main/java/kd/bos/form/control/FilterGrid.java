// Stand-in for the host platform: a grid where the user writes a filter condition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
	private String entityNumber;
	private List<Map<String, Object>> filterColumns = new ArrayList<>();
	private FilterCondition condition = new FilterCondition();

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setFilterColumns(List filterColumns) {
		this.filterColumns = filterColumns;
	}

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void SetValue(FilterCondition condition) {
		this.condition = condition == null ? new FilterCondition() : condition;
	}

	public FilterGridState getFilterGridState() {
		return new FilterGridState(condition);
	}

	@Override
	public String describe() {
		return entityNumber == null ? null : entityNumber + " " + condition.getFilterRow();
	}

	public static class FilterGridState {
		private final FilterCondition condition;

		public FilterGridState(FilterCondition condition) {
			this.condition = condition;
		}

		public FilterCondition getFilterCondition() {
			return condition;
		}
	}
}
