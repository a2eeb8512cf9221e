/*
 * Builds insert scripts that copy the stored rows of picked records of a chosen entity, shown both
 * as a SQL script and as a Java method that replays it. Choosing the target object fills the
 * datainfo grid with one row per stored column of each of the entity's tables, including split
 * tables, multilingual _L tables and the link tracker table. Clicking the id field opens a
 * multi-select list whose close callback stores the picked keys and names as JSON arrays. On
 * execute, the selected grid rows are grouped by table, getWhereInfo derives a key filter for each
 * table it can, and generateSql builds one script per table plus a tracker script on the sys
 * route. A target object must be chosen first, since getTargetObjName throws otherwise and both
 * the list and the export call it.
 */
package kd.scmc.plat.formplugin.devtool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;

import org.apache.commons.lang.StringUtils;

public class SQLExportPlugin extends AbstractFormPlugin {
	/**
	 * Basedata field holding the chosen entity; its number is used as the entity name everywhere
	 * below.
	 */
	private static final String TARGET_OBJ = "targetobj";
	/**
	 * Text field holding a JSON array of the picked primary keys; clicking it also opens the
	 * record list.
	 */
	private static final String TARGET_OBJ_IDS = "targetobjid";
	/**
	 * Text field holding a JSON array of the picked records' names, written into the script
	 * headers.
	 */
	private static final String TARGET_OBJ_NAME = "targetobjname";
	private static final String BUTTON_EXECUTE = "execute";
	private static final String CODE_EDIT_SQL = "sqlcodeeditap";
	private static final String CODE_EDIT_JAVA = "javacodeeditap";

	/**
	 * Action id that routes the list form's close event back to selectF7CloseCallBack.
	 */
	private static final String SELECT_F7_CB = "selectF7CB";
	/**
	 * Entry grid with one row per column of a table, filled by loadTargetObjInfo and read back by
	 * export.
	 */
	private static final String E_DATA_INFO = "datainfo";
	private static final String TABLE_NAME = "tablename";
	private static final String TABLE_COLUMN = "tablecolumn";
	private static final String FIELD_KEY = "fieldkey";
	private static final String FIELD_NAME = "fieldname";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The id field is registered for clicks so it acts as a button opening the record list.
		addClickListeners(new String[] { BUTTON_EXECUTE, TARGET_OBJ_IDS });
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case TARGET_OBJ:// 目标对象
			targetObjChange(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 目标对象发生变化
	 * 
	 * @param e
	 */
	private void targetObjChange(PropertyChangedArgs e) {
		// 清空目标对象
		this.getModel().setValue(TARGET_OBJ_IDS, "");
		this.getModel().setValue(TARGET_OBJ_NAME, "");
		// 清空表信息
		this.getModel().deleteEntryData(E_DATA_INFO);
		// Only the first change-set entry is read, as this is a header field; clearing ran first
		// so an emptied selection leaves an empty grid.
		DynamicObject newBillEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
		if (newBillEntity == null) {
			return;
		}
		// The basedata number is the entity key, so it is looked up as metadata to list the
		// tables.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(newBillEntity.getString("number"));

		loadTargetObjInfo(entityType);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case TARGET_OBJ_IDS:
			clickTargetObjIds();
			break;
		case BUTTON_EXECUTE:
			export();
			break;
		default:
			break;
		}
	}

	/**
	 * targetobjectid 点击，打开 F7
	 */
	private void clickTargetObjIds() {

		// Earlier picks are parsed back from the JSON array so the list reopens with them already
		// selected.
		String selectList = (String) this.getModel().getValue(TARGET_OBJ_IDS);
		Object[] pkIds = null;
		if (StringUtils.isNotEmpty(selectList)) {
			List<?> list = SerializationUtils.fromJsonStringToList(selectList, Object.class);
			pkIds = list.toArray();
		}

		// getTargetObjName throws when no target object is chosen, so the list can't open before
		// that.
		ListShowParameter basedataF7Param = ShowFormHelper.createShowListForm(getTargetObjName(), false);
		basedataF7Param.setCloseCallBack(new CloseCallBack(this, SELECT_F7_CB));
		basedataF7Param.setMultiSelect(true);
		if (pkIds != null) {
			basedataF7Param.setSelectedRows(pkIds);
		}
		this.getView().showForm(basedataF7Param);
	}

