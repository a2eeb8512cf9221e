/*
 * Drives a customer-change dialog. afterCreateNewData seeds org, customer, linkman and address
 * from the opener's custom parameters, and can lock the customer field. beforeF7Select narrows the
 * linkman and customer lookups. propertyChanged refills linkman and address through changeCustomer
 * whenever a different customer is picked. Clicking btnok runs confirm, which hands customer id,
 * linkman id and address back to the parent view and closes the dialog.
 */
package kd.scmc.plat.formplugin.bizpage;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.scmc.plat.business.helper.CustomerHelper;

@Deprecated
public class ChangeCustomerPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The btnok click listener is attached only when the form actually has that control.
		Button btOK = getView().getControl("btnok");
		if (btOK != null) {
			this.addClickListeners("btnok");
		}
		BasedataEdit edit = (BasedataEdit) this.getControl("linkman");
		edit.addBeforeF7SelectListener(this);
		BasedataEdit edit1 = (BasedataEdit) this.getControl("customer");
		edit1.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// The key is lowercased first, so a button keyed "BtnOK" still triggers confirm.
		if ("btnok".equals(c.getKey().toLowerCase())) {
			this.confirm(evt);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = getView().getFormShowParameter();
		// The opener supplies every value read below; missing keys simply come back as null.
		Map<String, Object> customParas = showParameter.getCustomParams();
		//设置参数
		if (customParas.get("sourceformid") != null && customParas.get("orgViewType") != null) {
			// The seeding block runs only when both sourceformid and orgViewType were passed. It
			// then also needs caption_org, caption_customer and caption_linkman, each a JSON
			// LocaleString, because toString() is called on them.
			this.getModel().setValue("org", customParas.get("org"));
			this.getModel().setValue("customer", customParas.get("customer"));
			this.getModel().setValue("linkman", customParas.get("linkman"));
			this.getModel().setValue("address", customParas.get("address"));
			((BasedataEdit) this.getView().getControl("org"))
					.setCaption(SerializationUtils.fromJsonString(
							customParas.get("caption_org").toString(), LocaleString.class));
			((BasedataEdit) this.getView().getControl("customer"))
					.setCaption(SerializationUtils.fromJsonString(
							customParas.get("caption_customer").toString(), LocaleString.class));
			((BasedataEdit) this.getView().getControl("linkman"))
					.setCaption(SerializationUtils.fromJsonString(
							customParas.get("caption_linkman").toString(), LocaleString.class));

		}
		
		// isdraw must be a Boolean when present; when it is true the customer stays fixed while
		// linkman and address remain editable.
		if (customParas.get("isdraw") != null && (Boolean) customParas.get("isdraw")) {
			this.getView().setEnable(Boolean.FALSE, "customer");
		}
		
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataModel model = getModel();
		String key = e.getProperty().getName();
		// The cast assumes these lookups open as lists, so the list filter parameter is available.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (key) {
		case "linkman":
			DynamicObject customer =  (DynamicObject) model.getValue("customer");
			if (customer != null) {
				DynamicObjectCollection linkman = customer.getDynamicObjectCollection("entry_linkman");
				// This list holds the ids of linkmen whose invalid flag is false.
				List<Long> validLinkmanIds = linkman.stream().filter(a -> !a.getBoolean("invalid"))
						.map(a -> (Long) a.getPkValue())
						.collect(Collectors.toList());
				// Both conditions must hold: the row belongs to the chosen customer and its id is
				// one of that customer's non-invalid linkmen. setFilter puts this in as the
				// lookup's filter.
				QFilter customerid = new QFilter("customerid", "=", customer.getPkValue()); 
				QFilter ids = new QFilter("id", "in", validLinkmanIds);
				showParameter.getListFilterParameter().setFilter(customerid.and(ids));
			}else {
				// With no customer chosen, the list is restricted to customerid 0, replacing any
				// filters already set.
				showParameter.getListFilterParameter().setQFilters(Collections.singletonList(new QFilter("customerid", "=", 0)));
			}
			break;
		case "customer":
			QFilter blockedorder0 = new QFilter("blockedorder","=","0");//拟制订单锁定
			// "%1%" matches any bizfunction text containing the character 1, for example "1,2" or
			// "2,1".
			QFilter bizfunction0 = new QFilter("bizfunction","like","%1%");
			// This is appended to the lookup's existing QFilters rather than replacing them, so
			// filters set elsewhere still apply.
			showParameter.getListFilterParameter().getQFilters().add(blockedorder0.and(bizfunction0));
			break;

		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// Only the customer property is acted on; every other property falls to the default case.
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {

			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();

			// obj类型 并且值未变则跳过
			if (oldValue != null && newValue != null && (oldValue instanceof DynamicObject)
					&& (newValue instanceof DynamicObject)
					&& ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
				// If old and new are records with the same primary key, the handler returns at
				// once, leaving linkman and address untouched.
				return;
			}

			switch (propName) {
			case "customer":
				changeCustomer(newValue);
				break;
			default:
				break;
			}
		}
	}

	private void confirm(EventObject evt) {
		Map<String, Object> map = new HashMap<>();
		// With no customer selected, nothing is returned and the dialog stays open.
		if (this.getModel().getValue("customer") == null) {
			return;
		}
		map.put("customer", (Long) ((DynamicObject) this.getModel().getValue("customer")).getPkValue());
		// linkman is sent as its primary key or null, while address is sent as the raw model
		// value.
		map.put("linkman",this.getModel().getValue("linkman") != null?(Long) ((DynamicObject) this.getModel().getValue("linkman")).getPkValue():null);
		map.put("address", this.getModel().getValue("address"));
		this.getView().returnDataToParent(map);
		this.getView().close();
	}

	/**
	 * 客户改变
	 * @param newValue
	 */
	private void changeCustomer(Object newValue) {

		// Any value that is not a DynamicObject, including null, leaves linkman and address as
		// they were.
		if (newValue instanceof DynamicObject) {
			DynamicObject customer = (DynamicObject) newValue;
			// 联系人
			Long customerLinkmanId = CustomerHelper.getLinkman(customer);
			// CustomerHelper supplies the customer's linkman id and address text, which overwrite
			// whatever the user had entered.
			this.getModel().setValue("linkman", customerLinkmanId);

			// 客户地址
			String address = CustomerHelper.getAddress(customer);
			this.getModel().setValue("address", address);
		}

	}

}
