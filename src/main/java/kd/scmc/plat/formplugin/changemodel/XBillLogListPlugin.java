/*
 * Limits the change log list to ids passed in when it opened. Each of the two parameters adds its
 * own "in" filter, so when both are given a log must match both.
 */
package kd.scmc.plat.formplugin.changemodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 业务变更日志列表：打开时给了源单内码（srcbillid）或变更单内码（xbillid，逗号分隔）的，只列出这些单据的日志
 */
public class XBillLogListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		// Calls super first so the base list filters stay in place.
		super.setFilter(e);
		for (String key : new String[] { "srcbillid", "xbillid" }) {
			Object billIds = getView().getFormShowParameter().getCustomParam(key);
			if (billIds != null) {
				List<Long> ids = new ArrayList<>();
				for (String id : billIds.toString().split(",")) {
					// Each comma-separated part is trimmed and parsed as a long; a non-numeric
					// part throws NumberFormatException.
					ids.add(Long.valueOf(id.trim()));
				}
				e.getQFilters().add(new QFilter(key, "in", ids));
			}
		}
	}
}
