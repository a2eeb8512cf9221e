/*
 * Keeps the unit, quantity and rate fields of billentry rows in step with the row's material.
 * registerListener hooks the unit selector to beforeF7Select, which limits the choices to the
 * material's assist units for the row's base unit, or cancels with a tip when no material is set.
 * propertyChanged sends each real change either to changeMaterial, which clears the row's unit
 * fields and then fills them again from the new material, or to changeQtyOrUnit, which recomputes
 * business and price quantities through BillQtyAndUnitHelper. Optional fields are touched only
 * when existFieldCache confirms them, and that check is memoised in the page cache.
 */
package kd.scmc.plat.formplugin.tpl;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.plat.business.helper.BillQtyAndUnitHelper;
import kd.scmc.plat.business.helper.BillViewHelper;
import kd.scmc.plat.business.helper.MaterialHelper;
import kd.scmc.plat.business.helper.MetaDataHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * <p>
 * 1. 物料改变后重新设置基本单位、计量单位、业务单位和计价单位<br>
 * 2. 单据修改数量或单位重新设置下业务数量与业务单位<br>
 * 3. 计量单位只能选择物料的辅助计量单位<br>
 */
@Deprecated
public class BillBizQtyPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听明细的单位字段信息
        BasedataEdit unit = getView().getControl("unit");
        // The control is null when the form has no unit field, and then no selection limit is
        // applied.
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // 获取当前编辑面板模型
        IDataModel bill = this.getModel();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        // 当前编辑行
        int rowIndex = getModel().getEntryCurrentRowIndex("billentry");
        //判断物料信息是否录入
        DynamicObject masterMaterial = (DynamicObject) bill.getValue("materialmasterid", rowIndex);

        // An empty materialmasterid falls back to the master record of the row's material.
        if (masterMaterial == null) {
            DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
            if (material != null) {
                masterMaterial = material.getDynamicObject("masterid");
            }
        }
        if (masterMaterial == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择物料信息。", "BillBizQtyPlugin_0", "scmc-plat-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            switch (key) {
                case "unit": {
                    // 按物料和基本单位过滤可选的计量单位
                    DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowIndex);
                    // A missing base unit is passed as id 0, so the assist unit query still runs.
                    Long srcmuId = (baseUnit == null) ? (Long.valueOf("0")) : ((Long) baseUnit.getPkValue());
                    Long masterMaterialId = (Long) masterMaterial.getPkValue();
                    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1");
                    // The filter replaces the list filter, so only the returned unit ids can be
                    // picked; an empty result list leaves nothing to choose.
                    QFilter qFilter = new QFilter("id", "in", unitIds);
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    break;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // A change set can hold several rows, each handled for its own row index; entries that
        // CommonUtils.isRealChanged rejects are skipped.
        for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
                continue;
            }
            Object newValue = valueSet[i].getNewValue();
            int rowIndex = valueSet[i].getRowIndex();
            switch (propName) {
                case "material":
                case "materialmasterid":
                    changeMaterial(newValue, rowIndex);
                    break;
                case "qty":
                case "unit":
                case "priceqty":
                case "priceunit":
                    changeQtyOrUnit(propName, newValue, rowIndex);
                    break;
                default:
                    break;
            }
        }
    }

    private void changeMaterial(Object newValue, int rowIndex) {
        // 新值不是物料对象时不处理
        if (!(newValue instanceof DynamicObject)) {
            return;
        }
        DynamicObject material = (DynamicObject) newValue;
        // 清理基本单位、基本数量、计量单位、计量数量、换算率、业务单位、业务数量、业务单位换算率
        clearMaterialInfo(rowIndex);
        if (material != null) {
            resetMaterialInfo(material, rowIndex);
        }

    }

    private void resetMaterialInfo(DynamicObject material, int rowindex) {
        if (material == null) {
            return;
        }
        IFormView view = this.getView();
        IDataModel bill = this.getModel();

        // 根据不同的料品信息，获取主数据
        DynamicObject masterMaterial = material;
        // For inventory, purchase or sales info records the units are read from their masterid;
        // any other entity type is used as the master itself.
        if ("bd_materialinventoryinfo".equals(material.getDataEntityType().getName()) ||
                "bd_materialpurchaseinfo".equals(material.getDataEntityType().getName()) ||
                "bd_materialsalinfo".equals(material.getDataEntityType().getName())) {
            masterMaterial = material.getDynamicObject("masterid");
        }
        if (masterMaterial == null) {
            return;
        }

        // 分别设置计量单位
        DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
        if (baseUnit != null) {
            bill.setValue("baseunit", baseUnit.getPkValue(), rowindex);
        }
        // The measuring unit is taken from the same getMaterialBizUnit call as the business unit
        // further down.
        DynamicObject unit = MaterialHelper.getMaterialBizUnit(material);
        if (unit != null) {
            bill.setValue("unit", unit.getPkValue(), rowindex);
        }
        // The rate stays 1 when either unit is missing; otherwise it is converted for the master
        // material from the chosen unit to the base unit.
        BigDecimal unitRate = BigDecimal.ONE;
        if (unit != null && baseUnit != null) {
            unitRate = BillQtyAndUnitHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
                    (Long) unit.getPkValue(), (Long) baseUnit.getPkValue());
        }
        bill.setValue("unitrate", unitRate, rowindex);
        // 分别设置业务单位
        if (existFieldCache(bill, "billentry", "bizunit") && existFieldCache(bill, "billentry", "bizunitrate")) {
            DynamicObject bizUnit = MaterialHelper.getMaterialBizUnit(material);
            if (bizUnit != null) {
                bill.setValue("bizunit", bizUnit.getPkValue(), rowindex);
            }
            BigDecimal bizUnitRate = BigDecimal.ONE;
            if (bizUnit != null && baseUnit != null) {
                bizUnitRate = BillQtyAndUnitHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
                        (Long) bizUnit.getPkValue(), (Long) baseUnit.getPkValue());
            }
            bill.setValue("bizunitrate", bizUnitRate, rowindex);
        }
        // 分别设置计价单位
        if (existFieldCache(bill, "billentry", "priceunit") && existFieldCache(bill, "billentry", "priceunitrate")) {
            DynamicObject priceUnit = MaterialHelper.getMaterialPriceUnit(material);
            if (priceUnit != null) {
                bill.setValue("priceunit", priceUnit.getPkValue(), rowindex);
            }
            BigDecimal priceUnitRate = BigDecimal.ONE;
            if (priceUnit != null && baseUnit != null) {
                priceUnitRate = BillQtyAndUnitHelper.getUnitRateConv((Long) masterMaterial.getPkValue(),
                        (Long) priceUnit.getPkValue(), (Long) baseUnit.getPkValue());
            }
            bill.setValue("priceunitrate", priceUnitRate, rowindex);
        }

        // The view row is refreshed after the model values are set, so the screen shows them.
        BillViewHelper.updateViewRow(view, rowindex, "billentry");
    }

    private void clearMaterialInfo(int rowindex) {
        IFormView view = this.getView();
        IDataModel bill = this.getModel();
        // The clears run between beginInit and endInit, while resetMaterialInfo sets its values
        // after endInit, outside this block.
        bill.beginInit();
        // 基本单位和基本数量
        bill.setValue("baseunit", null, rowindex);
        bill.setValue("baseqty", null, rowindex);

        bill.setValue("unit", null, rowindex);
        bill.setValue("qty", null, rowindex);
        bill.setValue("unitrate", null, rowindex);

        // 业务单位和业务数量
        if (existFieldCache(bill, "billentry", "bizunit")) {
            bill.setValue("bizunit", null, rowindex);
        }
        if (existFieldCache(bill, "billentry", "qtybizunit")) {
            bill.setValue("qtybizunit", null, rowindex);
        }
        if (existFieldCache(bill, "billentry", "bizunitrate")) {
            bill.setValue("bizunitrate", null, rowindex);
        }
        // 计价单位和计价数量
        if (existFieldCache(bill, "billentry", "priceqty")) {
            bill.setValue("priceqty", null, rowindex);
        }
        if (existFieldCache(bill, "billentry", "priceunit")) {
            bill.setValue("priceunit", null, rowindex);
        }
        if (existFieldCache(bill, "billentry", "priceunitrate")) {
            bill.setValue("priceunitrate", null, rowindex);
        }

        bill.endInit();

        BillViewHelper.updateViewRow(view, rowindex, "billentry");
    }

    private void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
        IFormView view = this.getView();
        IDataModel bill = this.getModel();

        DynamicObject material = (DynamicObject) bill.getValue("material", rowIndex);
        DynamicObject masterMaterial = (DynamicObject) bill.getValue("materialmasterid", rowIndex);
        // Unlike beforeF7Select there is no fallback: both material and materialmasterid must be
        // set, or a KDBizException stops the change handling.
        if (material == null || masterMaterial == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择物料信息。", "BillBizQtyPlugin_0", "scmc-plat-formplugin", new Object[0]));
        }

        // 重新计算业务数量和业务单位
        BillQtyAndUnitHelper.setBizQtyAndUnit(bill, rowIndex, propName, newValue);
        // 重新计算计价数量和计价单位
        if (existFieldCache(bill, "billentry", "priceunit") && existFieldCache(bill, "billentry", "priceqty")
                && existFieldCache(bill, "billentry", "priceunitrate")) {
            // Price quantities are recomputed only when priceunit, priceqty and priceunitrate all
            // exist; business quantities above are always recomputed.
            BillQtyAndUnitHelper.setPriceQtyAndUnit(bill, rowIndex, propName, newValue);
        }

        BillViewHelper.updateViewRow(view, rowIndex, "billentry");
    }

    /**
     * A blank cache entry means unchecked; the metadata result is stored as the text true or false
     * under the field name alone, without the entry name. Example: the first call for bizunit on a
     * bill without it stores false, and later calls return FALSE with no metadata lookup.
     */
    private Boolean existFieldCache(IDataModel bill, String entryName, String fieldName) {
        MainEntityType dataEntityType = bill.getDataEntityType();
        Boolean existField = Boolean.FALSE;
        String cache = getPageCache().get(fieldName);
        if (StringUtils.isBlank(cache)) {
            existField = MetaDataHelper.isExistField(dataEntityType, entryName, fieldName);
            getPageCache().put(fieldName, existField.toString());
        } else {
            existField = Boolean.valueOf(cache);
        }
        return existField;
    }
}
