/*
 * Drives a supplier-change dialog. afterCreateNewData seeds org, supplier, linkman and address
 * from the opener and can lock the supplier. beforeF7Select narrows the supplier lookup by
 * bill-type category and by hold and business-function parameters, and narrows the linkman lookup
 * to the chosen supplier's valid linkmen. Picking a different supplier runs changeSupplier, which
 * picks a linkman and an address, or clears both when the supplier is emptied. confirm returns
 * supplier id, linkman id and address to the parent.
 */
package kd.scmc.plat.formplugin.bizpage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.plat.business.helper.BillTypeParameterHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 更换供应商
 */
@Deprecated
public class ChangeSupplierPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * These are field names read on the supplier record and its linkman entry.
     */
    private static final String PROP_ENTRY_LINKMAN = "entry_linkman";
    private static final String PROP_ISDEFAULT_LINKMAN = "isdefault_linkman";
    private static final String PROP_ADDRESS = "address";
    private static final String PROP_BIZPARTNER_ADDRESS = "bizpartner_address";
    private static final String PROP_SUPPLIERID = "supplierid";

    /**
     * This is the address entity loaded in changeSupplier; the AD_ names below are its fields.
     */
    private static final String ENTITY_BD_ADDRESS = "bd_address";

    private static final String AD_SUPPLIERID = "supplierid";
    private static final String AD_INVALID = "invalid";
    private static final String AD_DEFAULT = "default";
    private static final String AD_DETAILADDRESS = "detailaddress";

    private static final String LM_ISDEFAULT_LINKMAN = "isdefault_linkman";
    private static final String LM_INVALID = "invalid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierEdit = getView().getControl("supplier");
        if (null != supplierEdit)
            supplierEdit.addBeforeF7SelectListener(this);

        BasedataEdit linkmanEdit = getView().getControl("linkman");
        if (null != linkmanEdit)
            linkmanEdit.addBeforeF7SelectListener(this);

        Button btOK = getView().getControl("btnok");
        if (null != btOK) {
            this.addClickListeners("btnok");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
        case "supplier":
            Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
            // The VMI check needs sourceformid, orgViewType and billtype together. billtype must
            // be a Long because of the cast that follows.
            if (customParas.get("sourceformid") != null && customParas.get("orgViewType") != null && customParas.get("billtype") != null) {
                String formId = (String) customParas.get("sourceformid");
                Long billtypeid = (Long) customParas.get("billtype");
                // The bill type's bizcategory parameter decides the filter. When it equals the VMI
                // value, only suppliers with enablevmi = 1 are offered, and that filter is added
                // to the existing ones.
                String bizCategory = (String) BillTypeParameterHelper.getBillTypeParameterValue(formId, billtypeid, "bizcategory");
                if (BizCategoryEnum.VMI.getValue().equals(bizCategory)) {
                    QFilter qFilter = new QFilter("enablevmi", "=", "1");
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            }

            // Both keys must be present. holdKey names the field to test. For example, holdKey "x"
            // and bizfunction "2" add x = false AND bizfunction like "2".
            if (customParas.get("holdKey") != null && customParas.get("bizfunction") != null) {
                String holdKey = customParas.get("holdKey").toString();
                QFilter hold = new QFilter(holdKey, "=", Boolean.FALSE);
                String bizfunctionType = customParas.get("bizfunction").toString();
                QFilter bizfunction = QFilter.like("bizfunction", bizfunctionType);
                showParameter.getListFilterParameter().getQFilters().add(hold.and(bizfunction));
            }
            break;

        case "linkman":
            DynamicObject supplier = (DynamicObject) model.getValue("supplier");
            if (supplier != null) {
                DynamicObjectCollection linkmans = supplier.getDynamicObjectCollection(PROP_ENTRY_LINKMAN);
                List<Long> linkManIds = new ArrayList<>();
                // Collects the ids of non-invalid linkmen. getBoolean returns a Boolean here,
                // which is unboxed for the test.
                for (DynamicObject linkMan : linkmans) {
                    Boolean invalid = linkMan.getBoolean(LM_INVALID);
                    // 非失效
                    if (!invalid) {
                        linkManIds.add((Long) linkMan.getPkValue());
                    }
                }
                QFilter supFilter = new QFilter(PROP_SUPPLIERID, "=", supplier.getPkValue());
                QFilter ids = new QFilter("id", "in", linkManIds);
                // The lookup shows only rows that belong to this supplier and whose id is among
                // the valid linkmen.
                showParameter.getListFilterParameter().setFilter(supFilter.and(ids));
            } else {
                // With no supplier chosen, the list is restricted to supplierid 0, replacing
                // earlier filters.
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter(PROP_SUPPLIERID, "=", 0)));
            }

            break;
        default:
            break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btnok".equals(c.getKey().toLowerCase())) {
            this.confirm(evt);
        }
    }

    public void confirm(EventObject evt) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Without a supplier the dialog returns nothing and stays open.
        if (this.getModel().getValue("supplier") == null) {
            return;
        }

        map.put("supplier", this.getModel().getValue("supplier") == null ? null : ((DynamicObject) this.getModel().getValue("supplier")).getPkValue());
        map.put("linkman", this.getModel().getValue("linkman") == null ? null : ((DynamicObject) this.getModel().getValue("linkman")).getPkValue());
        map.put("address", this.getModel().getValue("address"));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {

            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();

            // obj类型 并且值未变则跳过
            if (oldValue != null && newValue != null && (oldValue instanceof DynamicObject) && (newValue instanceof DynamicObject)
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                // Re-selecting the same supplier returns before changeSupplier, keeping the
                // linkman and address the user set.
                return;
            }

            switch (propName) {
            case "supplier":
                changeSupplier(newValue);
                break;
            default:
                break;
            }
        }
    }

    private void changeSupplier(Object newValue) {
        if (newValue instanceof DynamicObject) {
            IDataModel bill = getModel();
            DynamicObject supplier = (DynamicObject) newValue;
            // 联系人
            DynamicObjectCollection linkmans = supplier.getDynamicObjectCollection(PROP_ENTRY_LINKMAN);
            Long supplierLinkmanId = null;
            // The first valid default linkman wins at once; otherwise the first valid linkman seen
            // is kept. For example, with A valid, B invalid but default, and C valid and default,
            // A is taken first and C then replaces it and ends the loop.
            for (DynamicObject linkman : linkmans) {
                boolean isDefault = linkman.getBoolean(PROP_ISDEFAULT_LINKMAN);
                boolean invalid = linkman.getBoolean(LM_INVALID);
                if (isDefault && !invalid) {
                    supplierLinkmanId = (Long) linkman.getPkValue();
                    break;
                }
                if (supplierLinkmanId == null && !invalid) {
                    supplierLinkmanId = (Long) linkman.getPkValue();
                }
            }
            // 供应商地址
            String supplierAddress = null;
            List<QFilter> filters = new ArrayList<>();
            // The address lookup filters by the supplier's primary key as text and by invalid =
            // false, and reads only the default, invalid and detailaddress fields.
            filters.add(new QFilter(PROP_SUPPLIERID, "=", supplier.getPkValue().toString()));
            filters.add(new QFilter(AD_INVALID, "=", Boolean.FALSE));
            Map<Object, DynamicObject> addresses = BusinessDataServiceHelper.loadFromCache(ENTITY_BD_ADDRESS, "default,invalid,detailaddress", filters.toArray(new QFilter[filters.size()]));
            if (!CommonUtils.isNull(addresses)) {
                for (Map.Entry<Object, DynamicObject> addressEntry : addresses.entrySet()) {
                    DynamicObject address = addressEntry.getValue();
                    boolean isDefault = address.getBoolean(AD_DEFAULT);
                    // The first address met fills supplierAddress when it is still blank, and a
                    // default address overrides it and stops the loop. For example, with "Road 1"
                    // (not default) then "Road 2" (default), the result is "Road 2".
                    if (!StringUtils.isNotBlank(supplierAddress)) {
                        supplierAddress = ((OrmLocaleValue) address.getLocaleString(AD_DETAILADDRESS)).getLocaleValue();
                    }
                    if (isDefault) {
                        supplierAddress = ((OrmLocaleValue) address.getLocaleString(AD_DETAILADDRESS)).getLocaleValue();
                        break;
                    }
                }
            } else {
                // When CommonUtils.isNull reports no loaded addresses, the supplier's own
                // bizpartner_address text is used instead.
                supplierAddress = ((OrmLocaleValue) supplier.get(PROP_BIZPARTNER_ADDRESS)).getLocaleValue();
            }
            // A null linkman id or address clears the corresponding field.
            bill.setValue("linkman", supplierLinkmanId);
            bill.setValue(PROP_ADDRESS, supplierAddress);
        } else if (newValue == null) {
            // Emptying the supplier also clears linkman and address, unlike the customer dialog.
            IDataModel bill = getModel();
            bill.setValue("linkman", null);
            bill.setValue(PROP_ADDRESS, null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        // 设置参数
        if (customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
            // The block needs sourceformid and orgViewType. It also needs caption_org,
            // caption_supplier and caption_linkman as JSON LocaleStrings, because toString() is
            // called on them.
            this.getModel().setValue("org", customParas.get("org"));
            this.getModel().setValue("supplier", customParas.get("supplier"));
            this.getModel().setValue("linkman", customParas.get("linkman"));
            this.getModel().setValue("address", customParas.get("address"));
            ((BasedataEdit) this.getView().getControl("org")).setCaption(SerializationUtils.fromJsonString(customParas.get("caption_org").toString(), LocaleString.class));
            ((BasedataEdit) this.getView().getControl("supplier")).setCaption(SerializationUtils.fromJsonString(customParas.get("caption_supplier").toString(), LocaleString.class));
            ((BasedataEdit) this.getView().getControl("linkman")).setCaption(SerializationUtils.fromJsonString(customParas.get("caption_linkman").toString(), LocaleString.class));
            //从pm_xpurorderbill打开时不允许更换供应商
            if ("pm_xpurorderbill".equals(customParas.get("sourceformid"))) {
                this.getView().setEnable(Boolean.FALSE, "supplier");
            }
            //从采购退款申请单下推过来的，不允许更换供应商
            if (customParas.get("isdraw") != null && (Boolean) customParas.get("isdraw") && "pm_purrefundapplybill".equals(customParas.get("sourceformid"))) {
                this.getView().setEnable(Boolean.FALSE, "supplier");
            }
        }

    }
}
