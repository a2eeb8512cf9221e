/*
 * List plugin for quote schemes. Before the form opens, it checks the license for plat_quotescheme
 * and cancels with the returned message when told to; otherwise it runs the scheme upgrade unless
 * the update custom parameter is "false". When the list is not opened with fromstrategy set to
 * "1", it hides schemes by their use field depending on the app number.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scmc.plat.business.helper.pricemodel.helper.LicenseHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.UpgradeQuoteSchemeHelper;

public class QuoteSchemeListPlugin extends AbstractListPlugin {
	
	@Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        if(e.getFormShowParameter() != null){
            Map<String, Object> result = LicenseHelper.checkLicense(e.getFormShowParameter().getAppId(), "plat_quotescheme");
            if(Boolean.TRUE.equals(result.get("isCancel"))){
                e.setCancelMessage((String) result.get("cancelMessage"));
                e.setCancel(true);
                return;
            }
        }

        // Any value other than the string "false", including no parameter at all, runs
        // UpgradeQuoteSchemeHelper.update on this open.
        String isUpdate = (String) e.getFormShowParameter().getCustomParam("update");
        if (!"false".equals(isUpdate)) {
        	UpgradeQuoteSchemeHelper.update();
		}
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		
		// An app numbered pms hides rows whose use is pur; pmp and every other app hide rows whose
		// use is sal.
		if (!"1".equals(this.getView().getFormShowParameter().getCustomParam("fromstrategy"))) {
			String number = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getNumber();
			if ("pms".equals(number)) {
				e.getQFilters().add(new QFilter("use", "!=", "pur"));
			}else if ("pmp".equals(number)) {
				e.getQFilters().add(new QFilter("use", "!=", "sal"));
			}else {
				e.getQFilters().add(new QFilter("use", "!=", "sal"));
			}
		}
	}
}