	/**
	 * 导出，生成 SQL
	 */
	private void export() {
		// Both editors are reset first so a refused run shows no stale output; this already needs
		// a target object, as the script header reads its route key.
		showCodeText("", "");

		EntryGrid grid = getView().getControl(E_DATA_INFO);
		// Only the grid rows the user selected define what is exported; each gives one table and
		// one column.
		int[] rowIndexs = grid.getSelectRows();
		Map<String, Set<String>> selectTableAndColumns;

		if (rowIndexs == null || rowIndexs.length == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择需要的字段。", "plsSelectNeedField", "scmc-plat-formplugin"));
			return;
		} else {
			selectTableAndColumns = getSelectTableAndColumns(rowIndexs);// 处理选择的列数据
		}

		// All entity tables are read from the entity's own route; only the tracker script uses
		// sys.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetObjName());
		String dbRouteKey = entityType.getDBRouteKey();

		Map<String, String> whereInfo = getWhereInfo(entityType, getTargetObjIds());// 处理子表单据头关联字段。

		StringBuilder sqls = new StringBuilder();
		for (Map.Entry<String, Set<String>> tableAndColumn : selectTableAndColumns.entrySet()) {
			String tableName = tableAndColumn.getKey();
			Set<String> columns = tableAndColumn.getValue();
			// Tables with no derived filter are skipped, e.g. an entry table when the picked bills
			// have no entry rows.
			String whereFiled = whereInfo.get(tableName);
			if (StringUtils.isEmpty(whereFiled)) {
				continue;
			}
			String sql = generateSql(dbRouteKey, tableName, String.join(",", columns), whereFiled);
			sqls.append(sql);
		}
		// botp关联关系
		String botpTracker = generateSql("sys", "T_BOTP_BILLTRACKER",
				"fid,fstableid,fsbillid,fttableid,ftbillid,fcreatetime",
				"ftbillid in (" + collectionToStr(getTargetObjIds(), null) + ")");

		// The tracker script is built on every run, whatever rows were selected, and both texts go
		// to the editors together.
		showCodeText(sqls.toString(), botpTracker);
		this.getView()
				.showSuccessNotification(ResManager.loadKDString("生成成功。", "codeGenerateSuccess", "scmc-plat-formplugin"));
	}

