/*
 * Keeps a bill's supplier-related fields in step with each other. When the header supplier
 * changes, it fills the provider, invoice and receiving suppliers, the payment condition, the
 * settlement type, the settlement currency and the entry tax rates from the supplier record. When
 * the provider supplier changes, it fills the provider contact and address. Before-F7 listeners,
 * which run before a base-data picker opens, block the supplier and contact pickers until their
 * prerequisite fields are set, and narrow the lists those pickers show. Add and change controls
 * open the modal form plat_changesupplier, whose close callback writes the supplier, linkman and
 * address back and swaps the visible panel. Almost every field read or write is guarded by
 * existFieldCache, which records in the page cache whether the bill's metadata has that field, so
 * bills lacking some fields still work.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.plat.business.helper.BillTypeParameterHelper;
import kd.scmc.plat.business.helper.BizAppHelper;
import kd.scmc.plat.business.helper.MetaDataHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * Acts both as the bill plugin and as the single before-F7 listener for four pickers. It keeps no
 * instance state; every remembered value, including the field-existence answers and the isdraw
 * flag, lives in the page cache.
 */
@Deprecated
public class SupplierPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * These keys name properties on the supplier base-data object, not fields on the bill. Bill
     * field keys appear as literals inside the methods.
     */
    private static final String PROP_INVOICESUPPLIER = "invoicesupplierid";
    private static final String PROP_RECEIVINGSUPPLIER = "receivingsupplierid";
    private static final String PROP_SETTLEMENTCY = "settlementcyid";
    private static final String PROP_SETTLEMENTTYPE = "settlementtypeid";
    private static final String PROP_PAYCOND = "paycond";
    private static final String PROP_ENTRY_LINKMAN = "entry_linkman";
    private static final String PROP_ISDEFAULT_LINKMAN = "isdefault_linkman";
    private static final String PROP_SUPPLIERID = "supplierid";
    private static final String PROP_TAXRATE = "taxrate";

    /**
     * click compares these keys with the lowercased control key, so they must stay lowercase to
     * ever match.
     */
    public static final String BTN_CHANGESUPPLIER = "changesupplier";        //换供应商按钮
    public static final String BTN_ADDSUPPLIER = "addsupplier";              //添加供应商按钮
    public static final String LAB_ADDSUPPLIER = "addlb";              	 //添加供应商按钮
    public static final String TXT_ADDSUPPLIER = "addsupplierlb";              	 //添加供应商按钮

    /**
     * Each control is looked up first and wired only if present, because a bill using this plugin
     * may omit any of them. One listener instance serves all four pickers; beforeF7Select tells
     * them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 基础资料F7选择监听
        BasedataEdit providerSupplierEdit = this.getView().getControl("providersupplier");
        if (providerSupplierEdit != null) {
            providerSupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit ReceiveSupplierEdit = this.getView().getControl("receivesupplier");
        if (ReceiveSupplierEdit != null) {
            ReceiveSupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit invoiceSupplierEdit = this.getView().getControl("invoicesupplier");
        if (invoiceSupplierEdit != null) {
            invoiceSupplierEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplierLinkmanEdit = this.getView().getControl("providerlinkman");
        if (supplierLinkmanEdit != null) {
            supplierLinkmanEdit.addBeforeF7SelectListener(this);
        }
        // The declared control type matters only for the null check. The click listener itself is
        // registered by key.
        Container addsupplier = this.getView().getControl(BTN_ADDSUPPLIER);
        if (addsupplier != null) {
            this.addClickListeners(new String[]{BTN_ADDSUPPLIER});
        }
        Label changesupplier = this.getView().getControl(BTN_CHANGESUPPLIER);
        if (changesupplier != null) {
            this.addClickListeners(new String[]{BTN_CHANGESUPPLIER});
        }
        Label addlb = this.getView().getControl(LAB_ADDSUPPLIER);
        if (addlb != null) {
            this.addClickListeners(new String[]{LAB_ADDSUPPLIER});
        }
        Label addsupplierlb = this.getView().getControl(TXT_ADDSUPPLIER);
        if (addsupplierlb != null) {
            this.addClickListeners(new String[]{TXT_ADDSUPPLIER});

        }
    }

    /**
     * Three different controls (the button, the label and the text) all open the add dialog. The
     * keys are lowercased before comparison, so a control keyed AddSupplier still matches.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if (BTN_ADDSUPPLIER.equals(c.getKey().toLowerCase())||(LAB_ADDSUPPLIER.equals(c.getKey().toLowerCase()))||
       TXT_ADDSUPPLIER.equals(c.getKey().toLowerCase()))
            showAddSupplier();
        if (BTN_CHANGESUPPLIER.equals(c.getKey().toLowerCase()))
            showChangeSupplier();
    }

    /**
     * Gives newly added billentry rows the header supplier's default tax rate, so they match the
     * rows changeSupplier has already filled. Only the rows in this event are written; existing
     * rows keep their rates. Nothing happens if the bill lacks either field, no supplier is
     * chosen, or the supplier has no tax rate.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel bill = this.getModel();
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if ("billentry".equals(entryName) && existFieldCache(bill, "supplier")
        			&& existFieldCache(bill, "billentry", "taxrateid")) {
        		 DynamicObject supplier = (DynamicObject) bill.getValue("supplier");
        		 if(supplier != null) {
                     DynamicObject taxRate = supplier.getDynamicObject(PROP_TAXRATE);
                     if (taxRate != null) {
                         for (RowDataEntity rowDataEntity : rowDataEntities) {
                             int rowIndex = rowDataEntity.getRowIndex();
                             bill.setValue("taxrateid", taxRate.getPkValue(), rowIndex);
                        }
                     }
        		 }
        }
    }

    /**
     * Setting cancel on the event stops the picker list from opening. The tip notification tells
     * the user which field to fill first.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = getModel();
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (key) {
            // The three supplier pickers share one set of rules. First, a header supplier must be
            // chosen, and a primary key of 0 counts as empty. Second, where the bill has billtype,
            // a bill type must be chosen.
            case "providersupplier":
            case "invoicesupplier":
            case "receivesupplier":
            	if(existFieldCache(model, "supplier")) {
            		DynamicObject supplier = (DynamicObject) model.getValue("supplier");
                    if (supplier == null || ((Long) supplier.getPkValue()).longValue() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择供应商。", "SupplierPlugin_0", "scmc-plat-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
            	}

                if (existFieldCache(model, "billtype")) {
                    Object billtypeOB = model.getValue("billtype");
                    if (billtypeOB == null || ((Long) (((DynamicObject) billtypeOB).getPkValue())).longValue() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型。", "SupplierPlugin_4", "scmc-plat-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    // The bizcategory parameter is read for this form id and the chosen bill type.
                    // For the VMI category, the condition enablevmi = 1 is added alongside the
                    // list's existing filters, so only VMI-enabled suppliers are offered.
                    String bizcategory = (String) BillTypeParameterHelper.getBillTypeParameterValue(formId, (Long) (((DynamicObject) billtypeOB).getPkValue()), "bizcategory");
                    if (BizCategoryEnum.VMI.getValue().equals(bizcategory)) {
                        QFilter qFilter = new QFilter("enablevmi", "=", "1");
                        showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    }
                }

                break;
            // The contact picker requires a provider supplier. Its list filter is then set to this
            // single condition, so only contacts whose supplierid is that supplier are listed.
            case "providerlinkman":
                if (existFieldCache(model, "providersupplier")) {
                    DynamicObject providerSupplier = (DynamicObject) model.getValue("providersupplier");
                    if (providerSupplier == null || ((Long)providerSupplier.getPkValue()).longValue() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择供货供应商。", "SupplierPlugin_1", "scmc-plat-formplugin", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                    showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter(PROP_SUPPLIERID, "=", providerSupplier.getPkValue())));
                }
                break;
        }
    }

    /**
     * The switch is on the property name, which is the same for every entry in the change set.
     * Only entries that CommonUtils.isRealChanged accepts run the supplier or provider-supplier
     * cascade.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            if (CommonUtils.isRealChanged(valueSet[i])) {
                Object newValue = valueSet[i].getNewValue();
                switch (propName) {
                    case "supplier":
                        changeSupplier(newValue);
                        break;
                    case "providersupplier":
                        changeProviderSupplier(newValue);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A null or non-object new value, as when the supplier is cleared, returns at once and leaves
     * every dependent field unchanged. Otherwise six defaults are read from the supplier record
     * and copied onto the bill where it has the matching fields.
     */
    private void changeSupplier(Object newValue) {
        if (!(newValue instanceof DynamicObject))
            return;

        DynamicObject supplier = (DynamicObject) newValue;
        DynamicObject invoiceSupplier = null;
        DynamicObject receivingSupplier = null;
        DynamicObject settlementCy = null;
        DynamicObject settlementType = null;
        DynamicObject payCond = null;
        DynamicObject taxRate = null;

        if (supplier != null) {
            invoiceSupplier = supplier.getDynamicObject(PROP_INVOICESUPPLIER);
            receivingSupplier = supplier.getDynamicObject(PROP_RECEIVINGSUPPLIER);
            settlementCy = supplier.getDynamicObject(PROP_SETTLEMENTCY);
            settlementType = supplier.getDynamicObject(PROP_SETTLEMENTTYPE);
            payCond = supplier.getDynamicObject(PROP_PAYCOND);
            taxRate = supplier.getDynamicObject(PROP_TAXRATE);
        }

        IDataModel bill = getModel();
        // Writing providersupplier raises a property change that propertyChanged routes to
        // changeProviderSupplier. That is how contact and address get filled after a supplier
        // pick.
        if (existFieldCache(bill, "providersupplier")) {
            bill.setValue("providersupplier", supplier.getPkValue());
        }
        if(existFieldCache(bill, "invoicesupplier")) {
        	// The invoice and receiving suppliers fall back to the chosen supplier itself when its
        	// record names none. For example, supplier 1001 with no invoice supplier and receiving
        	// supplier 1002 gives invoicesupplier 1001 and receivesupplier 1002.
        	bill.setValue("invoicesupplier", invoiceSupplier == null ? supplier.getPkValue() : invoiceSupplier.getPkValue());
        }
        if(existFieldCache(bill, "receivesupplier")) {
        	bill.setValue("receivesupplier",receivingSupplier == null ? supplier.getPkValue() : receivingSupplier.getPkValue());
        }
        // The payment condition is only overwritten when the supplier carries one. Otherwise the
        // bill keeps its current value.
        if (existFieldCache(bill, "paycondition") && payCond != null) {
            bill.setValue("paycondition", payCond.getPkValue());
        }
        // The supplier's settlement type is used only if a bd_settlementtype row with that id has
        // enable = 1. If that row is disabled or missing, or the supplier names no type,
        // getSettleTypeDefault picks the system default or clears the field.
        if (existFieldCache(bill, "settletype") && settlementType != null) {
            Long settlementTypeId = (Long) settlementType.getPkValue();
            //结算方式取默认的和选中供应商的结算方式
            QFilter isenable = new QFilter("enable", "=", "1");//是否启用
            QFilter id = new QFilter("id", "=", settlementTypeId);//取选择的结算方式
            DynamicObject object = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[]{id.and(isenable)});
            if (object == null) {
                getSettleTypeDefault(bill);
            } else {
                bill.setValue("settletype", settlementType.getPkValue());
            }
        } else if (existFieldCache(bill, "settletype") && settlementType == null) {
            getSettleTypeDefault(bill);
        }

        // The settlement currency is left alone when the page cache flag isdraw parses as true;
        // any other or absent value parses as false. Otherwise it takes the supplier's currency,
        // else the bill's currency field, else null.
        if (existFieldCache(bill, "settlecurrency") && !Boolean.parseBoolean(getPageCache().get("isdraw"))) {
            if (settlementCy != null) {
                bill.setValue("settlecurrency", settlementCy.getPkValue());
            } else {
                DynamicObject currency = (DynamicObject) bill.getValue("currency");
                bill.setValue("settlecurrency", currency == null ? null : currency.getPkValue());
            }
        }

        // Only rows with an empty taxrateid, and not flagged ispresent where the entry has that
        // field, get the supplier's rate. Example: rows 0, 1 and 2 with rates null, set and null,
        // where row 2 has ispresent true, result in only row 0 being filled.
        if (existFieldCache(bill, "billentry", "taxrateid") && taxRate != null) {
            int entryRowCount = bill.getEntryRowCount("billentry");
            for (int i = 0; i < entryRowCount; i++) {
                if (bill.getValue("taxrateid", i) == null) {
                    if (!existFieldCache(bill, "billentry", "ispresent") || !(boolean)bill.getValue("ispresent", i)) {
                        bill.setValue("taxrateid", taxRate.getPkValue(), i);
                    }
                }
            }
        }
    }

    //点击供应商或客户带出默认的结算方式
    private void getSettleTypeDefault(IDataModel bill) {
        //取默认结算方式
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);//是否默认
        QFilter isenable = new QFilter("enable", "=", "1");//是否启用
        QFilter filter = isdefault.and(isenable);
        // Loads an enabled settlement type flagged as the default. When there is none, settletype
        // is set to null rather than left as it was.
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,", new QFilter[]{filter});
        if (defaultSettlementType != null) {
            bill.setValue("settletype", defaultSettlementType.getPkValue());
        } else {
            bill.setValue("settletype", null);
        }
    }

    /**
     * A new bill gets its settletype through cusAndSupSettletype with the supplier role. This
     * covers a supplier value that is already present when the data is created, since
     * changeSupplier runs only on property changes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        cusAndSupSettletype(getModel(), "supplier");
    }

    private void changeProviderSupplier(Object newValue) {
        // Clearing the provider supplier also clears its contact and address, where the bill has
        // them.
        if (newValue == null) {
            IDataModel bill = getModel();
            if (existFieldCache(bill, "providerlinkman"))
                bill.setValue("providerlinkman", null);
            if (existFieldCache(bill, "provideraddress"))
                bill.setValue("provideraddress", null);
        } else if (newValue instanceof DynamicObject) {
            DynamicObject providerSupplier = (DynamicObject) newValue;
            String providerAddress = null;
            DynamicObjectCollection linkmans = null;
            if (providerSupplier != null) {
                // The address comes from the supplier's business partner. The partner is reloaded
                // from cache with only the id and address properties.
                DynamicObject bizPartner = providerSupplier.getDynamicObject("bizpartner");
                if (bizPartner != null) {
                    bizPartner = BusinessDataServiceHelper.loadSingleFromCache(bizPartner.getPkValue(),
                            bizPartner.getDynamicObjectType().getName(), "id,address");
                    providerAddress = bizPartner.get("address").toString();
                }
                linkmans = providerSupplier.getDynamicObjectCollection(PROP_ENTRY_LINKMAN);
            }
            Long supplierLinkmanId = null;
            // The loop does not stop at a match, so the last contact flagged isdefault_linkman
            // wins. With none flagged, the first row is used. For rows A (not default), B
            // (default) and C (default), the result is C.
            if (linkmans != null && linkmans.size() > 0) {
                for (DynamicObject linkman : linkmans) {
                    boolean isDefault = linkman.getBoolean(PROP_ISDEFAULT_LINKMAN);
                    if (isDefault) {
                        supplierLinkmanId = (Long) linkman.getPkValue();
                    }
                }
                //没有默认则取第一个
                if (supplierLinkmanId == null) {
                    supplierLinkmanId = (Long) linkmans.get(0).getPkValue();
                }
            }
            // Both fields are written even when the values are null. A supplier without contacts
            // or partner therefore clears the previous contact and address.
            IDataModel bill = getModel();
            if (existFieldCache(bill, "providerlinkman"))
                bill.setValue("providerlinkman", supplierLinkmanId);
            if (existFieldCache(bill, "provideraddress"))
                bill.setValue("provideraddress", providerAddress);
        }
    }

    /**
     * 表单加载初始化控件是否显示
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Exactly one of the two panels is shown: the add panel when supplier is empty, the change
        // panel when it is set. closedCallBack applies the same toggle after the dialog returns.
        IDataModel model = getModel();
        Object oValue = model.getValue("supplier");
        if (oValue != null) {
            getView().setVisible(false, "addsupplierpanel");
            getView().setVisible(true, "changesupplierpanel");

        } else {
            getView().setVisible(true, "addsupplierpanel");
            getView().setVisible(false, "changesupplierpanel");
        }
    }

    /**
     * 只添加供应商 ，不添加联系人
     */
    private void showAddSupplier() {
        // The dialog receives the org function type, the source form id, the display captions of
        // whichever of org, supplier, linkman, linkmanphone and address the bill has, and the org
        // and billtype primary keys. Supplier, linkman and address are passed as explicit nulls so
        // the dialog opens empty.
        IDataModel bill = this.getModel();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("plat_changesupplier");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("orgViewType", BizAppHelper.getBizAppOrgFuncByFormId(getView().getFormShowParameter().getFormId()));
        mapParam.put("sourceformid", this.getView().getFormShowParameter().getFormId());
        if (existFieldCache(bill, "org")) {
            mapParam.put("caption_org", ((BasedataEdit) this.getView().getControl("org")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "supplier")) {
            mapParam.put("caption_supplier", ((BasedataEdit) this.getView().getControl("supplier")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "linkman")) {
            mapParam.put("caption_linkman", ((BasedataEdit) this.getView().getControl("linkman")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "linkmanphone")) {
            mapParam.put("caption_linkmanphone", ((BasedataPropEdit) this.getView().getControl("linkmanphone")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "address")) {
            mapParam.put("caption_address", ((TextEdit) this.getView().getControl("address")).getProperty().getDisplayName());
        }
        //传（组织，单据类型）
        mapParam.put("org", bill.getValue("org") == null ? null : ((DynamicObject) bill.getValue("org")).getPkValue());
        mapParam.put("billtype", bill.getValue("billtype") == null ? null : ((DynamicObject) bill.getValue("billtype")).getPkValue());
        //添加时不传供应商、联系人和地址
        mapParam.put("supplier", null);
        mapParam.put("linkman", null);
        mapParam.put("address", null);
        showParameter.setCustomParams(mapParam);

        // The caption is the localized verb joined to the supplier field's display name. Chinese
        // locales join them without a space and English uses one space; any other language keeps
        // the form's own caption.
        Lang lang = RequestContext.get().getLang();
        String select = ResManager.loadKDString("选择", "SupplierPlugin_2", "scmc-plat-formplugin", new Object[0]);
        if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            showParameter.setCaption(select + ((BasedataEdit) this.getView().getControl("supplier")).getProperty().getDisplayName());
        } else if (Lang.en_US.equals(lang)) {
            showParameter.setCaption(select + " " + ((BasedataEdit) this.getView().getControl("supplier")).getProperty().getDisplayName());
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectSupplier");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 换供应商按钮
     */
    private void showChangeSupplier() {
        // This differs from showAddSupplier only in what it passes. It adds the isdraw flag and
        // the current supplier primary key, linkman primary key and address value, so the dialog
        // opens pre-filled.
        IDataModel bill = this.getModel();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("plat_changesupplier");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("orgViewType", BizAppHelper.getBizAppOrgFuncByFormId(getView().getFormShowParameter().getFormId()));
        mapParam.put("sourceformid", this.getView().getFormShowParameter().getFormId());
        if (existFieldCache(bill, "org")) {
            mapParam.put("caption_org", ((BasedataEdit) this.getView().getControl("org")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "supplier")) {
            mapParam.put("caption_supplier", ((BasedataEdit) this.getView().getControl("supplier")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "linkman")) {
            mapParam.put("caption_linkman", ((BasedataEdit) this.getView().getControl("linkman")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "linkmanphone")) {
            mapParam.put("caption_linkmanphone", ((BasedataPropEdit) this.getView().getControl("linkmanphone")).getProperty().getDisplayName());
        }
        if (existFieldCache(bill, "address")) {
            mapParam.put("caption_address", ((TextEdit) this.getView().getControl("address")).getProperty().getDisplayName());
        }
        boolean isDraw = Boolean.parseBoolean(getPageCache().get("isdraw"));
        mapParam.put("isdraw", isDraw);
        //传（组织，单据类型）
        mapParam.put("org", bill.getValue("org") == null ? null : ((DynamicObject) bill.getValue("org")).getPkValue());
        mapParam.put("billtype", bill.getValue("billtype") == null ? null : ((DynamicObject) bill.getValue("billtype")).getPkValue());
        //传(供应商,联系人，联系人地址)
        mapParam.put("supplier", bill.getValue("supplier") == null ? null : ((DynamicObject) bill.getValue("supplier")).getPkValue());
        mapParam.put("linkman", bill.getValue("linkman") == null ? null : ((DynamicObject) bill.getValue("linkman")).getPkValue());
        mapParam.put("address", bill.getValue("address"));
        showParameter.setCustomParams(mapParam);
        Lang lang = RequestContext.get().getLang();
        String change = ResManager.loadKDString("切换", "SupplierPlugin_3", "scmc-plat-formplugin", new Object[0]);
        if (Lang.zh_TW.equals(lang) || Lang.zh_CN.equals(lang)) {
            showParameter.setCaption(change + ((BasedataEdit) this.getView().getControl("supplier")).getProperty().getDisplayName());
        } else if (Lang.en_US.equals(lang)) {
            showParameter.setCaption(change + " " + ((BasedataEdit) this.getView().getControl("supplier")).getProperty().getDisplayName());
        }
        // Both dialogs use the action id selectSupplier, so one branch of closedCallBack handles
        // their results.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectSupplier");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 添加供应商选择带出联系人
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data means the dialog closed without a result, and nothing changes. The
        // returned map is read by the keys supplier, linkman and address, and an absent key writes
        // null.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData != null && "selectSupplier".equals(actionId)) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            // The supplier is written first, so the changeSupplier cascade runs before linkman and
            // address take the dialog's values.
            getModel().setValue("supplier", map.get("supplier"));
            getModel().setValue("linkman", map.get("linkman"));
            getModel().setValue("address", map.get("address"));
            if (map.get("supplier") != null) {
                getView().setVisible(false, "addsupplierpanel");
                getView().setVisible(true, "changesupplierpanel");
            } else {
                getView().setVisible(true, "addsupplierpanel");
                getView().setVisible(false, "changesupplierpanel");
            }
        }
    }

    /**
     * The page cache holds the string true or false per field name, and a blank value means the
     * field has not been checked yet. In that case the metadata is consulted once and the answer
     * stored, so later calls on the same page read only the cache.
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

    /**
     * This uses the same page cache as the header overload. The key is the bare field name without
     * entryName, so once a field name is cached, that answer is returned whatever entry is passed.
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

    //给供应商客户赋默认的结算方式
    private void cusAndSupSettletype(IDataModel bill, String roleType) {
        // Checks the metadata directly rather than through existFieldCache. It acts only when the
        // bill has settletype and that field is still empty.
        IDataEntityType dataEntityType = bill.getDataEntityType();
        boolean existSettletype = MetaDataHelper.isExistField(dataEntityType, "settletype");
        boolean existCusSup = MetaDataHelper.isExistField(dataEntityType, roleType);
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);//是否默认
        QFilter isenable = new QFilter("enable", "=", "1");//是否启用
        QFilter filter = isdefault.and(isenable);
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{filter});
        // When the bill has the role field, the role's settlementtypeid is used if the role is
        // chosen and has one. If the role is chosen but has none, or no role is chosen, the
        // enabled default type is used, or null when there is no default.
        if (existSettletype && existCusSup && bill.getValue("settletype") == null) {
            DynamicObject role = (DynamicObject) bill.getValue(roleType);
            if (role != null) {
                DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
                if (settlementtypeid == null) {
                    bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
                } else {
                    bill.setValue("settletype", settlementtypeid.getPkValue());
                }
            } else {
                bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
            }
        } else if (!existCusSup && existSettletype && bill.getValue("settletype") == null) {
            bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
        }
    }
}
