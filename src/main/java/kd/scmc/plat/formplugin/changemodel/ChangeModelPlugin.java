/*
 * Edits a change model that pairs a source bill with a change bill derived from it, and keeps the
 * form's entries consistent with those two choices. Choosing a source bill clears the change bill,
 * the scope filter grid and the plugin rows. Choosing a change bill fills mappingentity with one
 * row per field and stores the bill's metadata as MetaContext for the validation editor. Modal
 * dialogs return through closedCallBack, keyed by the CALLBACK_ constants, which writes results
 * into mappingentity, pluginentity or validentity rows. On bind, stored JSON is restored into the
 * filter grid and validation rows and restricted fields are locked; on save, the filter grid state
 * is serialized back into the model.
 */
package kd.scmc.plat.formplugin.changemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.EntityParseHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.common.consts.changemodel.RestrictedAttributeMap;
import kd.scmc.plat.common.util.CommonUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * 变更模型插件
 */
public class ChangeModelPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ItemClickListener,HyperLinkClickListener,RowClickEventListener {

	/**
	 * 按钮标识
	 */

	private static final String TOOBARAP = "toobarap";
	// 选择业务字段
	private static final String FORMID_SELECTFIELD = "botp_selectfield";
	//插件设计页面
	private static final String FORMID_REGISETERPLUGIN = "ide_registerplugin";

	/**
	 * 自定义参数
	 */

	//业务字段树
	private static final String CUSTPARAM_TREENODES = "treenodes";


	/**
	 * 字段映射页分录
	 */
	private static final String TBAR_MAPPINGENTITY = "tbar_mappingentity";


	/**
	 * 按钮
	 */
	//自动匹配
	private static final String BTN_AUTOMATCHFIELD = "btn_automatchfield";

	/**
	 * 插件标签页分录
	 */
	private static final String TBAR_PLUGIN = "tbar_plugin";

	/**
	 * Item keys of the plugin tab toolbar, compared against the clicked item key in itemClick to
	 * open the plugin register form or the script-plugin notice.
	 */
	public static final String BARADDPLUGIN = "baraddplugin";

	public static final String BARADDJSPLUGIN = "baraddjsplugin";

	public static final String BARMODIFYPLUGIN = "barmodifyplugin";

	public static final String BARDELPLUGIN = "bardelplugin";

	public static final String BARUPPLUGIN = "barupplugin";

	public static final String BARDOWNPLUGIN = "bardownplugin";

	/**
	 * Toolbar of the validation entry; registerListener registers it with the other toolbars so
	 * its item clicks reach itemClick.
	 */
	public static final String TBAR_VALID = "tbar_validcondition";

	//插件模型属性
	private static final String PLUGINPARAM_CLASSNAME = "ClassName";
	/**
	 * Keys of the parameter map exchanged with the plugin register form: convertToParams writes
	 * them and convertToPlugin reads them back; the Enabled key also names the flag inside the
	 * validation rule JSON that the isenable branch rewrites.
	 */
	private static final String PLUGINPARAM_DESCRIPTION = "Description";
	private static final String PLUGINPARAM_ENABLED = "Enabled";

	//选择源字段回调ID
	private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";
	//添加插件回调 ID
	private static final String CALLBACK_ADDPLUGIN = "addplugincallback";
	//修改插件回调 ID
	private static final String CALLBACK_MODIFYPLUGIN = "modifyplugincallback";

	//rowkey的key
	private static final String CUSTPARAM_ROWKEY = "rowKey";
	//plugin的key
	private static final String CUSTPARAM_PLUGIN = "plugin";

	/**
	 * Modal editor for one condition validation; it receives the change bill's metadata as the
	 * MetaContext custom parameter and, when editing, the stored rule JSON as Rule.
	 */
	private static final String FORM_VALIDEDIT = "plat_validationedit";

	/**
	 * Callback ID for a new validation rule: closedCallBack appends a validentity row for it.
	 */
	private static final String CALLBACK_NEWVALID = "newValidCallBack";

	/**
	 * Callback ID for an edited validation rule: closedCallBack overwrites the validentity row
	 * that has focus when the editor closes.
	 */
	private static final String CALLBACK_EDITVALID = "editValidCallBack";

