// Stand-in for the host platform: the filters a list opens with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private List<QFilter> qFilters = new ArrayList<>();

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = new ArrayList<>(qFilters);
	}

	public void setFilter(QFilter filter) {
		qFilters = new ArrayList<>();
		if (filter != null) {
			qFilters.add(filter);
		}
	}
}
