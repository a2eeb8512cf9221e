// Stand-in for the host platform: a list is about to read its rows; plug-ins add filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<QFilter> qFilters = new ArrayList<>();
	private final List<QFilter> customQFilters = new ArrayList<>();
	private final QFilter mainOrgQFilter;

	public SetFilterEvent(Object source, List<QFilter> filters, QFilter mainOrgQFilter) {
		super(source);
		qFilters.addAll(filters);
		this.mainOrgQFilter = mainOrgQFilter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}

	public QFilter getMainOrgQFilter() {
		return mainOrgQFilter;
	}
}
