/*
 * Fills and maintains a bill's currency and exchange rate fields. On a new bill it reads the org's
 * base currency and rate table and fills any empty currency, settlement currency and rate table,
 * setting rate 1 when the settlement currency is filled. Changes to currency, settlement currency,
 * rate table or rate date make AmountHelper recompute the rate, and exChangeRateEnable then locks
 * the rate field exactly when it equals 1. Field existence checks go through existFieldCache,
 * memoised in the page cache.
 */
package kd.scmc.plat.formplugin.tpl;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scmc.plat.business.helper.AmountHelper;
import kd.scmc.plat.business.helper.CurrencyHelper;
import kd.scmc.plat.business.helper.MetaDataHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * <p>
 * 1. 新建单据，币别和汇率表自动携带，汇率自动携带<br>
 * 2. 币别改变后重新计算汇率<br>
 * 3. 结算币别改变后重新计算汇率<br>
 * 4. 汇率日期改变后，重新获取汇率<br>
 * 5. 汇率表改变后，重新获取汇率<br>
 * 6. 汇率为1时不可编辑<br>
 */
@Deprecated
public class BillFiInfoPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel bill = getModel();
        // 获取组织
        DynamicObject org = (DynamicObject) bill.getValue("org");
        // Without an org no defaults are filled.
        if (org == null) {
            return;
        }
        // 通过组织找到本位币和汇率表
        Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable((Long) org.getPkValue());
        if (map != null) {
            // Settlement currency is filled under the currency field check alone; its own
            // existence is not checked.
            if (existFieldCache(bill, "currency")) {
                // 币别和结算币别
                if (bill.getValue("currency") == null) {
                    bill.setValue("currency", map.get("baseCurrencyID"));
                }
                if (bill.getValue("settlecurrency") == null) {
                    bill.setValue("settlecurrency", map.get("baseCurrencyID"));
                    // Rate 1 is set only when the settlement currency is filled here with the base
                    // currency.
                    bill.setValue("exchangerate", BigDecimal.ONE);
                }
            }
            // 汇率表
            if (existFieldCache(bill, "exratetable") && bill.getValue("exratetable") == null) {
                bill.setValue("exratetable", map.get("exchangeRateTableID"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on each data binding, so a loaded bill gets the same lock state as one just edited.
        exChangeRateEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        // 获取字段名称
        String propName = e.getProperty().getName();
        // 获取改变后的新值
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propName) {
            case "currency":
                changeCurOrTable("currency", newValue);
                break;
            case "settlecurrency":
                changeCurOrTable("settlecurrency", newValue);
                break;
            case "exratetable":
                changeCurOrTable("exratetable", newValue);
                break;
            case "exratedate":
                changeCurOrTable("exratedate", newValue);
                break;
            default:
                break;
        }
    }

    private void changeCurOrTable(String fieldName, Object newValue) {
        IDataModel bill = getModel();
        // The rate is recomputed only when all four source fields exist; otherwise the change is
        // ignored and the lock state is left unchanged.
        if (existFieldCache(bill, "currency") && existFieldCache(bill, "settlecurrency")
                && existFieldCache(bill, "exratetable") && existFieldCache(bill, "exratedate")) {
            AmountHelper.setExChangeRate(bill, fieldName, newValue);
            exChangeRateEnable();
        }
    }

    private void exChangeRateEnable() {
        IDataModel bill = getModel();
        if (existFieldCache(bill, "exchangerate")) {
            BigDecimal exChangeRate = (BigDecimal) bill.getValue("exchangerate");
            // compareTo treats 1 and 1.00 alike; a null rate leaves the field editable.
            if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ONE) == 0) {
                getView().setEnable(Boolean.FALSE, "exchangerate");
            } else {
                getView().setEnable(Boolean.TRUE, "exchangerate");
            }
        }
    }

    /**
     * Same memoising as the bill quantity plugin, keyed by field name in the page cache, but
     * checking the field with no entry name.
     */
    private Boolean existFieldCache(IDataModel bill, String fieldName) {
        MainEntityType dataEntityType = bill.getDataEntityType();
        Boolean existField = Boolean.FALSE;
        String cache = getPageCache().get(fieldName);
        if (StringUtils.isBlank(cache)) {
            existField = MetaDataHelper.isExistField(dataEntityType, fieldName);
            getPageCache().put(fieldName, existField.toString());
        } else {
            existField = Boolean.valueOf(cache);
        }
        return existField;
    }
}