	/**
	 * propertyChanged 值改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		// The changed property's name selects the branch, while each ChangeData in the set is
		// handled on its own, so entry fields such as isenable can carry several rows at once.
		String fieldName = e.getProperty().getName();

		ChangeData[] valueSet = e.getChangeSet();

		for (int i = 0; i < valueSet.length; i++) {
			// Entries that CommonUtils.isRealChanged rejects are skipped entirely.
			if (CommonUtils.isRealChanged(valueSet[i])) {
				// 有变更值才处理
				Object newValue = valueSet[i].getNewValue();

				IDataModel model = this.getView().getModel();

				switch (fieldName) {
					// Both mappingentity and validentity are emptied before anything else, so a
					// new change bill always starts from freshly generated mapping rows; when
					// xbill is cleared to null the entries stay empty and nothing else happens.
					case "xbill": // 变更单
						getModel().deleteEntryData("mappingentity");
						getModel().deleteEntryData("validentity");
						if (null == newValue) {
							return;
						}
						Object srcBill = model.getValue("srcbill");
						if (CommonUtils.isNull(srcBill)) {
							this.getView().showTipNotification(
									ResManager.loadKDString("选择变更单前，请先选择源单。", "ChangeModelPlugin_0", "scmc-plat-formplugin", new Object[0]));
							return;
						}

						// Mapping rows are generated from the chosen change bill's fields, then
						// MetaContext is rebuilt so the validation editor describes this bill
						// rather than the previous one.
						createMappingEntity((String) ((DynamicObject) newValue).getPkValue());
						buildMetaContext(newValue);

						break;

					// A new source bill invalidates everything built on it: the change bill, the
					// name, the area condition text and JSON, and all plugin rows are reset.
					case "srcbill":// 源单
						model.setValue("xbill", null);
						model.setValue("name", "");
						model.setValue("areaconditiondesc", "");
						model.setValue("areaconditionjson_tag", null);
						getModel().deleteEntryData("pluginentity");
						//设置过滤条件
						FilterGrid filterGrid = (FilterGrid) this.getView().getControl("areafilter");
						//清除过滤条件
						FilterCondition condition = new FilterCondition();
						// The grid is given an empty condition first, so conditions built on the
						// old source bill's columns are not left behind.
						filterGrid.SetValue(condition);
						// With no source bill, the grid has neither an entity nor columns.
						if (newValue == null) {
							filterGrid.setEntityNumber(null);
							filterGrid.setFilterColumns(Collections.emptyList());
							return;
						}
						String srcbill = (String) ((DynamicObject) newValue).getPkValue();
						filterGrid.setEntityNumber(srcbill);
						// The srcbill pk value is used as an entity number and resolved to its
						// MainEntityType; the resolved name then loads the filter columns from
						// EntityMetadataCache and replaces the entity number set just above.
						MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
						String entityNumber = dataEntityType.getName();

						if (StringUtils.isNotBlank(entityNumber)) {
							MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
							EntityTypeUtil helper = new EntityTypeUtil();
							List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
							filterGrid.setFilterColumns(cols);
							filterGrid.setEntityNumber(entityNumber);
							this.getView().updateView("areafilter");
						}
						break;
					// isenable is the per-row checkbox of validentity; its new Boolean is copied
					// into the Enabled key of the rule JSON on the same row, so the stored JSON
					// matches the checkbox. For example, unticking row 2 rewrites row 2's JSON
					// with Enabled false. Rows without JSON are left alone.
					case "isenable":
						if ((newValue instanceof Boolean) && getModel().getValue("validconditionjson_tag", valueSet[i].getRowIndex()) != null) {
							String validjson = (String) getModel().getValue("validconditionjson_tag", valueSet[i].getRowIndex());
							Map<String, Object> rule = (Map<String, Object>) SerializationUtils.fromJsonString(validjson, Map.class);
							rule.put(PLUGINPARAM_ENABLED, newValue);
							getModel().setValue("validconditionjson_tag",SerializationUtils.toJsonString(rule),valueSet[i].getRowIndex());
						}
						break;
					default:
						break;

				}
			}
		}
	}

	/**
	 * registerListener 注册事件
	 */
	@Override
	public void registerListener(EventObject e) {
		// 变更单，动态绑定事件
		BasedataEdit xBillEdit = (BasedataEdit) this.getView().getControl("xbill");
		// The xbill F7 gets this plugin as its before-select listener, so beforeF7Select can
		// narrow the list to bills derived from the chosen source bill.
		if (xBillEdit != null) {
			xBillEdit.addBeforeF7SelectListener(this);
		}

		//添加单击事件
		this.addClickListeners(new String[] { "sourcefieldname" });

		// 添加ItemClick事件
		this.addItemClickListeners(new String[] {TBAR_MAPPINGENTITY, TBAR_PLUGIN,TBAR_VALID,TOOBARAP});

		// Hyperlink cells of the mapping entry are routed to hyperLinkClick, where
		// clearsourcefield empties a row's source field.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("mappingentity");
		if (entryGrid != null) {
			entryGrid.addHyperClickListener(this);
		}
		// Row events of the validation entry are routed here; entryRowDoubleClick uses them to
		// open the rule editor.
		EntryGrid validentryGrid = (EntryGrid) this.getView().getControl("validentity");
		if (validentryGrid != null) {
			validentryGrid.addRowClickListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		// The key is lowercased before the switch, so the lowercase case label matches whatever
		// case the control key has.
		Control c = (Control) evt.getSource();
		//取小写避免大小写问题
		String key = c.getKey().toLowerCase();
		switch (key) {
			case "sourcefieldname":
				openSrcFieldList();
				break;
			default:
				break;
		}
	}

	/**
	 * beforeItemClick 菜单item条点击事件
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// 获取按键的key属性值
		String barItemKey = evt.getItemKey();
		// Enable and disable are cancelled while the form is in ADDNEW status, so neither runs on
		// a record that was never saved; every other item passes straight through to super.
		switch (barItemKey) {
			case "barenable"://启用
			case "bardisable"://禁用
				// 未保存的单据不允许启用/禁用，提示“请先保存数据”
				OperationStatus ostatus = this.getView().getFormShowParameter().getStatus();
				if (ostatus == OperationStatus.ADDNEW) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先保存数据。", "ChangeModelPlugin_8", "scmc-plat-formplugin", new Object[0]));
					evt.setCancel(true);
				}
				break;
			default:
				break;
		}
		super.beforeItemClick(evt);
	}

	public void itemClick(ItemClickEvent evt) {
		String barItemKey = evt.getItemKey();

		// The validation grid's focus row is read for every toolbar item but used only by btnedit;
		// a negative value is treated as no selection.
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("validentity");
		int rowKey = grid.getEntryState().getFocusRow();

		switch (barItemKey) {
			case BTN_AUTOMATCHFIELD:
				autoMatchFields();// 自动匹配
				break;
			case BARADDPLUGIN:
				showAddPlugForm();//添加表单插件
				break;
			case BARADDJSPLUGIN:
				showAddJSPlugForm();//添加JS插件
				break;
			case BARMODIFYPLUGIN:
				showModifyPlugForm();//修改插件
				break;
			// Adding a rule needs a change bill, since the editor's MetaContext is built from it;
			// MetaContext is a list holding one list of item maps from buildDesignContext.
			case "btnadd":
				if (getModel().getValue("xbill") == null) {
					return;
				}
				FormShowParameter addValidRulePara = new FormShowParameter();
				addValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
				addValidRulePara.setFormId(FORM_VALIDEDIT);

				List<List<Map<String, Object>>> formContext = new ArrayList<>();
				formContext.add(buildDesignContext(
						(DynamicObject) getModel().getValue("xbill")));
				addValidRulePara.setCustomParam("MetaContext", formContext);

				addValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_NEWVALID));
				this.getView().showForm(addValidRulePara);
				break;
			// Editing passes the focused row's rule JSON as Rule; the result comes back through
			// CALLBACK_EDITVALID and is written to whichever row has focus when the editor closes.
			case "btnedit":
				if (getModel().getValue("xbill") == null) {
					return;
				}
				FormShowParameter editValidRulePara = new FormShowParameter();
				editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
				editValidRulePara.setFormId(FORM_VALIDEDIT);
				if (rowKey <= -1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择一行。", "ChangeModelPlugin_6", "scmc-plat-formplugin", new Object[0]));
					return;
				}
				if (rowKey >= 0) {
					editValidRulePara.setCustomParam("Rule",getModel().getValue("validconditionjson_tag", rowKey));
				}
				List<List<Map<String, Object>>> editFormContext = new ArrayList<>();
				editFormContext.add(buildDesignContext(
						(DynamicObject) getModel().getValue("xbill")));
				editValidRulePara.setCustomParam("MetaContext", editFormContext);

				editValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDITVALID));
				this.getView().showForm(editValidRulePara);
				break;
			default:
				break;
		}
	}

	public void entryRowDoubleClick(RowClickEvent e) {
		// The interface's default handling runs first, then the entry key decides whether the
		// editor opens.
		RowClickEventListener.super.entryRowDoubleClick(e);

		EntryGrid entry = (EntryGrid) e.getSource();
		String entrykey = entry.getEntryKey();
		int row = e.getRow();
		// A double-click on a validentity row opens the same editor as btnedit, but seeds Rule
		// from the clicked row; closedCallBack still writes the result to the grid's focused row.
		switch (entrykey) {
			case "validentity":
				if (getModel().getValue("xbill") == null) {
					return;
				}
				FormShowParameter editValidRulePara = new FormShowParameter();
				editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
				editValidRulePara.setFormId(FORM_VALIDEDIT);
				if (row <= -1) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择一行。", "ChangeModelPlugin_6", "scmc-plat-formplugin", new Object[0]));
					return;
				}
				if (row >= 0) {
					editValidRulePara.setCustomParam("Rule",getModel().getValue("validconditionjson_tag", row));
				}
				List<List<Map<String, Object>>> editFormContext = new ArrayList<>();
				editFormContext.add(buildDesignContext(
						(DynamicObject) getModel().getValue("xbill")));
				editValidRulePara.setCustomParam("MetaContext", editFormContext);

				editValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDITVALID));
				this.getView().showForm(editValidRulePara);
				break;
			default:
				break;
		}
	}



	/**
	 * 功能描述：基础资料选择前事件，根据选定的源单过滤可选的变更单。
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Only the xbill F7 is filtered; other basedata fields open unfiltered.
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		switch (key) {
			case "xbill":
				// 变更单
				DynamicObject srcBill = (DynamicObject) model.getValue("srcbill");
				if (CommonUtils.isNull(srcBill)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("选择变更单前，请先选择源单。", "ChangeModelPlugin_0", "scmc-plat-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				// The source bill number is turned into its metadata ID, because the inheritpath
				// column of bos_formmeta is matched against that ID.
				String srcBillId = MetadataDao.getIdByNumber(srcBill.getPkValue().toString(), MetaCategory.Entity);
				// 查询继承自源单的非模板单据
				QFilter qf1 = new QFilter("inheritpath", "ftlike",srcBillId);
				QFilter qf2 = new QFilter("istemplate", "=",Boolean.FALSE);
				DynamicObjectCollection dyos = QueryServiceHelper.query("bos_formmeta","number",new QFilter[]{ qf1.and(qf2) });
				// The numbers of non-template forms whose inheritpath matches the source bill
				// restrict the F7 list by id, consistent with srcbill and xbill pk values being
				// used as entity numbers elsewhere in this plugin.
				if(!CommonUtils.isNull(dyos)){
					Set<String> ids = new HashSet<>();
					for(DynamicObject dyo : dyos){
						ids.add(dyo.getString("number"));
					}
					showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",ids));
				}else{
					// With no matching form, the F7 is cancelled and the user is told to pick a
					// proper source bill.
					this.getView().showTipNotification(
							ResManager.loadKDString("没有可用的变更单，请先选择正确的源单。", "ChangeModelPlugin_1", "scmc-plat-formplugin", new Object[0]));
					e.setCancel(true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 功能描述：创建映射分录默认行
	 */
	private void createMappingEntity(String xBillId) {
		// 获取变更单主实体元数据
		MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);
		//所有单据头列属性
		Map<String, IDataEntityProperty> fields = xBillEntity.getFields();

		// 根据变更单初始化映射字段
		//遍历属性，组合映射表体
		Object srcBill = this.getModel().getValue("srcbill");
		// The caller has already checked that srcbill is set; its number keys the restricted-field
		// lookup.
		String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
		List<String> entitymap = getRestrictedAttributeMap(srcBillId);
		int rowIndex = 0;
		for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
			//不处理跳过
			String fieldKey = field.getKey();
			// Eight system header fields (billtype, billstatus, creator, createtime, modifier,
			// modifytime, auditor, auditdate) never get mapping rows; the comparison ignores case.
			if ("billtype".equalsIgnoreCase(fieldKey)||"billstatus".equalsIgnoreCase(fieldKey)||"creator".equalsIgnoreCase(fieldKey)||"createtime".equalsIgnoreCase(fieldKey)||"modifier".equalsIgnoreCase(fieldKey)||"modifytime".equalsIgnoreCase(fieldKey)||"auditor".equalsIgnoreCase(fieldKey)||"auditdate".equalsIgnoreCase(fieldKey)) {
				continue;
			}
			//获取新行
			rowIndex = this.getModel().createNewEntryRow("mappingentity");

			// 给规则分录赋值
			this.getModel().setValue("targetfield", fieldKey, rowIndex);//设置字段KEY值
			DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);

