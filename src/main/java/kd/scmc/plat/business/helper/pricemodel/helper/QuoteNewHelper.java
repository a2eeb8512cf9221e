/*
 * Narrows the quote bill selector to bills that some audited, enabled quote scheme prices.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.common.enums.EnableStatusEnum;

/**
 * 取价单据相关
 */
public class QuoteNewHelper {

	/**
	 * 取价单据F7只显示已审核、可用的取价方案所取价的单据
	 */
	public static void registerQuoteBill(BeforeF7SelectEvent e) {
		QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		Set<String> bills = new LinkedHashSet<>();
		// One query covers all qualifying schemes; the set removes duplicates when several schemes
		// price the same bill.
		for (DynamicObject scheme : QueryServiceHelper.query("plat_quotescheme", "quoteentity", new QFilter[] { filter })) {
			bills.add(scheme.getString("quoteentity"));
		}
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Adds to the list's existing filters; with no qualifying scheme the id set is empty.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", bills));
	}
}
