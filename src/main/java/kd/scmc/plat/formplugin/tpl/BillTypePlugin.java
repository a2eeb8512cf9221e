/*
 * Guards and pre-fills bill forms that carry a bill type and a business type. preOpenForm cancels
 * the opening when no bill type can be found, and it fixes the form's bill type when a bill type
 * number is passed in. afterCreateNewData fills an empty billtype. beforeBindData and
 * propertyChanged both copy the business type configured in the bill type parameter into the
 * locked biztype field. beforeF7Select narrows the biztype picker to that same configured record.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.plat.business.helper.BillTypeHelper;
import kd.scmc.plat.business.helper.BillTypeParameterHelper;
import kd.scmc.plat.business.helper.MetaDataHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * <h1>单据类型基类插件</h1>
 */
@Deprecated
public class BillTypePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Custom parameter key; when present, it selects the bill type by number instead of by entity.
	 */
	public static final String PARAM_BILLTYPENUMBER = "billtypenumber";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		BillShowParameter showParameter = (BillShowParameter) e.getSource();
		String formid = showParameter.getFormId();
		String caption = showParameter.getCaption();

		// Fall back to the caption from form metadata so that the cancel message always names the
		// form.
		if (caption == null) {
			caption = MetaDataHelper.getFormConfig(formid).getCaption().getLocaleValue();
		}

		String bill = ResManager.loadKDString("单据", "BillTypePlugin_0", "scmc-plat-formplugin");
		String errorMsg = ResManager.loadKDString("没有可用的单据类型，请联系系统管理员增加单据类型。", "BillTypePlugin_1",
				"scmc-plat-formplugin");

		// A bill type number passed by the caller takes priority over the entity's own bill types.
		if (showParameter.getCustomParams() != null && showParameter.getCustomParams().get(PARAM_BILLTYPENUMBER) != null) {
			// 判断是否存在单据类型

			String billTypeNumber = (String) showParameter.getCustomParams().get(PARAM_BILLTYPENUMBER);

			DynamicObject billType = BillTypeHelper.getBillTypeByNumber(billTypeNumber);
			if (CommonUtils.isNull(billType)) {
				e.setCancel(true);
				// The message is built from the "bill" prefix, the form caption and the error
				// text, in that order.
				e.setCancelMessage(bill + caption + errorMsg);
				return;
			} else {
				// The form opens under the resolved type's primary key, given as a string.
				showParameter.setBillTypeId(billType.getPkValue().toString());
			}
		} else {
			// Without a number, the code only checks that the entity has some bill type and leaves
			// the id unset.
			Map<Object, DynamicObject> billType = BillTypeHelper.getBillTypesByEntity(formid);
			if (CommonUtils.isNull(billType)) {
				e.setCancel(true);
				e.setCancelMessage(bill + caption + errorMsg);
				return;
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		IDataModel bill = this.getModel();
		// Only an empty billtype is defaulted, so a value set earlier, such as one fixed in
		// preOpenForm, is kept.
		DynamicObject billtype = (DynamicObject) bill.getValue("billtype");
		if (CommonUtils.isNull(billtype)) {
			bill.setValue("billtype", BillTypeHelper.getBillTypeByEntity(getView().getEntityId()));
		}
	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// Not every form has a biztype control, so the listener is attached only when the control
		// exists.
		BasedataEdit bizTypeEdit = (BasedataEdit) this.getView().getControl("biztype");

		if (bizTypeEdit != null) {
			bizTypeEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Only the first entry of the change set is checked; unchanged values stop here.
		if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
			return;
		}

		String propName = e.getProperty().getName();

		if ("billtype".equals(propName)) {

			changeBillType(e.getChangeSet()[0].getNewValue());
		}
	}

	@Override
	public void beforeBindData(EventObject e) {

		BasedataEdit bizTypeEdit = (BasedataEdit) this.getView().getControl("biztype");
		// biztype is always derived from the bill type parameter, so the field is disabled rather
		// than left for the user to edit.
		if (bizTypeEdit != null) {
			// 业务类型不可编辑
			this.getView().setEnable(Boolean.FALSE, "biztype");

			String formid = this.getView().getFormShowParameter().getFormId();
			DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
			if (!CommonUtils.isNull(billType)) {

				// 根据单据类型和表单ID获取单据类型参数
				DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(formid,
						(Long) billType.getPkValue());

				// 设置缺省值
				if (billTypeParam != null) {
					DynamicObject bizType = billTypeParam.getDynamicObject("biztype");
					if (bizType != null) {
						this.getModel().setValue("biztype", bizType.getPkValue());
					}
				}
			}
		}
	}

	/**
	 * Unlike beforeBindData, this first checks that the parameter entity has a biztype field
	 * before reading it.
	 */
	private void changeBillType(Object newValue) {

		String formid = this.getView().getFormShowParameter().getFormId();
		// A cleared bill type (not a DynamicObject) returns early and leaves the current biztype
		// in place.
		if (!(newValue instanceof DynamicObject)) {
			return;
		}

		DynamicObject billType = (DynamicObject) newValue;

		if (!CommonUtils.isNull(billType)) {
			// 根据单据类型和表单ID获取单据类型参数

			DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(formid,
					(Long) billType.getPkValue());

			if (billTypeParam != null
					&& MetaDataHelper.isExistField(billTypeParam, billTypeParam.getDataEntityType().getName(), "biztype")) {
				DynamicObject bizType = billTypeParam.getDynamicObject("biztype");
				if (bizType != null) {
					this.getModel().setValue("biztype", bizType.getPkValue());
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();
		String formid = this.getView().getFormShowParameter().getFormId();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		// Only biztype is handled; other F7 fields open unfiltered.
		switch (key) {
		case "biztype":
			DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
			// With no bill type chosen, no filter is applied.
			if (!CommonUtils.isNull(billType)) {
				DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(formid,
						(Long) billType.getPkValue());
				if (billTypeParam != null && billTypeParam.getDynamicObject("biztype") != null) {
					QFilter qFilter = new QFilter("id", "=", billTypeParam.getDynamicObject("biztype").getPkValue());
					showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
				} else {
					// With no configured biztype, the list is filtered on id 0 rather than on a
					// configured record.
					QFilter qFilter = new QFilter("id", "=", 0);
					showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
				}
			}
			break;
		}
	}
}
