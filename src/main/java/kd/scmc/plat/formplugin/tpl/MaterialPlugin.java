/*
 * Filters the selection lists of a bill's material, material-master and material-version fields,
 * and keeps an entry row's material, master, name and tax rate in step when one of them changes.
 * registerListener attaches beforeF7Select to whichever of the three controls the form has. For
 * material and master, when an org is set, beforeF7Select narrows the list by the bill type's
 * business category, or cancels the list if no bill type is chosen; for version it passes the
 * row's master id to the list. propertyChanged sends each accepted change to changeMaterial or
 * changeMaterialMaster, and each writes its counterpart field between beginInit and endInit.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.plat.business.helper.BillTypeParameterHelper;
import kd.scmc.plat.business.helper.BizTypeHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 物料基础资料控件插件
 *
 */
@Deprecated
public class MaterialPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Calls the base class first so its own listeners are still registered.
        super.registerListener(e);

        // getControl gives null when the form lacks the field, so each registration is guarded and
        // the plugin works on forms with any subset of the three fields.
        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialMasterEdit = this.getView().getControl("materialmasterid");
        if (materialMasterEdit != null) {
            materialMasterEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit materialversion = this.getView().getControl("materialversion");
        if (materialversion != null) {
            materialversion.addBeforeF7SelectListener(this);
        }

    }

    /**
     * 前端打开基础资料F7弹出，后端设置过滤过滤参数
     *
     * @param beforeF7SelectEvent F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // The name of the field whose list is opening; the switch below dispatches on it.
        String key = beforeF7SelectEvent.getProperty().getName();
        IDataModel bill = this.getModel();
        // Filters added to this list's QFilters restrict the rows the list shows.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // With no header org, the material and master lists open without the business-category
        // filter.
        DynamicObject org = (DynamicObject) bill.getValue("org");
        String formId = this.getView().getFormShowParameter().getFormId();

        switch (key) {
            case "material":
                // CommonUtils.isNull decides emptiness here, not a plain null check.
                if (!CommonUtils.isNull(org)) {
                    DynamicObject billType = (DynamicObject) bill.getValue("billtype");
                    // Without a bill type there is no category to filter by, so a tip names the
                    // field and the list is cancelled.
                    if (this.checkBillTypeIsNull(billType)) {
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    // Reads the bizcategory parameter configured on the chosen bill type of this
                    // form; the helper maps it to a filter, and a null filter leaves the list
                    // unrestricted.
                    String bizCategory = (String) BillTypeParameterHelper.getBillTypeParameterValue(formId, (Long) billType.getPkValue(), "bizcategory");

                    QFilter qFilter5 = BizTypeHelper.getMaterialQFilterByBizCategory(bizCategory);
                    if (qFilter5 != null) {
                        showParameter.getListFilterParameter().getQFilters().add(qFilter5);
                    }
                }
                break;
            case "materialmasterid":
                if (!CommonUtils.isNull(org)) {
                    DynamicObject billType = (DynamicObject) bill.getValue("billtype");
                    if (this.checkBillTypeIsNull(billType)) {
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    String bizCategory = (String) BillTypeParameterHelper.getBillTypeParameterValue(formId, (Long) billType.getPkValue(), "bizcategory");

                    // Same flow as the material case, but uses the helper's master-id variant of
                    // the category filter.
                    QFilter qFilter5 = BizTypeHelper.getMaterialMasteridQFilterByBizCategory(bizCategory);
                    if (qFilter5 != null) {
                        showParameter.getListFilterParameter().getQFilters().add(qFilter5);
                    }
                }
                break;

            case "materialversion":
                // Version is chosen per entry row, so the current row of billentry supplies the
                // master.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
                DynamicObject masterMaterial = (DynamicObject) bill.getValue("materialmasterid", rowIndex);
                // When the master field is empty, the master of the row's chosen material is used
                // instead.
                if (masterMaterial == null) {
                    DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
                    if (material != null) {
                        masterMaterial = material.getDynamicObject("masterid");
                    }
                }
                // With neither value set the version list cannot be scoped, so it is cancelled
                // with a tip.
                if (masterMaterial == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息。", "MaterialPlugin_0", "scmc-plat-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    Long masterMaterialId = (Long) masterMaterial.getPkValue();
                    // The master id goes to the list as the custom parameter "material" rather
                    // than as a QFilter.
                    showParameter.setCustomParam("material", masterMaterialId);
                }
                break;

        }


    }

    /**
     * Returns true after showing a tip when the bill type is null; the tip uses the property's
     * display name, or the key "billtype" when it has none.
     */
    private boolean checkBillTypeIsNull(DynamicObject billType) {
        if (billType == null) {
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            IDataEntityProperty property = dataEntityType.findProperty("billtype");
            LocaleString displayName = property.getDisplayName();
            String controlName = displayName == null ? "billtype" : displayName.toString();
            String pleaseInput = ResManager.loadKDString("请录入", "MaterialPlugin_1", "scmc-plat-formplugin");
            this.getView().showTipNotification(pleaseInput + controlName + "。");
            return true;
        }
        return false;
    }

    /**
     * 字段值改变，出发事件。设置相关字段的值
     *
     * @param e 属性改变事件
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Each ChangeData carries its own row index, so a change touching several rows updates
        // each row separately.
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            // Only changes that CommonUtils.isRealChanged accepts are acted on.
            if (CommonUtils.isRealChanged(valueSet[i])) {
                int rowIndex = valueSet[i].getRowIndex();
                switch (propName) {
                    case "material":
                        changeMaterial(valueSet[i].getNewValue(), rowIndex);
                        break;
                    case "materialmasterid":
                        changeMaterialMaster(valueSet[i].getNewValue(), rowIndex);
                        break;
                }
            }
        }
    }

    /**
     * 根据物料改变物料主数据，物料名称，还有税率相关的值
     *
     * @param newValue 物料
     * @param rowIndex 行索引
     */
    private void changeMaterial(Object newValue, int rowIndex) {
        IDataModel bill = this.getModel();
        // Clearing the material clears the name and the master; the master is written in init mode
        // so changeMaterialMaster is not run in turn.
        if (CommonUtils.isNull(newValue)) {
            bill.setValue("materialname", null, rowIndex);
            bill.beginInit();
            bill.setValue("materialmasterid", null, rowIndex);
            bill.endInit();
            return;
        }
        if (newValue instanceof DynamicObject) {
            DynamicObject material = (DynamicObject) newValue;
            // The master comes from the material record's masterid reference and is assumed
            // present.
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            bill.beginInit();
            bill.setValue("materialmasterid", masterMaterial.getPkValue(), rowIndex);
            bill.endInit();
            // The name is set outside init mode, so its own change handling still runs.
            bill.setValue("materialname", masterMaterial.get("name"), rowIndex);
            // The tax rate is copied only when the form has a taxrateid control and the master has
            // a tax rate; otherwise the row's current tax rate stays.
            if (this.getView().getControl("taxrateid") != null) {
                DynamicObject taxRate = (DynamicObject) masterMaterial.get("taxrate");
                if (taxRate != null) {
                    bill.setValue("taxrateid", taxRate.getPkValue(), rowIndex);
                }
            }
        }
    }

    /**
     * 根据物料主数据，改变物料，名称，还有税率相关的值
     *
     * @param newValue 值改变后的值
     * @param rowIndex 值改变的行索引
     */
    private void changeMaterialMaster(Object newValue, int rowIndex) {
        IDataModel bill = this.getModel();
        // Non-null values of other types are ignored entirely.
        if (newValue == null || newValue instanceof DynamicObject) {
            DynamicObject masterMaterial = (DynamicObject) newValue;
            // An empty master clears the name and the material, the material in init mode so
            // changeMaterial does not run.
            if (CommonUtils.isNull(masterMaterial)) {
                bill.setValue("materialname", null, rowIndex);
                bill.beginInit();
                bill.setValue("material", null, rowIndex);
                bill.endInit();
                return;
            }
            // Finds the business-side material record whose masterid equals the chosen master's
            // key.
            QFilter[] qFilter = new QFilter[]{new QFilter("masterid", "=", masterMaterial.getPkValue())};

            // Purchase info is used by default; forms of the app numbered "sm" use sales info
            // instead, e.g. a bill in that app loads from bd_materialsalinfo.
            String materialEntity = "bd_materialpurchaseinfo";
            String formId = this.getView().getFormShowParameter().getFormId();
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            AppInfo appInfo = AppMetadataCache.getAppInfo(formConfig.getAppId());
            if ("sm".equals(appInfo.getNumber())) {
                materialEntity = "bd_materialsalinfo";
            }
            // When no matching record exists the row's material is set to null while the name and
            // tax rate still follow the master.
            DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache(materialEntity, qFilter);
            bill.beginInit();
            bill.setValue("material", materialInfo == null ? null : materialInfo.getPkValue(), rowIndex);
            bill.endInit();
            bill.setValue("materialname", masterMaterial.get("name"), rowIndex);
            if (this.getView().getControl("taxrateid") != null) {
                DynamicObject taxRate = (DynamicObject) masterMaterial.get("taxrate");
                if (taxRate != null) {
                    bill.setValue("taxrateid", taxRate.getPkValue(), rowIndex);
                }
            }


        }
    }
}
