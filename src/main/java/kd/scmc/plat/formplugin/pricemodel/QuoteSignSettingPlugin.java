/*
 * Dialog that lets the user pick price result fields as a sign and returns them to the opening
 * form. The candidates come from the priceresultfieldlist custom parameter, a JSON list of string
 * arrays that resolve parses. afterCreateNewData turns them into combo items and preselects either
 * the sign passed in or the second element of the first entry. Pressing btnok calls confirm, which
 * sends a description and the sign list back to the parent and closes the dialog.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;

public class QuoteSignSettingPlugin extends AbstractBillPlugIn {

	public void registerListener(EventObject e) {
		super.registerListener(e);
        if (this.getView().getControl("priceresultfieldlist") != null) {
            this.addClickListeners("priceresultfieldlist");
        }
        Button btOK = (Button) this.getView().getControl("btnok");
        if (btOK != null) {
            this.addClickListeners("btnok");
        }
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control)evt.getSource();
		// The key is lowercased before comparing, so only the btnok button leads to confirm; other
		// clicks just reach the base handler.
		if ("btnok".equals(c.getKey().toLowerCase())) {
	        confirm(evt);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Combo items are built by handing a DynamicEnum over the items list to forEach, so each
		// parsed entry is processed before setComboItems; with an empty list the combo stays
		// empty, a tip is shown and nothing is preselected.
		List<String[]> list = resolve();
		ComboEdit edit = (ComboEdit) this.getView().getControl("priceresultfieldlist");
		List<ComboItem> items = new ArrayList<ComboItem>(list.size());
		list.forEach(new DynamicEnum(items));
		edit.setComboItems(items);
		// 判断当前取价方案中是否存在取价结果字段
		if (list.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("当前取价方案中没有作为取价结果的字段。", "QuoteSignSettingPlugin_0", "scmc-plat-formplugin"));
			return;
		}
		
		// 初始化选中的标识
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String sign = (String) showParameter.getCustomParam("sign");
		if (StringUtils.isNotEmpty(sign)) {
			this.getModel().setValue("priceresultfieldlist", sign);
		}else {
			// Without a sign parameter the default is element 1 of the first entry, so that entry
			// must hold at least two strings.
			String key = list.get(0)[1];
			this.getModel().setValue("priceresultfieldlist", key);
		}
	}
	
	/**
	 * 将所有选择信息回显到调用页面
	 */
	private void confirm(EventObject evt) {
		// 选中字段为空时返回空值
		Map<String, Object> map = new HashMap<String, Object>();
		
		// An unset or empty selection still closes the dialog, returning null for both
		// terminationsigndesc and terminationsign.
		if (this.getModel().getValue("priceresultfieldlist") == null || "".equals(this.getModel().getValue("priceresultfieldlist"))) {
			map.put("terminationsigndesc", null);
			map.put("terminationsign", null);
			this.getView().returnDataToParent(map);
			this.getView().close();
			return;
		}
		
		List list = resolve();
		List<ComboItem> items = new ArrayList<ComboItem>(list.size());
		list.forEach(new DynamicEnum(items));
		if (this.getModel().getValue("priceresultfieldlist") != null) {
			// The stored selection is a comma-separated string; each part is looked up through a
			// DynamicEnum over freshly built items, and only parts with a non-null value add that
			// value and a comma to the description.
			String[] signs = this.getModel().getValue("priceresultfieldlist").toString().split(",");
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < signs.length; i++) {
				String value = new DynamicEnum(items).getValue(signs[i]);
				if (value != null) {
					builder.append(value).append(',');
				}
			}
			
			// 当选中子标识字符空时，直接返回
			if (StringUtils.isEmpty(builder.toString())) {
				// If no part resolved, the method returns without sending data or closing, so the
				// dialog stays open.
				return;
			}
			
			// 将选中的标识按逗号拆分并去除空项
			String su = this.getModel().getValue("priceresultfieldlist").toString();
			
			// The returned sign keeps every non-empty part, resolved or not, so a selection of
			// "a,,b" is sent as "a,b".
			List<String> signList = new ArrayList<String>();
			if (StringUtils.isNotEmpty(su)) {
				 String [] signArray = su.split(",");
				 for (String sign : signArray) {
					if (StringUtils.isNotEmpty(sign)) {
						signList.add(sign);
					}
				}
			}
			// The trailing comma is cut at its last index, so a built description "x,y," becomes
			// "x,y".
			map.put("terminationsigndesc", builder.toString().substring(0, builder.lastIndexOf(",")));
			map.put("terminationsign", String.join(",", signList));
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}

	/**
	 * 解析调用方传入的取价结果字段列表
	 */
	private List resolve() {
		// Parsed again on each call from the same custom parameter, so afterCreateNewData and
		// confirm see the same entries.
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String priceresultfieldlist = (String)showParameter.getCustomParam("priceresultfieldlist");
		List list = SerializationUtils.fromJsonStringToList(priceresultfieldlist, String[].class);
		return list;
	}
	
}
