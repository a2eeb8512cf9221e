// Stand-in for the host platform: turns a filter condition into a QFilter and a readable description, and tests a data object against it in memory.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bd.sbd.business.helper.EntityParseHelper;
import standin.Query;

public class FilterBuilder {
	private final MainEntityType type;
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType type, FilterCondition condition) {
		this.type = type;
		this.condition = condition;
	}

	/** Builds the QFilter: rows joined in order by their logic; no rows gives none. */
	public void buildFilter() {
		qFilter = null;
		for (SimpleFilterRow row : condition.getFilterRow()) {
			List<String> values = new ArrayList<>();
			for (FilterValue v : row.getValue()) {
				values.add(v.getValue());
			}
			String cp = row.getCompareType();
			Object value = "in".equals(cp) || "not in".equals(cp) ? values : values.isEmpty() ? null : values.get(0);
			QFilter f = new QFilter(row.getFieldName(), cp, value);
			if (qFilter == null) {
				qFilter = f;
			} else if ("or".equalsIgnoreCase(row.getLogic())) {
				qFilter.or(f);
			} else {
				qFilter.and(f);
			}
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	/** Whether a data object, saved or not, passes the built filter, tested in memory; an entry row is tested in its bill with the bill's other rows left out. No filter: true. */
	public boolean isMatch(DynamicObject obj) {
		Object bill = obj.getParent();
		return qFilter == null || (bill instanceof DynamicObject ? Query.test((DynamicObject) bill, new Query.Scope(obj.getDataEntityType().getName(), obj), qFilter)
				: Query.test(obj, null, qFilter));
	}

	/** [0] the condition as text with field keys, [1] the same with field captions. */
	public String[] buildFilterScript() {
		StringBuilder script = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		for (SimpleFilterRow row : condition.getFilterRow()) {
			if (script.length() > 0) {
				script.append(' ').append(row.getLogic()).append(' ');
				desc.append(' ').append("or".equalsIgnoreCase(row.getLogic()) ? "或者" : "并且").append(' ');
			}
			List<String> values = new ArrayList<>();
			for (FilterValue v : row.getValue()) {
				values.add(v.getValue());
			}
			String text = values.size() == 1 ? values.get(0) : values.toString();
			script.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(' ').append(text);
			desc.append(EntityParseHelper.buildPropFullCaption(type, row.getFieldName())).append(' ').append(row.getCompareType()).append(' ').append(text);
		}
		return new String[] { script.toString(), desc.toString() };
	}
}