	/**
	 * 获取所有子表的关联字段。<br/>
	 * key 表名（大写）<br/>
	 * value 关联条件
	 * 
	 * @param entityType
	 * @param targetObjIds
	 * @return
	 */
	private Map<String, String> getWhereInfo(MainEntityType entityType, List<Object> targetObjIds) {
		// Keys are upper-cased table names as the grid stores them: base table, each split table
		// TABLE_group, the TABLE_L table and the tracker table; values are SQL conditions.
		Map<String, String> tablePkField = new HashMap<>(16);

		Map<String, EntityType> entities = entityType.getAllEntities();
		// Entities without a table alias or key column are skipped, as there is nothing to filter
		// on.
		for (EntityType entryEntityType : entities.values()) {
			if (StringUtils.isEmpty(entryEntityType.getAlias())) {
				continue;
			}

			ISimpleProperty primaryKey = entryEntityType.getPrimaryKey();
			if (StringUtils.isEmpty(primaryKey.getAlias())) {
				continue;
			}

			List<Object> ids = null;
			// Link entries get one key for their base table only, with no split or _L keys; their
			// rows match on FID, or on FENTRYID when the parent is itself an entry.
			if (entryEntityType instanceof LinkEntryType) {// 分录类型的字段
				IDataEntityType parent = entryEntityType.getParent();

				String whereInfo = "FID in (" + collectionToStr(targetObjIds, null) + ")";
				if (parent instanceof EntryType) {// 分录的分录
					// The parent entry's row ids are read for the picked bills, e.g. two bills
					// with three entry rows give three ids in the FENTRYID list.
					List<Object> entryIds = getObjIds(entityType, targetObjIds, (EntryType) parent,
							parent.getPrimaryKey());
					// As for an entry below, no parent rows means no condition and no SQL.
					if (entryIds.isEmpty()) {
						continue;
					}
					whereInfo = "FENTRYID in (" + collectionToStr(entryIds, null) + ")";
				} else {
					whereInfo = "FID in (" + collectionToStr(targetObjIds, null) + ")";
				}
				tablePkField.put(entryEntityType.getAlias().toUpperCase(), whereInfo);
				continue;
			}

			// For an entry this queries its row ids; for the main entity it is the picked ids as
			// they are.
			ids = getObjIds(entityType, targetObjIds, entryEntityType, primaryKey);
			if (ids == null || ids.isEmpty()) {
				continue;
			}

			// The key's type is passed so String keys are quoted even if held as numbers; e.g. key
			// FID with Long ids 100 and 101 gives FID in (100,101).
			String whereInfo = primaryKey.getAlias() + " in (" + collectionToStr(ids, primaryKey.getPropertyType()) + ")";
			String tableName = entryEntityType.getAlias().toUpperCase();
			if (StringUtils.isEmpty(tableName)) {
				continue;
			}

			// whereinfo
			DataEntityPropertyCollection properties = entryEntityType.getProperties();
			Iterator<IDataEntityProperty> propIt = properties.iterator();
			while (propIt.hasNext()) {
				// Every split group maps to the same condition because loadTargetObjInfo gives
				// split tables the same key column; repeated puts for one table store equal text.
				DynamicProperty prop = (DynamicProperty) propIt.next();
				String tableGroup = prop.getTableGroup();
				String grouptableName = tableName;
				if (StringUtils.isNotEmpty(tableGroup)) {
					grouptableName = grouptableName + "_" + tableGroup;
				}
				tablePkField.put(grouptableName, whereInfo);
			}

			// The multilingual table carries the entity key column too, so it reuses the
			// condition.
			tablePkField.put(tableName + "_L", whereInfo);

		}
		// The tracker table is matched on the target bill id, so only links whose target is a
		// picked record are exported.
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityType.getName());
		if (linkSet != null && StringUtils.isNotEmpty(linkSet.getTrackerTable())) {
			tablePkField.put(linkSet.getTrackerTable().toUpperCase(),
					"FTBillId in (" + collectionToStr(targetObjIds, null) + ")");
		}

