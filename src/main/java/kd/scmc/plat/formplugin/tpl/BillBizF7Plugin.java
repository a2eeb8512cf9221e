/*
 * Narrows the selection lists that open from a bill's material, material-master, unit and
 * material-version fields. registerListener attaches the plugin to whichever of those four
 * controls exist. beforeF7Select then changes the list parameters, or cancels the selection when
 * required data is missing. Material lists are filtered by the business category set on the bill
 * type, and unit and version lists by the current row's master material.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.plat.business.helper.BillTypeParameterHelper;
import kd.scmc.plat.business.helper.BizTypeHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 单据字段F7过滤插件
 */
@Deprecated
public class BillBizF7Plugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A control missing from the form is simply skipped, so one plugin can serve bills that
		// lack some of these fields.
		BasedataEdit materialEdit = (BasedataEdit) getView().getControl("material");
		if (materialEdit != null) {
			materialEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit materialMasterEdit = (BasedataEdit) getView().getControl("materialmasterid");
		if (materialMasterEdit != null) {
			materialMasterEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit unit = (BasedataEdit) getView().getControl("unit");
		if (unit != null) {
			unit.addBeforeF7SelectListener(this);
		}

		BasedataEdit materialversion = (BasedataEdit) getView().getControl("materialversion");
		if (materialversion != null) {
			materialversion.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		IDataModel bill = this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject org = (DynamicObject) bill.getValue("org");
		String formId = this.getView().getFormShowParameter().getFormId();
		// Every row-level value below is read from the current row of the billentry entry.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
		DynamicObject masterMaterial = (DynamicObject) bill.getValue("materialmasterid", rowIndex);

		switch (key) {
		case "material":
			// Without an organisation, no business-category filter is added and the full list
			// opens.
			if (!CommonUtils.isNull(org)) {
				DynamicObject billType = (DynamicObject) bill.getValue("billtype");
				// 检查单据类型是否录入
				if(checkBillTypeIsNull(billType)){
					e.setCancel(true);
					return;
				}
				// The business category comes from the parameters of the selected bill type for
				// this form. A null filter from BizTypeHelper leaves the list unfiltered.
				String bizCategory = (String) BillTypeParameterHelper.getBillTypeParameterValue(formId,
						(Long) billType.getPkValue(), "bizcategory");
				QFilter qFilter5 = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
				if (qFilter5 != null) {
					showParameter.getListFilterParameter().getQFilters().add(qFilter5);
				}
			}
			break;
		case "materialmasterid":
			if (!CommonUtils.isNull(org)) {
				DynamicObject billType = (DynamicObject) bill.getValue("billtype");
				// 检查单据类型是否录入
				if(checkBillTypeIsNull(billType)){
					e.setCancel(true);
					return;
				}
				String bizCategory = (String) BillTypeParameterHelper.getBillTypeParameterValue(formId,
						(Long) billType.getPkValue(), "bizcategory");
				QFilter qFilter5 = BizTypeHelper.getMaterialMasteridQFilterByBizCategory(bizCategory);
				if (qFilter5 != null) {
					showParameter.getListFilterParameter().getQFilters().add(qFilter5);
				}
			}
			break;
		case "unit":
			// When the material-master field is empty, the master is taken from the row's material
			// record instead.
			if (masterMaterial == null) {
				DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
				if (material != null) {
					masterMaterial = material.getDynamicObject("masterid");
				}
			}
			if (masterMaterial == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息。", "BillBizF7Plugin_0", "scmc-plat-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
			// A row with no base unit passes id 0 as the source unit.
			Long srcmuId = baseUnit == null ? Long.valueOf(0L) : (Long) baseUnit.getPkValue();
			Long masterMaterialId = (Long) masterMaterial.getPkValue();
			// 获取可转换单位的id集合

			List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
			QFilter qFilter = new QFilter("id", "in", unitIds);
			// setFilter replaces the list filter with the set of units the master material can
			// convert to, unlike the other cases, which add to the existing filters.
			showParameter.getListFilterParameter().setFilter(qFilter);
			break;
		case "materialversion":
			if (masterMaterial == null) {
				DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
				if (material != null) {
					masterMaterial = material.getDynamicObject("masterid");
				}
			}
			if (masterMaterial == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息。", "BillBizF7Plugin_0", "scmc-plat-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
			Long materialMasterid = (Long) masterMaterial.getPkValue();
			// Versions are matched on their material field against the master material's id.
			QFilter qFilter6 = new QFilter("material", "=", materialMasterid);
			showParameter.getListFilterParameter().getQFilters().add(qFilter6);
			break;


		default:

		}
	}

	/**
	 * 检查单据类型是否录入，未录入时提示并返回true
	 */

	private boolean checkBillTypeIsNull(DynamicObject billType) {
		// The prompt uses the bill-type field's display name, or the key billtype when the field
		// has no display name.
		if(billType ==null){
			MainEntityType dataEntityType = this.getModel().getDataEntityType();
			IDataEntityProperty property = dataEntityType.findProperty("billtype");
			LocaleString displayName = property.getDisplayName();
			String controlName= displayName ==null ? "billtype":displayName.toString();
			String pleaseInput = ResManager.loadKDString("请录入", "BillBizF7Plugin_1", "scmc-plat-formplugin", new Object[0]);
			this.getView().showTipNotification(pleaseInput+controlName+"。");
			return true;
		}
		return false;
	}


}
