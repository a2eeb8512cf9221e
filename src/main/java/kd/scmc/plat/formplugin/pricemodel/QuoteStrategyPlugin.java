/*
 * Backs the quote strategy form: the license check can cancel opening, the quote scheme and quote
 * bill lookups are filtered, and two entry grids are kept consistent. The entryentity rows hold a
 * quote scheme, its quote condition and a termination sign; the conditionentryentity rows hold a
 * quote bill and its condition. Clicking a description field opens a modal dialog for the current
 * row, and closedCallBack writes the result back, matching on the action id given when the dialog
 * was opened. Changing a scheme or bill, or blanking a description, clears the values that
 * depended on it.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.LicenseHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.QuoteNewHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select receives the lookup events of the two
 * basedata fields hooked up in registerListener.
 */
public class QuoteStrategyPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Form id of the condition editor that showConditionForm opens for both kinds of condition.
	 */
	private static final String FORMID_SELECTCONDITION = "botp_condition";
	/**
	 * Close action id of the termination sign dialog; the two condition dialogs instead use their
	 * description field keys as action ids, which closedCallBack relies on to tell them apart.
	 */
	private static final String ACTIONID = "mulcombofield";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each listener is added only when the control exists in the current view; these keys must
		// match the ones tested in click.
		if (getView().getControl("qu_preconditiondesc") != null) {
			this.addClickListeners(new String[] { "qu_preconditiondesc" });
		}
		if (getView().getControl("terminationsigndesc") != null) {
			this.addClickListeners(new String[] { "terminationsigndesc" });
		}
		if (getView().getControl("qs_preconditiondesc") != null) {
			this.addClickListeners(new String[] { "qs_preconditiondesc" });
		}
		// 注册基础资料过滤事件
		BasedataEdit quotesheme = getView().getControl("quotescheme");
		if (quotesheme != null) {
			quotesheme.addBeforeF7SelectListener(this);
		}
		BasedataEdit quoteEntity = getView().getControl("quotebill");
		if (quoteEntity != null) {
			quoteEntity.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// LicenseHelper returns a map; when its isCancel entry is Boolean TRUE, opening is
		// cancelled and its cancelMessage is shown.
		String appId = e.getFormShowParameter().getAppId();
		String formId = e.getFormShowParameter().getFormId();
		if (e.getFormShowParameter() != null) {
			 Map<String, Object> result = LicenseHelper.checkLicense(appId, formId);
			 if (Boolean.TRUE.equals(result.get("isCancel"))) {
			     e.setCancelMessage((String) result.get("cancelMessage"));
			     e.setCancel(true);
			     return;
			 }
		}
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Each key leads to a dialog opener, and each opener works on the current row of its own
		// grid.
		if (c.getKey().equalsIgnoreCase("qu_preconditiondesc")) {
			showCondition();
		}
		if (c.getKey().equalsIgnoreCase("terminationsigndesc")) {
			showResultField();
		}
		if (c.getKey().equalsIgnoreCase("qs_preconditiondesc")) {
			showQsCondition();
		}

	}

	/**
	 * 基础资料f7过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
		// Both lookups are blocked with a tip until a creating organization is set, before the
		// field key is even examined.
		if (createorg == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择创建组织。",
					"QuoteStrategyPlugin_0", "scmc-plat-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		switch (key) {
			case "quotescheme" :
				// Only schemes with status C and enable 1 are offered, filtered by number; when
				// none match, the "in" filter gets an empty list.
				QFilter filter = new QFilter("status", "=", "C");
				filter.and(new QFilter("enable", "=", "1"));
				Map<Object, DynamicObject> quoteschemeIds = BusinessDataServiceHelper.loadFromCache(
						"plat_quotescheme", "masterid,number", new QFilter[] { filter });
				List<String> list = new ArrayList<>();
				if (quoteschemeIds.size() > 0) {
					Iterator<Map.Entry<Object, DynamicObject>> iterator = quoteschemeIds.entrySet().iterator();
					while (iterator.hasNext()) {
						DynamicObject quotescheme = iterator.next().getValue();
						String number = quotescheme.getString("number");
						list.add(number);
					}
				}
				showParameter.getListFilterParameter().setFilter(new QFilter("number", "in", list));
				// Flags the opened list as launched from a strategy through its custom params.
				showParameter.getCustomParams().put("fromstrategy", "1");
				break;
			case "quotebill" :
				// Quote bill lookup filtering is left entirely to QuoteNewHelper.
				QuoteNewHelper.registerQuoteBill(e);
			default :
				break;

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Preset records keep the unaudit button disabled after every data bind.
		if (Boolean.TRUE.equals(getModel().getValue("ispreset"))) {
			getView().setEnable(Boolean.FALSE, "bar_unaudit");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		// Only the first change entry is tested for a real change; when it passes, every row in
		// the change set is processed.
		if (CommonUtils.isRealChanged(changeSet[0])) {
			switch (key) {
				case "quotescheme" :
					// queryField rows are pairs of source sign name and sign. So list.get(0)[0] is
					// the first name and list.get(0)[1] the first sign; e.g. [["Unit
					// price","price"],["Amount","amount"]] gives desc "Unit price" and sign
					// "price".
					int index = 0;// 第一个位置
					int index_c = 1;// 第二个位置
					for (int j = 0; j < changeSet.length; j++) {
						int row = changeSet[j].getRowIndex();
						DynamicObject quotescheme = (DynamicObject) getModel().getValue("quotescheme", row);
						// 终止标记清空
						getModel().setValue("terminationsigndesc", null, row);
						getModel().setValue("terminationsign", null, row);
						// 终止条件清空
						getModel().setValue("qu_preconditiondesc", null, row);
						getModel().setValue("qu_precondition", null, row);
						getModel().setValue("preconditionjson_tag", null, row);
						// 为空不执行查询终止标记
						if (quotescheme != null) {
							String number = quotescheme.getString("number");
							List<String[]> list = queryField(number);
							if (list.size() == 0) {
								getModel().setValue("terminationsigndesc", null, row);
								getModel().setValue("terminationsign", null, row);
							}
							else{
								String value = list.get(index)[index];
								String sign = list.get(index)[index_c];
								getModel().setValue("terminationsigndesc", value, row);
								getModel().setValue("terminationsign", sign, row);
							}

						}
					}
					break;
				case "quotebill" :
					for (int j = 0; j < changeSet.length; j++) {
						int row = changeSet[j].getRowIndex();
						// 清空条件
						getModel().setValue("qs_preconditiondesc", null, row);
						getModel().setValue("qs_precondition", null, row);
						getModel().setValue("qs_precondition_tag", null, row);
					}
					break;
				case "qu_preconditiondesc" :
					int row = changeSet[0].getRowIndex();
					// A non-empty description keeps the stored condition; only clearing the text
					// (null or "") removes the JSON fields in the same row.
					if (newValue != null && !"".equals(newValue)) {
						break;
					}
					// 描述清空时同时清空条件
					getModel().setValue("preconditionjson_tag", null, row);
					getModel().setValue("qu_precondition", null, row);
					break;
				case "qs_preconditiondesc" :
					int rowC = changeSet[0].getRowIndex();
					if (newValue != null && !"".equals(newValue)) {
						break;
					}
					getModel().setValue("qs_precondition_tag", null, rowC);
					getModel().setValue("qs_precondition", null, rowC);
					break;
				default :
					break;
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The action id equals the sourceCtrlKey passed to showConditionForm; the return data is
		// the condition JSON string, and the entry key picks which grid's current row is updated.
		if (e.getActionId().equalsIgnoreCase("qu_preconditiondesc")) {
			receiveCondition((String) e.getReturnData(), "entryentity", "preconditionjson_tag", "qu_preconditiondesc");
		}
		if (e.getActionId().equalsIgnoreCase("qs_preconditiondesc")) {
			receiveCondition((String) e.getReturnData(), "conditionentryentity", "qs_precondition_tag",
					"qs_preconditiondesc");
		}
		if (e.getActionId().equalsIgnoreCase(ACTIONID)) {
			Object returnData = e.getReturnData();
			// A null return, such as a dialog closed without data, leaves the sign fields
			// unchanged; otherwise the map must carry terminationsigndesc and terminationsign.
			if (returnData == null) {
				return;
			}
			Map<String, Object> map = (Map<String, Object>) returnData;
			getModel().setValue("terminationsigndesc", map.get("terminationsigndesc"));
			getModel().setValue("terminationsign", map.get("terminationsign"));
		}
	}

	/**
	 * 弹出结果字段
	 */
	private void showResultField() {
		int row = getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject quotescheme = (DynamicObject) getModel().getValue("quotescheme", row);
		String sign = (String) getModel().getValue("terminationsign", row);
		// Without a scheme there is nothing to query, so only a tip is shown.
		if (quotescheme == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择取价方案。",
					"QuoteStrategyPlugin_1", "scmc-plat-formplugin", new Object[0]));
			return;
		}
		String number = quotescheme.getString("number");
		// The sign list is rebuilt from the scheme each time, and the row's current sign is handed
		// to the dialog as well.
		List<String[]> list = queryField(number);
		showDynForm(list, sign);

	}

	/**
	 * Loads the scheme by number (status C, enable 1) and uses the first match. It collects
	 * entry-qualified keys of the price and amount fields of its price source entity, then keeps
	 * scheme entry rows with quotepattern B whose sourcesign is among those keys, in entry order.
	 * An unknown number gives an empty list.
	 */
	private List<String[]> queryField(String number) {
		QFilter filter = new QFilter("number", "=", number);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		DynamicObject[] plat_quoteschemes = BusinessDataServiceHelper.load("plat_quotescheme",
				"pricesourceentity,quotepattern,sourcesignname,sourcesign", new QFilter[] { filter });
		List<String[]> list = new ArrayList<>();
		Set<String> sourcesignSet = new HashSet<>();
		if (plat_quoteschemes.length > 0) {
			DynamicObject plat_quotescheme = plat_quoteschemes[0];
			String sourceEntityNumber = plat_quotescheme.getDynamicObject("pricesourceentity").getString("number");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			Iterator<Map.Entry<String, IDataEntityProperty>> iterator = allFields.entrySet().iterator();
			List<String> filed = new ArrayList<>();
			while (iterator.hasNext()) {
				Map.Entry<String, IDataEntityProperty> next = iterator.next();
				String key = next.getKey();
				// The key is rewritten into a path through its parent entries, so the sourcesign
				// comparison below is made against qualified names.
				IDataEntityProperty property = dataEntityType.findProperty(key);
				if (property != null) {
					String parentName = property.getParent().getName();
					key = getEntryFullField(dataEntityType, property.getName(), sourceEntityNumber, parentName);
				}
				IDataEntityProperty value = next.getValue();

				// 只保留单价、金额字段
				if (!(value instanceof PriceProp) && !(value instanceof AmountProp)) {
					continue;
				}
				filed.add(key);
			}
			DynamicObjectCollection entryentity = plat_quotescheme.getDynamicObjectCollection("entryentity");
			for (DynamicObject entity : entryentity) {
				String quotepattern = entity.getString("quotepattern");
				String sourcesignname = entity.getString("sourcesignname");
				String sourcesign = entity.getString("sourcesign");
				// sourcesignSet.add returns false for a repeat, so a sign listed in several entry
				// rows is added once; short-circuiting means only signs passing the first two
				// tests enter the set.
				if ("B".equals(quotepattern) && filed.contains(sourcesign)&&sourcesignSet.add(sourcesign)) {
					// 源标记名称、标记
					list.add(new String[]{sourcesignname, sourcesign});
				}
			}
		}
		return list;
	}

	/**
	 * 打开新表单弹出结果字段
	 */
	private void showDynForm(List<String[]> list, String sign) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("plat_quotesignsetting");
		String jsonString = SerializationUtils.toJsonString(list);
		parameter.setCustomParam("priceresultfieldlist", jsonString);// [[a,b],[c,d]]
		// An empty sign is not sent, so the dialog gets no sign parameter for a row without one.
		if (StringUtils.isNotEmpty(sign)) {
			parameter.setCustomParam("sign", sign);
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID));
		getView().showForm(parameter);
	}

	/**
	 * 弹出取价条件
	 */
	private void showCondition() {
		int row = getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject quotescheme = (DynamicObject) getModel().getValue("quotescheme", row);
		if (quotescheme == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择取价方案。",
					"QuoteStrategyPlugin_1", "scmc-plat-formplugin", new Object[0]));
			return;
		}
		// The condition field tree comes from the scheme's quote entity, not from anything in the
		// row.
		DynamicObject quoteentity1 = quotescheme.getDynamicObject("quoteentity");
		String number = quoteentity1.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		String conditionJson = (String) getModel().getValue("preconditionjson_tag", row);
		// 标签字段为空时取条件字段的值
		String conditionJsonOld = (String) getModel().getValue("qu_precondition", row);
		// Falls back to qu_precondition only when the tag field is blank and the older field holds
		// JSON.
		if(StringUtils.isBlank(conditionJson)&&StringUtils.isNotBlank(conditionJsonOld)){
			conditionJson=conditionJsonOld;
		}
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
		// The bill's field tree is serialized to JSON and sent as treenodes, so the editor can
		// offer that entity's fields.
		TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
		String flsNodes = SerializationUtils.toJsonString(treeNode);
		showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "qu_preconditiondesc");
	}

	/**
	 * 弹出取价单据条件
	 */
	private void showQsCondition() {
		int row = getModel().getEntryCurrentRowIndex("conditionentryentity");
		DynamicObject quoteBill = (DynamicObject) getModel().getValue("quotebill", row);
		if (quoteBill == null) {
			getView().showTipNotification(ResManager.loadKDString("请先选择取价单据。",
					"QuoteStrategyPlugin_2", "scmc-plat-formplugin", new Object[0]));
			return;
		}
		String number = quoteBill.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		// Only the tag field is read here; there is no fallback to qs_precondition as there is for
		// quote conditions.
		String conditionJson = (String) getModel().getValue("qs_precondition_tag", row);
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
		TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
		String flsNodes = SerializationUtils.toJsonString(treeNode);
		showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "qs_preconditiondesc");

	}

	/**
	 * 弹出条件窗口界面
	 *
	 * @param conditionJson
	 * @param entityNumber
	 * @param flsNodes
	 * @param sourceCtrlKey
	 */
	private void showConditionForm(String conditionJson, String entityNumber, String flsNodes, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_SELECTCONDITION);
		// formula may be null when the row has no condition yet.
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", flsNodes);
		// sourceCtrlKey becomes the close action id, so closedCallBack knows which grid and fields
		// to fill.
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 接收条件窗口返回数据
	 *
	 * @param conditionJson
	 * @param entryEntityKey
	 * @param conditionFldKey
	 * @param descFldKey
	 */
	private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
		// Blank return data leaves the row untouched. Otherwise the raw JSON goes into
		// conditionFldKey and the expression description parsed from it via CRCondition goes into
		// descFldKey. Both callers pass an entry key, so the header branch is reached only for a
		// blank key.
		if (StringUtils.isNotBlank(conditionJson)) {
			CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
			String exprTran = condition.getExprDesc();
			if (StringUtils.isBlank(entryEntityKey)) {
				getModel().setValue(conditionFldKey, conditionJson);
				getModel().setValue(descFldKey, exprTran);
			} else {
				int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
				getModel().setValue(conditionFldKey, conditionJson, row);
				getModel().setValue(descFldKey, exprTran, row);
			}
		}
	}

	/**
	 * Prefixes the names of ancestors from the field's parent upward until it reaches the entity
	 * named srcBillId or an ancestor with no parent. Example: price in entry billentry of entity E
	 * gives billentry ≠ E, so "billentry.price"; billentry's parent is E, so the loop ends. A
	 * header field returns unchanged.
	 */
	private String getEntryFullField(MainEntityType tgtMainType, String fieldId, String srcBillId, String parentName) {
		while (!srcBillId.equals(parentName)) {
			fieldId = parentName.concat(".").concat(fieldId);
			IDataEntityProperty parentProp = tgtMainType.findProperty(parentName);
			if (parentProp.getParent() == null) {
				break;
			}
			parentName = parentProp.getParent().getName();
		}
		return fieldId;
	}



}
