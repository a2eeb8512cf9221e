/*
 * A list of price batch-adjustment logs. setFilter shows only sales or only purchase logs,
 * depending on the appName passed in by the opener. The selectadjust toolbar item takes exactly
 * one selected log, finds its type and organization, and opens the matching adjustment bill list
 * in a new main tab, filtered to that log's batch number.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.common.enums.price.AdjustLogTypeEnum;

public class PriceBatchAdjustLogListPlugin extends AbstractListPlugin {
	
	@Override
	public void setFilter(SetFilterEvent e) {	
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		Object appName = customParams.get("appName");
		
		QFilter filter = null;
		// "pms" limits the list to SALE logs and "pmp" to PUR logs; any other appName, or none,
		// adds no filter and shows both.
		if("pms".equals(appName)) {
			filter = new QFilter("logtype", "=", AdjustLogTypeEnum.SALE.getValue());
		}
		if("pmp".equals(appName)) {
			filter = new QFilter("logtype", "=", AdjustLogTypeEnum.PUR.getValue());
		}
		
		if(filter != null){
			e.addCustomQFilter(filter);
		}
	}
	
	/**
	 * 按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		ListSelectedRowCollection rows = this.getSelectedRows();
		if("selectadjust".equals(itemKey)) {
			// Exactly one row is needed, because the type and organization are read from a single
			// log.
			if(rows.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请先选中一行进行查询。", "PriceBatchAdjustLogListPlugin_0", "scmc-plat-formplugin"));
				return;
			}
			if(rows.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("请仅选中一行查询。", "PriceBatchAdjustLogListPlugin_1", "scmc-plat-formplugin"));
				return;
			}
			// Only logtype and org are queried, since they are all that is needed to choose the
			// target list and pass the organization.
			DynamicObject res=QueryServiceHelper.queryOne("plat_priceadjustlog",
					String.join(",", "logtype","org"), 
					new QFilter[] { new QFilter("id", "=",rows.get(0).getPrimaryKeyValue())});
			if(res!=null) {
				ListShowParameter lsp = new ListShowParameter();
				//判断执行日志来源 
				if(AdjustLogTypeEnum.SALE.getValue().equals(res.getString("logtype"))) {
					lsp.setBillFormId("sm_salepriceadjust");
				}
				if(AdjustLogTypeEnum.PUR.getValue().equals(res.getString("logtype"))) {
					lsp.setBillFormId("pm_purpriceadjust");
				}
				lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				ListFilterParameter listFilter = new ListFilterParameter();
				lsp.setCustomParam("org", res.get("org"));
				// The selected row's bill number is matched against the adjustment bills'
				// batchadjnumber field.
				listFilter.getQFilters().add(new QFilter("batchadjnumber","in",String.valueOf(rows.get(0).getBillNo())));
				lsp.setListFilterParameter(listFilter);
				getView().showForm(lsp);
			}
			
		}
		
	}
	
	
	
}