			// 单据头字段名称前加“单据头”
			String billHead =  ResManager.loadKDString("单据头", "ChangeModelPlugin_2", "scmc-plat-formplugin", new Object[0]);
			// Header captions are the localized header label, a dot and the field's display name.
			this.getModel().setValue("targetfieldname", billHead + "." + findProperty.getDisplayName(), rowIndex);
			//未映射清楚原字段
			this.getModel().setValue("clearsourcefield", "clear", rowIndex);
			//限制字段不可映射
			if(entitymap.contains(fieldKey)){
				this.getView().setEnable(false,rowIndex,new String[]{"canenable"});
				this.getView().setEnable(false,rowIndex,new String[]{"canwriteback"});
			}

		}

		//获取单据分录属性
		Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
		// Only EntryType entities whose name does not end in _lk are expanded. Their fields are
		// added without the system-field skip list, and the caption prefix is the entry's display
		// name.
		for (EntityType entityType : entityTypes.values()) {
			//明细行分录非关联分录进行处理
			if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
				fields = entityType.getFields();
				for (Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
					String fieldKey = entity.getKey();
					rowIndex = this.getModel().createNewEntryRow("mappingentity");
					// 给规则分录赋值
					this.getModel().setValue("targetfield", fieldKey, rowIndex);
					DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
					this.getModel().setValue("targetfieldname", entityType.getDisplayName()+"." + findProperty.getDisplayName(), rowIndex);
					//未映射清楚原字段
					this.getModel().setValue("clearsourcefield", "clear", rowIndex);
					//限制字段不可映射
					if(entitymap.contains(fieldKey)){
						this.getView().setEnable(false,rowIndex,new String[]{"canenable"});
						this.getView().setEnable(false,rowIndex,new String[]{"canwriteback"});
					}
				}

			}

		}

	}

	/**
	 * closedCallBack 关闭回掉
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		String actionId = e.getActionId();

		Object returnData = e.getReturnData();

		// A dialog that closes without return data leaves the form unchanged, whatever its
		// callback ID.
		if (CommonUtils.isNull(returnData)) {
			return;
		}

		switch (actionId) {
			case CALLBACK_SOURCEFIELD: { // 源单字段回调

				String fieldId = returnData.toString();
				// The current mapping row is the one whose source cell opened the picker, because
				// openSrcFieldList read the same current row.
				int row = getModel().getEntryCurrentRowIndex("mappingentity");
				//重新赋值
				Object srcBill = getModel().getValue("srcbill");
				String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
				MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);

				//获取带全局多语言的属性描述
				String fieldCaption = EntityParseHelper.buildPropFullCaption(srcbillMainType, fieldId);
				//名称里面不允许存点号
				String[] sourceItems = fieldId.split("\\.");
				// A path of three or more dot-separated parts is rejected; for example "a.b.c"
				// splits into three items and only shows the tip.
				if (sourceItems.length > 2) {
					this.getView().showTipNotification(
							ResManager.loadKDString("选择的属性层级不能超过3级。", "ChangeModelPlugin_3", "scmc-plat-formplugin", new Object[0]));
					return;
				}

				// For a two-part path whose first property lives in an entry, the entry name is
				// prepended; for example customer.name under entry billentry becomes
				// billentry.customer.name, while a header parent (named like the source bill)
				// leaves the path as it is.
				if (sourceItems.length > 1) {
					//多级属性，非单据头时加上所属实体
					IDataEntityProperty findProperty = srcbillMainType.findProperty(sourceItems[0]);
					String parentName = findProperty.getParent().getName();
					if(!srcBillId.equals(parentName)){
						fieldId = parentName.concat(".").concat(sourceItems[0]).concat(".").concat(sourceItems[1]);
					}

				} else {
					// A single key that the source bill cannot resolve ends the branch without
					// writing anything; a resolved entry field such as qty under billentry becomes
					// billentry.qty.
					IDataEntityProperty findProperty = srcbillMainType.findProperty(fieldId);
					if(findProperty == null){
						break;
					}
					//判断是否是单据头
					String parentName = findProperty.getParent().getName();
					if(!srcBillId.equals(parentName)){
						fieldId = parentName.concat(".").concat(fieldId);
					}
				}
				getModel().setValue("sourcefield", fieldId, row);//源字段
				getModel().setValue("sourcefieldname", fieldCaption, row);
				break;
			}

			case CALLBACK_ADDPLUGIN: {//添加插件

				// The register form returns a map; it is stored as a new plugin row with type 0.
				if (returnData instanceof Map<?, ?>) {
					receiveNewPlug((Map<String, Object>) returnData);
				}

				break;
			}

			case CALLBACK_MODIFYPLUGIN: {//修改插件
				if (returnData instanceof Map<?, ?>) {
					receiveModifyPlug((Map<String, Object>) returnData);
				}
				break;
			}
			case CALLBACK_NEWVALID:{
				// A new rule is always enabled. Its default-language description and its JSON,
				// written by DcJsonSerializer with a ListDcxmlBinder, fill a new row;
				// afterBindData later reads Enabled and Description back from that JSON.
				if (returnData instanceof ConditionValidation){
					ConditionValidation validnew = (ConditionValidation) returnData;
					validnew.setEnabled(true);
					int rowKey = this.getModel().createNewEntryRow("validentity");
					if (rowKey >= 0) {
						this.getModel().setValue("desc", validnew.getDescription().getItem(CultureInfoUtils.getDefaultLCId()), rowKey);
						this.getModel().setValue("validconditionjson_tag", new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()))
								.serializeToString(validnew, null), rowKey);
					}
				}
				break;
			}
			case CALLBACK_EDITVALID:{
				// An edited rule keeps the enable flag from the target row's isenable checkbox;
				// the target is the row focused at close time, and with no focused row nothing is
				// written.
				if (returnData instanceof ConditionValidation){
					ConditionValidation validedit = (ConditionValidation) returnData;
					AbstractGrid grid = (AbstractGrid) this.getView().getControl("validentity");
					int selrowkey = grid.getEntryState().getFocusRow();
					if (selrowkey >= 0) {
						validedit.setEnabled((Boolean) getModel().getValue("isenable", selrowkey));
						this.getModel().setValue("desc", validedit.getDescription().getItem(CultureInfoUtils.getDefaultLCId()), selrowkey);
						this.getModel().setValue("validconditionjson_tag", new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()))
								.serializeToString(validedit, null), selrowkey);
					}
				}
				break;
			}

			default:
				break;
		}

	}



	//打开选择源字段选择界面
	private void openSrcFieldList() {
		// 获取选择的是哪个分录
		int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
		String convertType = (String) this.getModel().getValue("converttype", row);
		Object srcBill = this.getModel().getValue("srcbill");
		// 取变更单
		Object xBill = this.getModel().getValue("xbill");
		// 取变更字段
		String targetFieldValue = (String) this.getModel().getValue("targetfield",row);
		// The picker needs the source bill, the change bill and the current row's target field
		// key; if any is missing only a tip is shown.
		if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(xBill) || CommonUtils.isNull(targetFieldValue)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择源单、变更单和变更单字段。", "ChangeModelPlugin_4", "scmc-plat-formplugin", new Object[0]));
			return;
		}
		String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();

		String xBillId = (String) ((DynamicObject) xBill).getPkValue();

		MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
		MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);


		// The change bill's target property decides which source properties the tree offers.
		IDataEntityProperty targetProperty = xBillMainType.findProperty(targetFieldValue);
		//获取源单属性
		TreeNode srcBillNode = new TreeNode();

		// For a BigIntProp target, the tree offers both BigIntProp and LongProp properties, so
		// long-valued source fields can map onto it; every other target offers properties that
		// match the target property itself. Both options include parent entities, child entities
		// and the PK field.
		if(targetProperty instanceof BigIntProp){
			PropTreeBuildOption optionid = new PropTreeBuildOption(null, BigIntProp.class);
			optionid.setIncludeParentEntity(true);
			optionid.setIncludeChildEntity(true);
			optionid.setIncludePKField(true);

			optionid.addMatchedClassTypes(LongProp.class);
			srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcbillMainType, optionid);
		}else{
			PropTreeBuildOption option = new PropTreeBuildOption(null, targetProperty);
			option.setIncludeParentEntity(true);
			option.setIncludeChildEntity(true);
			option.setIncludePKField(true);
			srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcbillMainType, option);
		}

		showSrcFieldForm(srcBillNode);

	}

	// 显示选择源字段界面
	private void showSrcFieldForm(TreeNode srcBillNode) {
		FormShowParameter showParameter = new FormShowParameter();
		// 源字段从源单属性中获取
		showParameter.setFormId(FORMID_SELECTFIELD);
		// The tree travels to the select-field form as JSON under the treenodes parameter; the
		// chosen path returns as a string through CALLBACK_SOURCEFIELD.
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SOURCEFIELD));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);

	}

	/**
	 * 功能描述：自动匹配字段，根据选定的源单、变更单进行匹配映射字段，
	 * 并补充变更单中尚未映射的字段。
	 */
	public void autoMatchFields() {
		Object srcBill = this.getModel().getValue("srcbill");
		Object xBill = this.getModel().getValue("xbill");
		if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(xBill)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择源单和变更单。", "ChangeModelPlugin_5", "scmc-plat-formplugin", new Object[0]));
			return;
		}
		String srcBillId = (String) ((DynamicObject) srcBill).getPkValue(); //获取源单FID

		String xBillId = (String) ((DynamicObject) xBill).getPkValue();

		MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
		MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);

		// First pass over the existing rows: stale targets are collected and valid rows are
		// refreshed; buildDiffMappingEntity then deletes the stale rows and adds rows for unmapped
		// fields.
		int rowCount = getModel().getEntryRowCount("mappingentity");
		String targetFieldKey;//变更单字段Key
		DynamicProperty targetField;//变更单字段

		Map<String, Integer> delFieldMap = new HashMap<>();//变更单中已不存在的字段

		Set<String> stayFieldSet = new HashSet<>();//变更单变更字段存在Set
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			targetFieldKey = (String) this.getModel().getValue("targetfield", rowIndex);//获取key
			//获取改变单属性
			targetField = (DynamicProperty) xBillMainType.findProperty(targetFieldKey);
			// A target key that the change bill no longer has is recorded with its row index for
			// deletion; when one key appears twice, the map keeps only the later index.
			if (targetField == null) {//变更单属性不存在
				delFieldMap.put(targetFieldKey, rowIndex);
				continue;
			}else{//变更单属性存在
				stayFieldSet.add(targetFieldKey);
			}
			// Valid rows get their target caption rebuilt from current metadata.
			String targetFieldName = EntityParseHelper.buildPropFullCaption(targetField);
			this.getModel().setValue("targetfieldname", targetFieldName, rowIndex);
			// 先赋值源单名称
			String sourceOldFieldKey = (String) this.getModel().getValue("sourcefield", rowIndex);

			// A row with a source path keeps it and only refreshes its caption when the source
			// bill still resolves it. An empty source is filled with the source property of the
			// same key, for example target qty with an empty source becomes source qty when the
			// source bill has qty.
			if (!CommonUtils.isNull(sourceOldFieldKey)) {
				DynamicProperty sourceOldField = (DynamicProperty) srcbillMainType.findProperty(sourceOldFieldKey);
				if (sourceOldField != null) {
					String sourceOldFieldNewName = EntityParseHelper.buildPropFullCaption(sourceOldField);
					this.getModel().setValue("sourcefieldname", sourceOldFieldNewName, rowIndex);
				}

			} else {
				DynamicProperty sourceNewField = (DynamicProperty) srcbillMainType.findProperty(targetFieldKey);
				if (sourceNewField != null) {
					String sourceNewFieldName = EntityParseHelper.buildPropFullCaption(sourceNewField);
					this.getModel().setValue("sourcefield", sourceNewField.getName(), rowIndex);
					this.getModel().setValue("sourcefieldname", sourceNewFieldName, rowIndex);
				}

			}
		}

		buildDiffMappingEntity(xBillId, srcBillId, stayFieldSet, delFieldMap);// 构建差异表体
	}

	// 将不存在的字段重新设定
	private void buildDiffMappingEntity(String xBillId, String srcBillId, Set<String> stayFieldSet, Map<String, Integer> delFieldsMap) {

		if (delFieldsMap != null && delFieldsMap.size() > 0) {
			// All stale rows go in one deleteEntryRows call, so the indexes collected before any
			// deletion still point at the right rows.
			int[] delrow = ArrayUtils.toPrimitive(delFieldsMap.values().toArray(new Integer[0]));
			getModel().deleteEntryRows("mappingentity", delrow);
			delFieldsMap.clear();

		}

		MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);
		MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);

		// Header fields that are neither system fields nor already mapped get new rows, and each
		// is paired with the source property of the same key when there is one; otherwise its
		// source stays empty.
		Map<String, IDataEntityProperty> fields = xBillEntity.getFields();

		for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {

			String fieldKey = field.getKey();
			if ("billtype".equalsIgnoreCase(fieldKey)||"billstatus".equalsIgnoreCase(fieldKey)||"creator".equalsIgnoreCase(fieldKey)||"createtime".equalsIgnoreCase(fieldKey)||"modifier".equalsIgnoreCase(fieldKey)||"modifytime".equalsIgnoreCase(fieldKey)||"auditor".equalsIgnoreCase(fieldKey)||"auditdate".equalsIgnoreCase(fieldKey)||stayFieldSet.contains(fieldKey)) {
				continue;
			}

			int newRowIndex = this.getModel().createNewEntryRow("mappingentity");

			DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
			String targetFieldName = EntityParseHelper.buildPropFullCaption(findProperty);
			getModel().setValue("targetfield", fieldKey, newRowIndex);
			getModel().setValue("targetfieldname", targetFieldName, newRowIndex);
			this.getModel().setValue("clearsourcefield", "clear", newRowIndex);
			DynamicProperty sourceField = (DynamicProperty) srcbillMainType.findProperty(fieldKey);
			if (sourceField == null) {
				continue;
			}
			String sourceFieldName = EntityParseHelper.buildPropFullCaption(sourceField);
			getModel().setValue("sourcefield", sourceField.getName(), newRowIndex);
			getModel().setValue("sourcefieldname", sourceFieldName, newRowIndex);

		}

		Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
		for (EntityType entityType : entityTypes.values()) {
			//表体明细分录
			if (entityType instanceof EntryType && !entityType.getName().endsWith("_lk")) {
				Map<String, IDataEntityProperty> entryFields = entityType.getFields();
				for (Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {
					String entryFieldKey = entryField.getKey();//获取字段Key
					if(stayFieldSet.contains(entryFieldKey)){
						continue;
					}
					int newentryRowIndex = this.getModel().createNewEntryRow("mappingentity");
					this.getModel().setValue("targetfield", entryFieldKey, newentryRowIndex);
					DynamicProperty findEntryProperty = (DynamicProperty) xBillEntity.findProperty(entryFieldKey);
					String targetEntryFieldName = EntityParseHelper.buildPropFullCaption(findEntryProperty);
					getModel().setValue("targetfieldname", targetEntryFieldName, newentryRowIndex);
					this.getModel().setValue("clearsourcefield", "clear", newentryRowIndex);
					DynamicProperty sourceEntryField = (DynamicProperty) srcbillMainType.findProperty(entryFieldKey);
					if (sourceEntryField == null) {
						continue;
					}
					String sourceEntryFieldName = EntityParseHelper.buildPropFullCaption(sourceEntryField);
					getModel().setValue("sourcefield", sourceEntryField.getName(), newentryRowIndex);
					getModel().setValue("sourcefieldname", sourceEntryFieldName, newentryRowIndex);
				}

			}
		}

	}

	/**
	 * 功能描述：获取单据不允许修改的受限字段列表
	 */
	public List<String> getRestrictedAttributeMap(String billtype) {
		//受限属性对照
		Map<String, Object> filedmap = RestrictedAttributeMap.RESTRICTED_ATTRIBUTE_MAP;
		//获取单据不能修改的字段
		String[] ra = String.valueOf(filedmap.getOrDefault(billtype, "")).split(",");
		// A bill number missing from RESTRICTED_ATTRIBUTE_MAP has no restricted keys. The value is a
		// comma-separated key list, e.g. "a,b" gives [a, b]. Arrays.asList returns a fixed-size list,
		// and callers here only call contains on it.
		List<String> list = Arrays.asList(ra);

		return list;

	}

	/**
	 * The register form opens empty, and its result arrives through CALLBACK_ADDPLUGIN in
	 * receiveNewPlug.
	 */
	private void showAddPlugForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_REGISETERPLUGIN);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADDPLUGIN));
		getView().showForm(showParameter);

	}

	/**
	 * Script plugins are not added; the user only sees a notification.
	 */
	private void showAddJSPlugForm() {

		this.getView().showTipNotification(
				ResManager.loadKDString("暂时没有支持脚本插件，请留步...", "ChangeModelPlugin_7", "scmc-plat-formplugin", new Object[0]));

	}

	private void showModifyPlugForm() {

		IDataModel model = this.getView().getModel();

		// The plugin to edit is the current pluginentity row; a row with blank JSON opens nothing.
		int row = model.getEntryCurrentRowIndex("pluginentity");

		String pluginJson = (String) model.getValue("pluginjson", row);

		if (StringUtils.isBlank(pluginJson)) {
			return;
		}

		CRPlugin crPlugin = SerializationUtils.fromJsonString(pluginJson, CRPlugin.class);

		// The row's pluginenable checkbox overrides the Enabled value stored in the JSON, so the
		// editor shows what the grid shows.
		boolean enabled = (Boolean) model.getValue("pluginenable", row);

		crPlugin.setEnabled(enabled);

		// Only type 0 plugins open the register form; the row index and the parameter map are
		// passed as custom parameters, and any other type does nothing.
		if (crPlugin.getType() == 0) {

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(FORMID_REGISETERPLUGIN);

			Map<String, Object> crPluginMap = convertToParams(crPlugin);
			parameter.setCustomParam(CUSTPARAM_ROWKEY, row);
			parameter.setCustomParam(CUSTPARAM_PLUGIN, crPluginMap);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MODIFYPLUGIN));
			this.getView().showForm(parameter);

		}

	}

	/**
	 * Builds the map that convertToPlugin reverses; the type is not carried, because
	 * convertToPlugin always sets it to 0.
	 */
	private Map<String, Object> convertToParams(CRPlugin crPlugin) {

		Map<String, Object> plugParams = new HashMap<String, Object>();

		plugParams.put(PLUGINPARAM_CLASSNAME, crPlugin.getClassName());
		plugParams.put(PLUGINPARAM_ENABLED, crPlugin.isEnabled());
		plugParams.put(PLUGINPARAM_DESCRIPTION, crPlugin.getDescription());
		return plugParams;

	}

	/**
	 * The new plugin is appended as a row holding the enable flag, class name, full JSON and the
	 * type as a string, which is "0" for every plugin built here.
	 */
	private void receiveNewPlug(Map<String, Object> plugParams) {

		CRPlugin crPlugin = convertToPlugin(plugParams);

		String pluginJson = SerializationUtils.toJsonString(crPlugin);

		IDataModel model = this.getView().getModel();

		int row = model.createNewEntryRow("pluginentity");
		model.setValue("pluginenable", crPlugin.isEnabled(), row);
		model.setValue("classname", crPlugin.getClassName(), row);
		model.setValue("pluginjson", pluginJson, row);
		model.setValue("plugintype", String.valueOf(crPlugin.getType()), row);

	}

	private CRPlugin convertToPlugin(Map<String, Object> plugParams) {

		// Builds a plugin from the dialog map under the PLUGINPARAM_ keys, with the type fixed to
		// 0.
		CRPlugin crPlugin = new CRPlugin();

		crPlugin.setClassName((String) plugParams.get(PLUGINPARAM_CLASSNAME));
		crPlugin.setEnabled((Boolean) plugParams.get(PLUGINPARAM_ENABLED));
		crPlugin.setType(0);
		crPlugin.setDescription((String) plugParams.get(PLUGINPARAM_DESCRIPTION));

		return crPlugin;

	}

	private void receiveModifyPlug(Map<String, Object> plugParams) {

		// The edited plugin replaces the enable flag, class name and JSON of the pluginentity row
		// that is current when the dialog closes; plugintype is left unchanged.
		if (plugParams != null) {

			CRPlugin crPlugin = convertToPlugin(plugParams);

			String pluginJson = SerializationUtils.toJsonString(crPlugin);

			IDataModel model = this.getView().getModel();

			int row = model.getEntryCurrentRowIndex("pluginentity");
			model.setValue("pluginenable", crPlugin.isEnabled(), row);
			model.setValue("classname", crPlugin.getClassName(), row);
			model.setValue("pluginjson", pluginJson, row);

		}

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String fieldKey = e.getFieldName();
		int row =  e.getRowIndex();

		switch (fieldKey) {
			// The clearsourcefield link empties the row's source path and caption but leaves its
			// target field.
			case "clearsourcefield":
				getModel().setValue("sourcefield", "", row);
				getModel().setValue("sourcefieldname", "", row);
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		// On save, the grid's live condition is serialized into areaconditionjson_tag before the
		// operation goes on, so the saved record carries it; initAreaConditionToFilterGrid reads
		// it back on the next bind.
		if ("save".equals(key)) {
			//设置过滤条件
			FilterGrid filterGrid = (FilterGrid) this.getView().getControl("areafilter");
			//获取过滤条件
			FilterCondition areaCondition = filterGrid.getFilterGridState().getFilterCondition();
			String areaConditionJsonStr = SerializationUtils.toJsonString(areaCondition);
			this.getModel().setValue("areaconditionjson_tag", areaConditionJsonStr);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Columns are set before binding, so afterBindData can restore a condition onto a grid
		// that already knows the source bill's fields.
		super.beforeBindData(e);
		//设置过滤条件
		setFilterGrid();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The stored area condition is loaded into the filter grid first; MetaContext is then
		// rebuilt from the saved xbill, since it lives in the form show parameter rather than in
		// the data.
		initAreaConditionToFilterGrid();
		//构建xBill字段属性
		if(this.getModel().getValue("xbill") != null){
			buildMetaContext((DynamicObject) this.getModel().getValue("xbill"));

		}

		// Each validation row with non-blank JSON gets isenable and desc refreshed from the JSON's
		// Enabled and Description values.
		int validrowcount = getModel().getEntryEntity("validentity").getRowCount();
		if (validrowcount>0){
			IDataModel model = getModel();
			for (int i=0;i<validrowcount;i++){
				String validjson = model.getValue("validconditionjson_tag",i).toString();
				if (!StringUtils.isBlank(validjson)){
					Map<String ,Object> rule =(Map<String, Object>) SerializationUtils.fromJsonString(validjson,Map.class);
					model.setValue("isenable",(Boolean) rule.get("Enabled"),i);
					model.setValue("desc",rule.get("Description").toString(),i);
				}
			}
			// These refresh writes are then unmarked, so opening a saved record does not show it
			// as modified.
			getModel().setDataChanged(false);
		}

		//受限字段不能修改
		if(this.getModel().getValue("srcbill") != null){
			Object srcBill = this.getModel().getValue("srcbill");
			String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
			List<String> entitymap = getRestrictedAttributeMap(srcBillId);
			DynamicObjectCollection doc = getModel().getEntryEntity("mappingentity");
			// i follows the collection's iteration order and is used as the view row index for
			// setEnable.
			int i=0;
			for(DynamicObject obj : doc){
				String targetfield = (String)obj.get("targetfield");
				// As in createMappingEntity, the lock is decided by the target field key.
				if(entitymap.contains(targetfield)){
					this.getView().setEnable(false,i,new String[]{"canenable"});
					this.getView().setEnable(false,i,new String[]{"canwriteback"});
				}
				i++;
			}
		}

	}

	/**
	 * 设置源单属性到过滤Grid 修改源单所有字段(待优化)
	 */
	public void setFilterGrid() {
		// Applies the same column setup as the srcbill branch of propertyChanged, but reads the
		// source bill from the loaded model.
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl("areafilter");
		Object srcbillObj = this.getModel().getValue("srcbill");
		if (srcbillObj == null) {
			filterGrid.setEntityNumber(null);
			filterGrid.setFilterColumns(Collections.emptyList());
			return;
		}
		DynamicObject sourceBill = (DynamicObject) srcbillObj;
		String srcbill = (String) sourceBill.getPkValue();
		// The pk value is set as the entity number first and replaced by the resolved entity name
		// when that name is not blank.
		filterGrid.setEntityNumber(srcbill);
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
		String entityNumber = dataEntityType.getName();
		if(StringUtils.isNotBlank(entityNumber)){
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil helper = new EntityTypeUtil();
			List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
			filterGrid.setFilterColumns(cols);
			filterGrid.setEntityNumber(entityNumber);
			this.getView().updateView("areafilter");
		}

	}

	/**
	 * 根据模型上的值，初始化filtergrid的值
	 */
	private void initAreaConditionToFilterGrid() {
		// A blank stored condition gives an empty grid condition; otherwise the JSON written by
		// beforeDoOperation is deserialized.
		String areaCondition = (String) this.getModel().getValue("areaconditionjson_tag");
		FilterCondition condition = null;
		if (StringUtils.isBlank(areaCondition)) {
			condition = new FilterCondition();
		} else {
			condition = SerializationUtils.fromJsonString(areaCondition, FilterCondition.class);
		}
		FilterGrid areaFilter = (FilterGrid) this.getControl("areafilter");
		areaFilter.SetValue(condition);
	}

	/**
	 * 开启变更单属性控制
	 * @param entityBill
	 */
	private void buildMetaContext(Object entityBill) {
		// Anything other than a DynamicObject is ignored; the context goes into this form's own
		// show parameters under MetaContext, where the validation editor's callers also place it.
		if (entityBill instanceof DynamicObject) {
			List<List<Map<String, Object>>> formContext = new ArrayList<>();
			formContext.add(buildDesignContext((DynamicObject) entityBill));
			this.getView().getFormShowParameter().getCustomParams().put("MetaContext", formContext);
		}

	}

	/**
	 * 获取变更单的字段属性Json
	 * @param entityBill
	 * @return
	 */
	private List<Map<String, Object>> buildDesignContext(DynamicObject entityBill) {
		List<Map<String, Object>> metaItems = new ArrayList<>(10);
		//根据 number 获取实体 ID
		String entityBillId = MetadataDao.getIdByNumber(entityBill.getPkValue().toString(), MetaCategory.Entity);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityBillId, MetaCategory.Entity);


		//遍历
		for (EntityItem<?> item : entityMetadata.getItems()) {
			Map<String, Object> entityItem = new HashMap<>(16);
			entityItem.put("_Type_", item.getClass().getSimpleName());
			entityItem.put("Id", item.getId());
			entityItem.put("ParentId", item.getParentId());
			entityItem.put("Key", item.getKey());
			//获取名称
			entityItem.put("Name", item.getName().toString());
			metaItems.add(entityItem);
		}
		return metaItems;

	}



}