		return tablePkField;
	}

	/**
	 * 获取对象主键
	 * 
	 * @param entityType
	 * @param targetObjIds
	 * @param entryEntityType
	 * @param primaryKey
	 * @return
	 */
	private List<Object> getObjIds(IDataEntityType entityType, List<Object> targetObjIds, EntityType entryEntityType,
			ISimpleProperty primaryKey) {
		List<Object> ids;
		if (entryEntityType instanceof EntryType) {
			// The query field is entry.key, e.g. billentry.id, giving one row per entry row of the
			// picked bills; the filter is on the main entity's key.
			String entryIdKey = entryEntityType.getName() + "." + primaryKey.getName();
			DynamicObjectCollection queryids = QueryServiceHelper.query(entityType.getName(), entryIdKey,
					new QFilter(entityType.getPrimaryKey().getName(), "in", targetObjIds).toArray());
			ids = new ArrayList<>(queryids.size());
			for (DynamicObject idObj : queryids) {
				ids.add(idObj.get(entryIdKey));
			}
		} else {
			ids = targetObjIds;
		}
		return ids;
	}

	/**
	 * 生成 SQL。<br/>
	 * 
	 * @param dbRouteKey
	 * @param tableName
	 * @param selectField
	 * @param whereField
	 * @return
	 */
	private String generateSql(String dbRouteKey, String tableName, String selectField, String whereField) {
		// Builds insert statements for the rows matched by whereField on the given route; any
		// failure is rethrown as a business exception carrying the cause message.
		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		Map<String, Object> map;
		try {
			map = builder.genInsertSQLScript(DBRoute.of(dbRouteKey), tableName, selectField, whereField, "", "");
		} catch (Exception ex) {
			throw new KDBizException(ex, BosErrorCode.bOS,
					new Object[] { String.format("KSQLExpPlugin error:%s.", ex.getMessage()) });
		}

		// 0E-10 is how BigDecimal.toString prints a zero of scale ten, so such text becomes plain
		// 0 everywhere in the script.
		String sql = (String) map.get("sql");
		return sql.replaceAll("0E-10", "0");

	}

	private void showCodeText(String sql, String botpTrackerSql) {
		// The SQL editor gets the raw script with headers, the Java editor a method that runs it.
		showCodeEdit(getView(), transSQLToScript(sql, botpTrackerSql), CODE_EDIT_SQL);
		showCodeEdit(getView(), transSQLToJava(sql, botpTrackerSql), CODE_EDIT_JAVA);
	}

	private String transSQLToScript(String sql, String botpTrackerSql) {
		StringBuilder sqlScript = new StringBuilder();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetObjName());

		// Each block starts with a SQL comment naming the route to run it on and the picked names.
		sqlScript.append("-- ");
		String dbKey = String.format(ResManager.loadKDString("在%s库执行以下数据", "SQLExportPlugin_2",
				"scmc-plat-formplugin"), entityType.getDBRouteKey());
		sqlScript.append(dbKey).append(this.getModel().getValue(TARGET_OBJ_NAME))
				.append(System.lineSeparator());
		sqlScript.append(sql);

		// The tracker part is its own block because it runs on sys; when clearing it is empty, so
		// only the first header appears.
		if (StringUtils.isNotEmpty(botpTrackerSql)) {
			sqlScript.append(System.lineSeparator());
			sqlScript.append("-- ");
			String sysDBKey = String.format(ResManager.loadKDString("在%s库执行以下数据", "SQLExportPlugin_2",
					"scmc-plat-formplugin"), "sys");
			sqlScript.append(sysDBKey).append(this.getModel().getValue(TARGET_OBJ_NAME))
					.append(System.lineSeparator());
			sqlScript.append(botpTrackerSql);
		}
		return sqlScript.toString();
	}

	/**
	 * 转成 Java 代码
	 * 
	 * @param sql
	 * @param botpTrackerSql
	 * @return
	 */
	private String transSQLToJava(String sql, String botpTrackerSql) {
		// Empty input, as sent when clearing, leaves the Java editor empty.
		if (StringUtils.isEmpty(sql)) {
			return sql;
		}

		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetObjName());
		StringBuilder javaCode = new StringBuilder();
		javaCode.append("/**").append(System.lineSeparator());
		javaCode.append(" * ");
		javaCode.append(ResManager.loadKDString("数据类型：", "SQLExportPlugin_3", "scmc-plat-formplugin"))
				.append(entityType.getDisplayName()).append(System.lineSeparator());
		javaCode.append(" * ");
		javaCode.append(ResManager.loadKDString("数据信息：", "SQLExportPlugin_4", "scmc-plat-formplugin"))
				.append(this.getModel().getValue(TARGET_OBJ_NAME)).append(System.lineSeparator());
		javaCode.append(" * ");
		javaCode.append(ResManager.loadKDString("作者：", "SQLExportPlugin_5", "scmc-plat-formplugin"))
				.append(RequestContext.get().getUserName()).append(System.lineSeparator());
		javaCode.append("**/").append(System.lineSeparator());

		javaCode.append("public static DynamicObject prepareData(){").append(System.lineSeparator());
		String transSQL = String.format("\tString sql = \"%s\";", sql.replace("\"", "\\\""));// 注意转义字符。
		// Each line break closes the literal and continues on a new +-joined line, e.g. A; and B;
		// on two lines become "A;" then + "B;".
		transSQL = transSQL.replaceAll(System.lineSeparator(), "\"" + System.lineSeparator() + "\t\t+ \"");
		javaCode.append(transSQL).append(System.lineSeparator());
		// The generated code runs the main script on the entity's route key, the same route the
		// export read from.
		javaCode.append(String.format("\tDB.execute(new DBRoute(\"%s\"), sql);", entityType.getDBRouteKey()))
				.append(System.lineSeparator());
		if (StringUtils.isNotEmpty(botpTrackerSql)) {
			javaCode.append(System.lineSeparator()).append("\t//")
					.append(ResManager.loadKDString("关联关系", "SQLExportPlugin_6", "scmc-plat-formplugin"))
					.append(System.lineSeparator());
			String appendSql = String.format("\tString botpTrackerSql = \"%s\";",
					botpTrackerSql.replace("\"", "\\\""));// 注意转义字符。
			appendSql = appendSql.replaceAll(System.lineSeparator(), "\"" + System.lineSeparator() + "\t\t+ \"");
			javaCode.append(appendSql).append(System.lineSeparator());
			javaCode.append("\tDB.execute(new DBRoute(\"sys\"), botpTrackerSql);").append(System.lineSeparator());
		}
		// The returned object is loaded from the first picked id only, printed with an L suffix as
		// a long literal; get(0) needs at least one picked id.
		javaCode.append(String.format("\tDynamicObject obj = BusinessDataServiceHelper.loadSingle(%sL, \"%s\");",
				getTargetObjIds().get(0), getTargetObjName())).append(System.lineSeparator());
		javaCode.append("\treturn obj;").append(System.lineSeparator());
		javaCode.append('}');
		return javaCode.toString();
	}

	private void showCodeEdit(IFormView view, String sql, String codeEditKey) {
		CodeEdit codeSQLshow = view.getControl(codeEditKey);
		// A missing editor control fails the whole display with a localized message.
		if (codeSQLshow == null) {
			throw new KDBizException(controlNotExist(codeEditKey));
		}
		String sqlContent = sql;
		// Text over 100,000 characters is cut to its first 100,000 after a localized notice, e.g.
		// a 150,000-character script loses its last 50,000.
		if (sql.length() > 100_000) {
			sqlContent = scriptTooLong() + System.lineSeparator() + sql.substring(0, 100_000);

		}
		codeSQLshow.setText(sqlContent);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
		case SELECT_F7_CB:
			// Only the list opened by clickTargetObjIds returns here, with its selected rows.
			selectF7CloseCallBack((ListSelectedRowCollection) returnData);
			break;
		default:
			break;
		}
	}

	private void selectF7CloseCallBack(ListSelectedRowCollection rows) {
		IDataModel model = getModel();

		// Closing the list without a choice gives null or no rows, so the earlier selection stays.
		if (rows == null || rows.isEmpty()) {
			return;
		}

		List<Object> pkValues = new ArrayList<>(rows.size());
		List<Object> nameValues = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			pkValues.add(row.getPrimaryKeyValue());
			String name = row.getName();
			// Records without a name fall back to their bill number, keeping names one-to-one with
			// keys.
			if (StringUtils.isEmpty(name)) {
				name = row.getBillNo();
			}
			nameValues.add(name);
		}

		// Both arrays keep the same order; getTargetObjIds and clickTargetObjIds read the keys
		// back.
		model.setValue(TARGET_OBJ_IDS, SerializationUtils.toJsonString(pkValues));
		model.setValue(TARGET_OBJ_NAME, SerializationUtils.toJsonString(nameValues));
	}

	/**
	 * 获取被选择的表和字段。
	 * 
	 * @param rowIndexs
	 * @return
	 */
	private Map<String, Set<String>> getSelectTableAndColumns(int[] rowIndexs) {
		// Insertion order keeps tables, and columns within each, in first-selected order while
		// sets drop duplicates; e.g. rows (T_A,FID), (T_A_L,FPKID), (T_A,FID) give T_A:[FID] and
		// T_A_L:[FPKID].
		Map<String, Set<String>> tablesName = new LinkedHashMap<>(16);
		for (int rowIndex : rowIndexs) {
			String tableColumn = (String) getModel().getValue(TABLE_COLUMN, rowIndex);
			String tableName = (String) getModel().getValue(TABLE_NAME, rowIndex);
			if (StringUtils.isEmpty(tableName)) {
				continue;
			}
			Set<String> columns = tablesName.get(tableName);
			if (columns == null) {
				columns = new LinkedHashSet<>(16);
				tablesName.put(tableName, columns);
			}
			columns.add(tableColumn);
		}
		return tablesName;
	}

	/**
	 * 获取所有表信息。
	 * 
	 * @param entityType
	 */
	private void loadTargetObjInfo(MainEntityType entityType) {
		// Each entity with a table alias adds its columns; a row lands in the base table or, when
		// the property has a split group, in TABLE_group.
		Map<String, EntityType> entities = entityType.getAllEntities();

		for (EntityType entryEntityType : entities.values()) {
			DataEntityPropertyCollection properties = entryEntityType.getProperties();

			if (entryEntityType.getAlias() == null) {
				continue;
			}

			String tableName = entryEntityType.getAlias().toUpperCase();
			Set<String> groups = new HashSet<>(16);
			Set<String> multiLangField = new HashSet<>(16);
			Iterator<IDataEntityProperty> propIt = properties.iterator();
			while (propIt.hasNext()) {
				DynamicProperty prop = (DynamicProperty) propIt.next();
				String tableColumn = prop.getAlias();
				if (StringUtils.isEmpty(tableColumn)) {
					continue;
				}
				// Properties without a column or marked as not stored have no data to export.
				if (prop.isDbIgnore()) {
					continue;
				}

				// Multilingual fields are also collected for the TABLE_L rows built after the
				// loop.
				if (prop instanceof MuliLangTextProp) {
					multiLangField.add(prop.getAlias());
				}

				String tableGroup = prop.getTableGroup();
				String grouptableName = tableName;
				if (StringUtils.isNotEmpty(tableGroup)) {
					grouptableName = grouptableName + "_" + tableGroup;
					groups.add(grouptableName);// 分表表名
				}

				fillDataInfo(prop, grouptableName);

			}

			// Each split table gets the entity's key column so its rows can be matched; groups is
			// a HashSet, so these rows follow no fixed order.
			for (String group : groups) {
				fillDataInfo(entryEntityType.getPrimaryKey(), group);
			}

			// Entry tables also get the parent's key column, in the base table and each split
			// table, linking rows back to the parent.
			if (entryEntityType instanceof EntryType) {
				ISimpleProperty mainPkId = entryEntityType.getParent().getPrimaryKey();
				fillDataInfo(mainPkId, tableName);
				for (String group : groups) {
					fillDataInfo(mainPkId, group);
				}
			}
			if (!multiLangField.isEmpty()) {
				String multiLangTable = tableName + "_L";
				// The _L table is given FPKID, the entity key, FLOCALEID and then each
				// multilingual column.
				fillDataInfo("FPKID", "FPKID", "FPKID", multiLangTable);
				fillDataInfo(entryEntityType.getPrimaryKey(), multiLangTable);
				fillDataInfo("FLOCALEID", "FLOCALEID", "FLOCALEID", multiLangTable);

				for (String multiLangF : multiLangField) {
					fillDataInfo(multiLangF, multiLangF, multiLangF, multiLangTable);
				}
			}

		}

		// botp
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityType.getName());
		// The link tracker table, when the entity has one, gets a fixed set of seven columns.
		if (linkSet != null && StringUtils.isNotEmpty(linkSet.getTrackerTable())) {
			String tcTableName = linkSet.getTrackerTable().toUpperCase();
			fillDataInfo("fid", "fid", "fid", tcTableName);
			fillDataInfo("ftbillid", "ftbillid", "ftbillid", tcTableName);
			fillDataInfo("fttableid", "fttableid", "fttableid", tcTableName);
			fillDataInfo("ftid", "ftid", "ftid", tcTableName);
			fillDataInfo("fsbillid", "fsbillid", "fsbillid", tcTableName);
			fillDataInfo("fstableid", "fstableid", "fstableid", tcTableName);
			fillDataInfo("fsid", "fsid", "fsid", tcTableName);
		}

	}

	/**
	 * Uses the property's localized display name as the field name, falling back to its key when
	 * there is none.
	 */
	private void fillDataInfo(IDataEntityProperty prop, String tableName) {
		String tableColumn = prop.getAlias();
		LocaleString displayName = prop.getDisplayName();
		String fieldName = displayName != null ? displayName.getLocaleValue() : prop.getName();
		fillDataInfo(fieldName, prop.getName(), tableColumn, tableName);
	}

	/**
	 * Appends one grid row; the column is upper-cased so names like fid match the stored form,
	 * while the table name is kept as given.
	 */
	private void fillDataInfo(String fieldName, String fieldKey, String tableColumn, String tableName) {
		int rowIndex = getModel().createNewEntryRow(E_DATA_INFO);
		getModel().setValue(FIELD_NAME, fieldName, rowIndex);
		getModel().setValue(FIELD_KEY, fieldKey, rowIndex);
		getModel().setValue(TABLE_COLUMN, tableColumn.toUpperCase(), rowIndex);
		getModel().setValue(TABLE_NAME, tableName, rowIndex);
	}

	/**
	 * 获取目标对象名称
	 * 
	 * @return
	 */
	private String getTargetObjName() {
		DynamicObject targetObj = (DynamicObject) this.getModel().getValue(TARGET_OBJ);
		if (targetObj == null) {
			// 请先选择目标对象和目标对象 ID
			throw new KDBizException("...");
		}
		String entityName = targetObj.getString("number");
		return entityName;
	}

	/**
	 * 获取目标对象数据 ID
	 * 
	 * @return
	 */
	private List<Object> getTargetObjIds() {
		// Returns the picked keys parsed from JSON, or an empty list when none were picked.
		String selectList = (String) this.getModel().getValue(TARGET_OBJ_IDS);
		if (StringUtils.isNotEmpty(selectList)) {
			return SerializationUtils.fromJsonStringToList(selectList, Object.class);
		}
		return new ArrayList<>();
	}

	/**
	 * Joins values for an IN list: numbers stay bare unless clazz is String, other values are
	 * quoted with inner quotes doubled, null prints as null; e.g. 1001, A'B, null gives
	 * 1001,'A''B',null, and an empty or null collection gives an empty string.
	 */
	private String collectionToStr(Collection<?> list, Class<?> clazz) {
		if (list == null || list.isEmpty()) {
			return "";
		}

		StringBuilder str = new StringBuilder();
		for (Object object : list) {
			if (object != null && ((clazz != null && clazz.equals(String.class)) || !(object instanceof Number))) {
				str.append('\'');
				str.append(String.valueOf(object).replace("'", "''"));
				str.append('\'');
			} else {
				str.append(object);
			}
			str.append(',');
		}
		String string = str.toString();
		if (string.isEmpty()) {
			return string;
		}
		// Drops the trailing comma added after the last value.
		return string.substring(0, string.length() - 1);
	}

	private static String controlNotExist(String codeEditKey) {
		return String.format(ResManager.loadKDString("控件【%s】不存在。", "SQLExportPlugin_7", "scmc-plat-formplugin"), codeEditKey);
	}

	private static String scriptTooLong() {
		return ResManager.loadKDString("脚本太大，将被截断...", "SQLExportPlugin_8", "scmc-plat-formplugin");
	}

}
