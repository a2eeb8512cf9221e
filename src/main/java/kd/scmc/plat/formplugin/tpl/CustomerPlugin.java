/*
 * Drives a customer-based bill form. It wires click and F7 listeners, opens a modal customer
 * picker, and fills related fields when the customer changes: contact, address, receiving, paying
 * and settling customers, settlement type, settlement currency and entry tax rates. Clicks on the
 * add or switch controls open the same picker form with different parameters. The picker's return
 * runs through closedCallBack, which sets a page-cache flag and writes the picked values back.
 * Setting the customer leads through propertyChanged into customerChanged, which copies data from
 * the customer record; each write goes through setValueIfExists, so fields absent from the bill's
 * metadata are skipped.
 */
package kd.scmc.plat.formplugin.tpl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.plat.business.helper.BillViewHelper;
import kd.scmc.plat.business.helper.BizAppHelper;
import kd.scmc.plat.business.helper.CustomerHelper;
import kd.scmc.plat.business.helper.MetaDataHelper;

/**
 * 
 * @说明： 客户单据插件
 */
@Deprecated
public class CustomerPlugin extends AbstractBillPlugIn implements
		BeforeF7SelectListener {

	// 切换客户窗口
	public static final String ACTIONID_SELECTCUSTOMER = "selectCustomer";
	// 面板
	public static final String BTN_CHANGECUSTOMER = "changecustomerpanel";
	// 客户切换按钮
	public static final String BUTTON_CHANGECUSTOMER = "changecustomer";
	// 面板
	public static final String BTN_ADDCUSTOMER = "addcustomerpanel";
	// 客户新增按钮
	public static final String LAB_ADDCUSTOMER = "addlb";
	/**
	 * Both the add label and this text control open the add-customer window.
	 */
	public static final String TXT_ADDCUSTOMER = "addcustomer";
	// pagecache属性
	public static final String CHOOSE = "choosecustomer";

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		// Each control is looked up first and only gets a listener when the form has it, so the
		// plugin can sit on bills that lack some of these controls.
		super.registerListener(e);
		Container addCustomer = this.getView().getControl(BTN_ADDCUSTOMER);
		if (addCustomer != null) {
			this.addClickListeners(new String[]{BTN_ADDCUSTOMER});
		}
		// Only the switch button gets a click listener; the switch panel key itself is used only
		// for showing and hiding in setUICustomerStatus.
		final Label changeCustomer = this.getView().getControl(BUTTON_CHANGECUSTOMER);
		if (changeCustomer != null) {
			this.addClickListeners(new String[]{BUTTON_CHANGECUSTOMER});
		}
		Label addlb = this.getView().getControl(LAB_ADDCUSTOMER);
		if (addlb != null) {
			this.addClickListeners(new String[]{LAB_ADDCUSTOMER});
		}
		Label addCustomerlb = this.getView().getControl(TXT_ADDCUSTOMER);
		if (addCustomerlb != null) {
			this.addClickListeners(new String[]{TXT_ADDCUSTOMER});
		}
		// The contact and customer pickers all route to beforeF7Select, which sets filters or
		// cancels the pick based on the property name.
		final BasedataEdit reclinkmanEdit = this.getView().getControl("reclinkman");// 收货联系人
		if (reclinkmanEdit != null) {
			reclinkmanEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit recCustomer = this.getView().getControl("reccustomer");// 收货客户
		BasedataEdit settleCustmer = this.getView().getControl("settlecustomer");// 结算客户
		BasedataEdit payCustomer = this.getView().getControl("payingcustomer");// 付款客户

		if (recCustomer != null) {
			recCustomer.addBeforeF7SelectListener(this);
		}
		if (settleCustmer != null) {
			settleCustmer.addBeforeF7SelectListener(this);
		}
		if (payCustomer != null) {
			payCustomer.addBeforeF7SelectListener(this);
		}
		
		// Same lookup as getView().getControl, through the plugin's shorthand.
		BasedataEdit linkMan = getControl("linkman");// 联系人
		if (linkMan != null) {
			linkMan.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// Keys are lowercased before comparing, so a control key written in mixed case still
		// matches the lowercase constants.
		if (BTN_ADDCUSTOMER.equals(c.getKey().toLowerCase()) || LAB_ADDCUSTOMER.equals(c.getKey().toLowerCase())
				|| TXT_ADDCUSTOMER.equals(c.getKey().toLowerCase())) {
			// 显示新增客户窗口
			showAddCustomer();
		}
		// A separate if rather than else-if; one key cannot match both branches, so at most one
		// window opens.
		if (BUTTON_CHANGECUSTOMER.equals(c.getKey().toLowerCase())) {
			//显示客户切换窗口
			showChangeCustomer();
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel bill = getModel();
		// The role field here is always "customer", so the settlement type is taken from the
		// bill's customer field when a new bill is created.
		String roleType = "customer";
		this.cusAndSupSettletype(bill,roleType);
	}


	/**
	 * 基础资料F7，弹出前设置过滤条件 .
	 *
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		switch (e.getProperty().getName()) {
		case "reclinkman":
			// The receiving contact list is tied to the receiving customer, so the pick is
			// cancelled with a tip until one is chosen.
			if (getModel().getValue("reccustomer") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择收货客户。",
						"CustomerPlugin_0", "scmc-plat-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}

			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			DynamicObject recCustomer = (DynamicObject) getModel().getValue("reccustomer");
			if (recCustomer != null) {
				// Limits the contact list to rows whose customerid equals the receiving customer's
				// primary key.
				showParameter.getListFilterParameter().setQFilters(Collections
						.singletonList(new QFilter("customerid", QCP.equals, recCustomer.getPkValue())));
			} else {
				showParameter.getListFilterParameter()
						.setQFilters(Collections.singletonList(new QFilter("customerid", QCP.equals, 0)));
			}
			break;
		case "linkman":
			ListShowParameter showParameter2 = (ListShowParameter) e.getFormShowParameter();
			DynamicObject customer = (DynamicObject) getModel().getValue("customer");
			// With no customer set, the filter asks for customerid equal to 0 instead of
			// cancelling, so the list still opens but shows only rows whose customerid is 0.
			if (customer != null) {
				showParameter2.getListFilterParameter().setQFilters(Collections
						.singletonList(new QFilter("customerid", QCP.equals, customer.getPkValue())));
			} else {
				showParameter2.getListFilterParameter()
						.setQFilters(Collections.singletonList(new QFilter("customerid", QCP.equals, 0)));
			}
			break;
		case "reccustomer":
		case "settlecustomer":
		case "payingcustomer":
			// All three customer pickers stay closed until a customer is set.
			if (getModel().getValue("customer") == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择客户。", "CustomerPlugin_1", "scmc-plat-formplugin", new Object[0]));
				e.setCancel(true);
			}
			break;
		}
	}

    /**
     * 行新增数据后，为字段赋默认值
     * 
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    	// Runs for every entry that gains rows; only "billentry" is handled, and only when the
    	// bill has both a header customer field and an entry taxrateid field.
    	IDataModel bill = this.getModel();
    	String entryName = e.getEntryProp().getName();
    	RowDataEntity[] rowDataEntities = e.getRowDataEntities();
    	if("billentry".equals(entryName)) {
    		if(MetaDataHelper.isExistField(bill.getDataEntityType(), "customer") && MetaDataHelper.isExistField(bill.getDataEntityType(), "billentry", "taxrateid")) {
    			//客户
    			DynamicObject customer =(DynamicObject) bill.getValue("customer");
    			// No customer or no tax rate on the customer leaves the new rows untouched.
    			if(customer == null) return;
    			DynamicObject taxRate = customer.getDynamicObject("taxrate");//增值税率
    			if(taxRate == null) return;
    			// A paste or batch add can bring several rows; each new row gets the customer's
    			// tax rate key, which overwrites any value the row already had.
    			for(RowDataEntity rowDataEntity : rowDataEntities) {
    				int rowIndex = rowDataEntity.getRowIndex();
    				bill.setValue("taxrateid", taxRate.getPkValue(), rowIndex);
    			}
    		}
    	}
    }
	/**
	 * 字段值改变事件 .
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// One event can carry several change rows, for example a value set on many entry rows at
		// once.
		ChangeData[] valueSet = e.getChangeSet();
		// 拿到所有改变行的颗粒度的值
		String key = e.getProperty().getName();

		for (int i = 0; i < valueSet.length; i++) {
			final Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();

			// A cleared field (null new value) or an unchanged value returns from the whole
			// handler, so change rows after it are not looked at either.
			if (newValue == null || newValue.equals(oldValue)) {
				return;
			}
			// 避免重复触发
			if (oldValue != null && newValue != null && (oldValue instanceof DynamicObject)
					&& (newValue instanceof DynamicObject)
					&& ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
				return;
			}
			// Decimals are compared with compareTo, so 1.0 and 1.00 count as the same value and do
			// not trigger a refill.
			if (oldValue != null && newValue != null && (oldValue instanceof BigDecimal)
					&& (newValue instanceof BigDecimal) && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
				return;
			}
			switch (key) {
			case "customer":
				customerChanged(newValue);
				break;
			case "reccustomer":
				// The lambdas read newValue; a new receiving customer refills its contact and
				// address from CustomerHelper, independent of the main customer.
				setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman((DynamicObject) newValue));
				setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress((DynamicObject) newValue));
				break;
			default:
				// Only properties other than customer and reccustomer reach the base handler, once
				// per change row that passes the checks above.
				super.propertyChanged(e);
				break;
			}
		}

	}

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#beforeBindData(java.util.EventObject)
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// Runs before the form shows data, so the add or switch panel matches whether a customer
		// is already set.
		this.setUICustomerStatus();
	}

	/**
	 * 弹出页面关闭事件 
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Only the picker opened with ACTIONID_SELECTCUSTOMER is handled; a closed window with no
		// return data leaves the bill as it was.
		if (returnData != null && ACTIONID_SELECTCUSTOMER.equals(actionId)) {
			// The picker is expected to return a map keyed "linkman", "address" and "customer".
			Map<String, Object> map = (Map<String, Object>) returnData;
			// The flag is written before the three values below. It stops customerChanged from
			// refilling contact and address, now and when the customer changes later.
			this.getPageCache().put(CHOOSE, "1");
			this.getModel().setValue("linkman", map.get("linkman"));
			this.getModel().setValue("address", map.get("address"));
			// Customer is written last, so any customer-change refill it causes starts after
			// contact and address already hold the picked values.
			this.getModel().setValue("customer", map.get("customer"));
			// Swaps the panels now, because the customer may have just gone from empty to set.
			this.setUICustomerStatus();
		}
	}

	/**
	 * 客户变化后事件调用方法 .
	 * 
	 * @param newVal
	 *            新值
	 */
	private void customerChanged(Object newVal) {

		// Non-basedata values are ignored; only a loaded customer record has the fields read
		// below.
		if (!(newVal instanceof DynamicObject)) {
			return;
		}
		DynamicObject customer = (DynamicObject) newVal;
		
		IDataModel model = this.getModel();
		// Writes from here to endInit run with the model in init mode; settlement currency and tax
		// rates below are written after it ends.
		model.beginInit();
		// Contact and address are filled from the customer only when no picker selection has been
		// made on this page.
		if (this.getPageCache().get(CHOOSE) == null) { // 点单据点选按钮选过客户就不填
			// 设置联系人和地址
			setValueIfExists("linkman", () -> CustomerHelper.getLinkman(customer));
			setValueIfExists("address", () -> CustomerHelper.getAddress(customer));
		}

		// 收货客户与客户不同时，取收货客户的信息填充收货信息
		if (customer.getDynamicObject("delivercustomerid") != null
				&& customer.getLong("id") != customer.getDynamicObject("delivercustomerid").getLong("id")) {
			setValueIfExists("reccustomer", () -> customer.getDynamicObject("delivercustomerid").getPkValue());

			// 加载收货客户
			DynamicObject recCustomer = BusinessDataServiceHelper.loadSingleFromCache(
					Long.valueOf(customer.getDynamicObject("delivercustomerid").getLong("id")), "bd_customer");
			// 收货联系人
			setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman(recCustomer));
			// 收货地址
			setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress(recCustomer));

		} else {
			// 收货客户为空或与客户相同时，使用客户信息
			setValueIfExists("reccustomer", () -> customer);
			// 收货联系人
			setValueIfExists("reclinkman", () -> CustomerHelper.getLinkman(customer));
			// 收货地址
			setValueIfExists("receiveaddress", () -> CustomerHelper.getAddress(customer));

		}

		// 当付款客户为空时，客户为付款客户
		if (customer.getDynamicObject("paymentcustomerid") == null) {
			setValueIfExists("payingcustomer", () -> customer);
		} else {
			setValueIfExists("payingcustomer", () -> customer.getDynamicObject("paymentcustomerid").getPkValue());
		}

		// 当开票客户为空时，客户为开票客户
		if (customer.getDynamicObject("invoicecustomerid") == null) {
			setValueIfExists("settlecustomer", () -> customer);
		} else {
			setValueIfExists("settlecustomer", () -> customer.getDynamicObject("invoicecustomerid").getPkValue());
		}

		DynamicObject settlementType = customer.getDynamicObject("settlementtypeid");
		if (MetaDataHelper.isExistField(this.getModel().getDataEntityType(), "settletype")) {
			if (settlementType != null) {
				// The key is cast to Long, so the settlement type primary key must be a Long.
				Long settlementTypeId = (Long) settlementType.getPkValue();
				QFilter isenable = new QFilter("enable", QCP.equals, "1");
				QFilter id = new QFilter("id", QCP.equals, settlementTypeId);
				// Re-reads the customer's settlement type with an enabled check; if it is disabled
				// or gone, the bill's default settlement type is used instead.
				DynamicObject object = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id,",
						new QFilter[] { id.and(isenable) });
				if(object == null) {
					this.getSettleTypeDefault(model);
				}else {
					model.setValue("settletype", settlementType.getPkValue());
				}
			}else {
				this.getSettleTypeDefault(model);
			}
		}
		
		model.endInit();
		
		// 客户无结算币别时，取单据头币别
		if (customer.getDynamicObject("settlementcyid") != null) {
			setValueIfExists("settlecurrency", () -> BusinessDataServiceHelper.loadSingleFromCache(
					customer.getDynamicObject("settlementcyid").getPkValue(), "bd_currency",
					"id, number, name, amtprecision,priceprecision,sign,isshowsign"));
		} else {
			setValueIfExists("settlecurrency", () -> model.getValue("currency"));
		}
		// Unlike afterAddRow, existing rows keep a tax rate already present; only empty rows
		// receive the customer's rate.
		if(MetaDataHelper.isExistField(this.getModel().getDataEntityType(), "billentry", "taxrateid")) {
			//增值税率
			if(customer.getDynamicObject("taxrate") != null) {
				DynamicObject taxRate = customer.getDynamicObject("taxrate");
				int entryRowCount = this.getModel().getEntryRowCount("billentry");
				for(int i = 0;i < entryRowCount;i++) {
					if(this.getModel().getValue("taxrateid",i) == null) {
						this.getModel().setValue("taxrateid", taxRate.getPkValue(),i);
					}
				}
			}
		}
		
		// 刷新视图
		BillViewHelper.updateView(getView(),
				new String[]{"linkman", "address", "linkmanphone",
				"reccustomer", "payingcustomer", "settlecustomer", "settletype",
				"reclinkman", "receiveaddress", "settlecurrency"}
				);
	}
	/**
	 * 设置默认结算方式
	 * @param model
	 */
	private void getSettleTypeDefault(IDataModel model) {
		// 启用并且为默认值
		QFilter isdefault = new QFilter("isdefault", QCP.equals, Boolean.TRUE);
		// Picks the settlement type flagged as default that is also enabled; with none found the
		// field is cleared rather than left as it was.
		QFilter isenable = new QFilter("enable", QCP.equals, "1");
		QFilter filter = isdefault.and(isenable);
		DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingle(
				"bd_settlementtype", "id," ,new QFilter[] {filter});
				if(defaultSettlementType != null) {
					model.setValue("settletype", defaultSettlementType.getPkValue());//结算方式
				}else {
					model.setValue("settletype",null);//结算方式
				}
	}

	/**
	 * 显示新增客户窗口
	 */
	private void showAddCustomer() {
		// 初始化动态表单窗口
		FormShowParameter showParameter = new FormShowParameter();

		// The add and switch windows share this form; for adding, the current customer, contact
		// and address are sent as null.
		showParameter.setFormId("plat_changecustomer");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);// 设置表单显示方式（模态）

		// 传递参数，客户，联系人，地址
		Map<String, Object> mapParam = new HashMap<String, Object>();

		// 传递业务视图
		mapParam.put("orgViewType", BizAppHelper.getBizAppOrgFuncByFormId(getView().getFormShowParameter().getFormId()));
		// 当前表单
		mapParam.put("sourceformid", getView().getFormShowParameter().getFormId());
		// Field captions are passed only for controls present on this bill, so the picker can
		// label its fields the same way.
		if (this.getView().getControl("org") != null) {
			mapParam.put("caption_org", ((BasedataEdit) this.getView().getControl("org")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("customer") != null) {
			mapParam.put("caption_customer",
					((BasedataEdit) this.getView().getControl("customer")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("linkman") != null) {
			mapParam.put("caption_linkman",
					((BasedataEdit) this.getView().getControl("linkman")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("linkmanphone") != null) {
			mapParam.put("caption_linkmanphone",
					((BasedataPropEdit) this.getView().getControl("linkmanphone")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("address") != null) {
			mapParam.put("caption_address",
					((TextEdit) this.getView().getControl("address")).getProperty().getDisplayName());
		}

		// 业务组织
		mapParam.put("org", this.getModel().getValue("org") == null ? null:  ((DynamicObject)this.getModel().getValue("org")).getPkValue());
		// 新增须返回的参数为null
		mapParam.put("customer", null);
		// Null values tell the picker there is no current selection to preselect.
		mapParam.put("linkman", null);
		mapParam.put("address", null);

		showParameter.setCustomParams(mapParam);

		// For Chinese the loaded text and the customer caption are joined directly, for English
		// with a space; other languages get no caption set. Both branches need the customer
		// control on the form.
		Lang lang = RequestContext.get().getLang();
		String select = ResManager.loadKDString("选择", "CustomerPlugin_2", "scmc-plat-formplugin", new Object[0]);
		if (Lang.zh_TW.equals(lang) || Lang.zh_CN.equals(lang)) {
			showParameter.setCaption(select + ((BasedataEdit) this.getView().getControl("customer")).getProperty().getDisplayName());
		} else if (Lang.en_US.equals(lang)) {
			showParameter.setCaption(
					select + " " + ((BasedataEdit) this.getView().getControl("customer")).getProperty().getDisplayName());
		}

		// 设置页面关闭回调
		CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SELECTCUSTOMER);
		// On close, closedCallBack receives this action id and writes back the chosen values.
		showParameter.setCloseCallBack(closeCallBack);

		// 展示新增客户窗口
		this.getView().showForm(showParameter);
	}

	/**
	 * 显示切换客户窗口
	 */
	private void showChangeCustomer() {

		// 弹出 窗口 包含客户、联系人、地址选择操作
		// 初始化动态表单窗口
		FormShowParameter showParameter = new FormShowParameter();

		// Same window as for adding, but seeded with the bill's current customer, contact and
		// address.
		showParameter.setFormId("plat_changecustomer");
		// 模态
		showParameter.getOpenStyle().setShowType(ShowType.Modal);// 设置表单显示方式

		// 传递参数，客户，联系人，地址
		Map<String, Object> mapParam = new HashMap<String, Object>();

		// 传递业务视图
		mapParam.put("orgViewType", BizAppHelper.getBizAppOrgFuncByFormId(getView().getFormShowParameter().getFormId()));
		// 当前表单
		mapParam.put("sourceformid", getView().getFormShowParameter().getFormId());
		if (this.getView().getControl("org") != null) {
			mapParam.put("caption_org", ((BasedataEdit) this.getView().getControl("org")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("customer") != null) {
			mapParam.put("caption_customer",
					((BasedataEdit) this.getView().getControl("customer")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("linkman") != null) {
			mapParam.put("caption_linkman",
					((BasedataEdit) this.getView().getControl("linkman")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("linkmanphone") != null) {
			mapParam.put("caption_linkmanphone",
					((BasedataPropEdit) this.getView().getControl("linkmanphone")).getProperty().getDisplayName());
		}
		if (this.getView().getControl("address") != null) {
			mapParam.put("caption_address",
					((TextEdit) this.getView().getControl("address")).getProperty().getDisplayName());
		}

		// 业务组织
		mapParam.put("org", this.getModel().getValue("org") == null ? null:  ((DynamicObject)this.getModel().getValue("org")).getPkValue());
		// Customer and contact are sent as primary keys; the address is sent as the raw field
		// value.
		mapParam.put("customer", this.getModel().getValue("customer") == null ? null: ((DynamicObject)this.getModel().getValue("customer")).getPkValue());
		mapParam.put("linkman", this.getModel().getValue("linkman") == null ? null: ((DynamicObject)this.getModel().getValue("linkman")).getPkValue());
		mapParam.put("address", this.getModel().getValue("address"));
		// A missing cache entry parses to false, so the picker gets isdraw=false unless the page
		// stored "true".
		String isdrawstr = this.getPageCache().get("isdraw");// 是否代垫付单据
		boolean isDraw = Boolean.parseBoolean(isdrawstr);
		mapParam.put("isdraw", isDraw);
		showParameter.setCustomParams(mapParam);

		Lang lang = RequestContext.get().getLang();
		String change = ResManager.loadKDString("切换", "CustomerPlugin_3", "scmc-plat-formplugin", new Object[0]);
		if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
			showParameter.setCaption(change + ((BasedataEdit) this.getView().getControl("customer")).getProperty().getDisplayName());
		} else if (Lang.en_US.equals(lang)) {
			showParameter.setCaption(
					change + " " + ((BasedataEdit) this.getView().getControl("customer")).getProperty().getDisplayName());
		}

		// Both windows share the same action id, so one handler covers adding and switching.
		CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SELECTCUSTOMER);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	/**
	 * 设置客户切换按钮状态 .
	 */
	private void setUICustomerStatus() {
		IDataModel model = this.getModel();
		// Exactly one of the two panels is visible at a time: the add panel when the customer is
		// empty, the switch panel once it is set.
		if (model.getValue("customer") != null) {
			//隐藏新增客户面板
			this.getView().setVisible(Boolean.FALSE, new String[]{BTN_ADDCUSTOMER});
			//显示客户按钮面板
			this.getView().setVisible(Boolean.TRUE, new String[]{BTN_CHANGECUSTOMER});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{BTN_ADDCUSTOMER});
			this.getView().setVisible(Boolean.FALSE, new String[]{BTN_CHANGECUSTOMER});
		}

	}

	/**
	 * 设置相关字段的值，存在判空 .
	 * 
	 */
	private void setValueIfExists(String property, CustomerPlugin.ValueHandle handle) {
		// Fields missing from the bill's metadata are skipped, so the same code runs on bills with
		// different field sets.
		if (MetaDataHelper.isExistField(this.getModel().getDataEntityType(), property)) {
			// The handle may be called up to three times here, so each lambda should be cheap and
			// return the same value every time; basedata objects are stored by their Long primary
			// key.
			if (handle.getValue() != null && handle.getValue() instanceof DynamicObject) {
				this.getModel().setValue(property, (Long)((DynamicObject) handle.getValue()).getPkValue());
			} else {
				this.getModel().setValue(property, handle.getValue());
			}
		}
	}
	/**
	 * 结算方式为空时，按客户/供应商角色的结算方式或默认结算方式赋值
	 * @param bill
	 * @param roleType
	 */
	private void cusAndSupSettletype(IDataModel bill,String roleType) {
		
			// Called from afterCreateNewData, so it only fills an empty settlement type and never
			// replaces one already set on the new bill.
			IDataEntityType dataEntityType = bill.getDataEntityType();
			boolean existSettletype = MetaDataHelper.isExistField(dataEntityType, "settletype");
			boolean existCusSup = MetaDataHelper.isExistField(dataEntityType, roleType);
			QFilter isdefault = new QFilter("isdefault", QCP.equals, Boolean.TRUE);
			QFilter isenable = new QFilter("enable", QCP.equals, "1");
			QFilter filter = isdefault.and(isenable);
			// The default is loaded before the field checks, so this query runs even when the bill
			// has no settlement type field.
			DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[] { filter }); // 缺省值
			// With both fields: role's own settlement type if it has one, else the default; no
			// role value also gives the default. Bills without a settlement type field are left
			// alone.
			if(existSettletype && existCusSup) {
				if(bill.getValue("settletype") == null) {
					DynamicObject role = (DynamicObject) bill.getValue(roleType);
					if(role != null) {
					DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
						if(settlementtypeid == null) {
							bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
						}else {
							bill.setValue("settletype", settlementtypeid.getPkValue());
						}
					}else {
						bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
					}
				}
			}else if(!existCusSup && existSettletype){//单据上没有角色字段时取默认结算方式
				if(bill.getValue("settletype") == null) {
					bill.setValue("settletype", defaultSettlementType == null ? null : defaultSettlementType.getPkValue());
				}
			}
	}

	/**
	 * 取值回调
	 */
	public interface ValueHandle {
		public Object getValue();
	}
}
