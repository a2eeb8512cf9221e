/*
 * List plugin for quote strategies. Before the form opens, it checks the license for
 * plat_quotestrategy and cancels with the returned message when the result says so; otherwise it
 * runs UpgradeQuoteSchemeHelper.updateQuoteStrategy on every open. The list filter is passed on
 * from the base class without adding any condition.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.Map;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.plat.business.helper.pricemodel.helper.LicenseHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.UpgradeQuoteSchemeHelper;

public class QuoteStrategyListPlugin extends AbstractListPlugin {
	
	private static final Log LOGGER = LogFactory.getLog(QuoteStrategyListPlugin.class);
	
	@Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        if(e.getFormShowParameter() != null){
            Map<String, Object> result = LicenseHelper.checkLicense(e.getFormShowParameter().getAppId(), "plat_quotestrategy");
            // A missing or non-Boolean isCancel value lets the form open.
            if(Boolean.TRUE.equals(result.get("isCancel"))){
                e.setCancelMessage((String) result.get("cancelMessage"));
                e.setCancel(true);
                return;
            }
        }
        UpgradeQuoteSchemeHelper.updateQuoteStrategy();
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		e.getQFilters();
		System.out.println("sss");
	}
	
}
