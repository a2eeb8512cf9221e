/*
 * Form plugin for a single batch-adjustment log. Its selectadjust toolbar item opens the sales or
 * purchase price-adjustment list, chosen by the log's type, in a new main tab. The list is
 * filtered to bills whose batchadjnumber equals this log's, and the log organization's primary key
 * is passed as a custom parameter.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.plat.common.enums.price.AdjustLogTypeEnum;

/**
 * 调价执行日志表单插件
 *
 */
public class PriceBatchAdjustLogPlugin extends AbstractBillPlugIn{

	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);		
        Toolbar toolbarap = this.getView().getControl("toolbarap");
        // Without this listener the toolbar's item clicks would never reach itemClick.
        toolbarap.addItemClickListener(this);
	}
	
	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity();
		if("selectadjust".equals(itemKey)){
			Object batchAdjNO = model.getValue("batchadjnumber");
			String logType = (String)model.getValue("logtype");
			
			ListShowParameter lsp = new ListShowParameter();
			if(AdjustLogTypeEnum.SALE.getValue().equals(logType)) {
				lsp.setBillFormId("sm_salepriceadjust");
			}
			if(AdjustLogTypeEnum.PUR.getValue().equals(logType)) {
				lsp.setBillFormId("pm_purpriceadjust");
			}

			lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			ListFilterParameter listFilter = new ListFilterParameter();
			// The log must have an organization, because its primary key is read directly.
			lsp.setCustomParam("org", bill.getDynamicObject("org").getPkValue());
			// The filter uses equality on the batch number taken from this log's own field, turned
			// into text with String.valueOf.
			listFilter.getQFilters().add(new QFilter("batchadjnumber","=",String.valueOf(batchAdjNO)));
			lsp.setListFilterParameter(listFilter);
			getView().showForm(lsp);
		}
		

	}

}
