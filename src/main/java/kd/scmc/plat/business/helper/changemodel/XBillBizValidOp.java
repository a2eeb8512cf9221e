/*
 * Operation plugin that applies each change bill to its source bill inside the operation
 * transaction. For every change bill it checks the model and the audited status, and rejects bills
 * already logged in plat_xbilllog. It then finds the source bill and evaluates the model's
 * validation conditions. Finally it writes the writeback fields to the header and entry rows and
 * builds a log record. Source bills and logs are collected and saved in one call, reached only
 * after every change bill has passed.
 */
package kd.scmc.plat.business.helper.changemodel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.plat.common.consts.changemodel.ChangeTypeEnum;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 变更单生效（bizvalid）操作插件：已审核的变更单满足变更模型启用的反写条件时，把可反写的字段反写到源单
 * （修改行更新源单行，取消行删除源单行，新增行增加源单行），保存源单并记下业务变更日志。
 * 有一张变更单不能生效时报出原因，所有源单都不反写
 */
public class XBillBizValidOp extends AbstractOperationServicePlugIn {

	/**
	 * A record in this entity marks a change bill as having taken effect; writeBack creates one
	 * per bill.
	 */
	private static final String XBILLLOG = "plat_xbilllog";

	/**
	 * Resource project used to look up the localized error messages.
	 */
	private static final String PROJECT = "scmc-plat-business";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		List<DynamicObject> saves = new ArrayList<>();
		for (DynamicObject xBill : e.getDataEntities()) {
			DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBill.getDataEntityType().getName());
			// Only billstatus "C" passes; the message treats any other status as not audited.
			if (changeModel == null || !"C".equals(xBill.getString("billstatus"))) {
				throw new KDBizException(ResManager.loadKDString("变更单未审核或没有可用的变更模型，不能生效。", "XBillBizValidOp_0", PROJECT));
			}
			// An existing log for this change bill id means it already took effect, so it cannot
			// take effect twice.
			if (QueryServiceHelper.exists(XBILLLOG, new QFilter[] { new QFilter("xbillid", "=", xBill.getPkValue()) })) {
				throw new KDBizException(ResManager.loadKDString("变更单已生效。", "XBillBizValidOp_1", PROJECT));
			}
			Map<String, Map<String, String>> entryOps = ChangeModelHelper.getXBillEntryAndOp(changeModel);
			DynamicObject srcBill = loadSrcBill(changeModel, xBill, entryOps);
			if (srcBill == null) {
				throw new KDBizException(ResManager.loadKDString("找不到变更单的源单。", "XBillBizValidOp_2", PROJECT));
			}
			checkConditions(changeModel, xBill);
			saves.add(srcBill);
			// The source bill is added before writeBack, but it is the same object, so the saved
			// bill includes the written values; the log record follows it.
			saves.add(writeBack(changeModel, xBill, srcBill, entryOps));
		}
		// A single save covers all source bills and logs.
		SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
	}

	/**
	 * 源单：按生成时记下的源单分录内码找，没有时按映射的源单单据编号找
	 */
	private static DynamicObject loadSrcBill(DynamicObject changeModel, DynamicObject xBill, Map<String, Map<String, String>> entryOps) {
		String srcNumber = changeModel.getString("srcbill");
		QFilter filter = null;
		// Every row of every change entry is scanned, and the last row with a nonzero source id
		// decides the filter. New rows carry 0 and keep the previous filter.
		for (Map.Entry<String, Map<String, String>> entryOp : entryOps.entrySet()) {
			for (DynamicObject xRow : xBill.getDynamicObjectCollection(entryOp.getKey())) {
				long srcId = xRow.getLong(entryOp.getValue().get("srcid"));
				filter = srcId == 0 ? filter : new QFilter(entryOp.getKey() + ".id", "=", srcId);
			}
		}
		// Only when no row has a source id, the first mapping whose source field is the source
		// bill's number field supplies the number from the change bill.
		String billNo = ((BillEntityType) EntityMetadataCache.getDataEntityType(srcNumber)).getBillNo();
		for (DynamicObject mapping : changeModel.getDynamicObjectCollection("mappingentity")) {
			if (filter == null && billNo.equals(mapping.getString("sourcefield"))) {
				filter = new QFilter(billNo, "=", xBill.get(mapping.getString("targetfield")));
			}
		}
		// The id is queried first, then the full source bill is loaded with its entries.
		DynamicObject src = filter == null ? null : QueryServiceHelper.queryOne(srcNumber, "id", new QFilter[] { filter });
		return src == null ? null : BusinessDataServiceHelper.loadSingle(src.get("id"), srcNumber);
	}

	/**
	 * 启用的反写条件逐条校验，条件不成立时以规则描述报错
	 */
	private static void checkConditions(DynamicObject changeModel, DynamicObject xBill) {
		// Each validation row holds a JSON map with Enabled, Condition and Description.
		for (DynamicObject valid : changeModel.getDynamicObjectCollection("validentity")) {
			Map<?, ?> rule = SerializationUtils.fromJsonString(valid.getString("validconditionjson_tag"), Map.class);
			Object condition = rule.get("Condition");
			// Disabled or blank conditions are skipped. A failing one throws with its Description
			// as the message and aborts the whole operation.
			if (Boolean.TRUE.equals(rule.get("Enabled")) && !StringUtils.isBlank(condition) && !holds(condition.toString(), xBill)) {
				throw new KDBizException(String.valueOf(rule.get("Description")));
			}
		}
	}

	/**
	 * 条件是否成立：用到分录字段时每个分录行都要成立，否则按单据头算一次
	 */
	private static boolean holds(String condition, DynamicObject xBill) {
		String entry = null;
		// The first segment of each variable is looked up. An entry, or a field whose parent is an
		// entry, sets the entry; header variables leave it as it was, and the last entry found
		// wins.
		for (String variable : FormulaEngine.extractVariables(condition)) {
			IDataEntityProperty p = ((EntityType) xBill.getDataEntityType()).findProperty(variable.split("\\.")[0]);
			entry = p instanceof EntryProp ? p.getName() : p != null && p.getParent() instanceof EntryType ? p.getParent().getName() : entry;
		}
		String entryKey = entry;
		// A header-only condition is evaluated once with a null row. An entry condition must hold
		// on every row, so an empty entry passes.
		List<DynamicObject> rows = entryKey == null ? Collections.singletonList(null) : xBill.getDynamicObjectCollection(entryKey);
		for (DynamicObject row : rows) {
			// Each variable is resolved against the bill and the current row before the condition
			// is evaluated.
			if (!CommonUtils.isTrue(condition, variable -> CommonUtils.getValue(xBill, entryKey, row, variable.split("\\.")))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 把可反写的字段写到源单，返回记下变更内容（markdown表格）的业务变更日志
	 */
	private static DynamicObject writeBack(DynamicObject changeModel, DynamicObject xBill, DynamicObject srcBill, Map<String, Map<String, String>> entryOps) {
		// 变更单字段 -> 源单字段：源单字段须为单据头或分录上的字段
		Map<String, String> fields = new LinkedHashMap<>();
		for (DynamicObject mapping : changeModel.getDynamicObjectCollection("mappingentity")) {
			String sourceField = mapping.getString("sourcefield");
			String[] path = StringUtils.isBlank(sourceField) ? new String[0] : sourceField.split("\\.");
			// Only writeback mappings qualify, and only if their source is a single header field
			// or an entry.field path on a real source entry. The map keeps mapping order and
			// stores the last segment, e.g. "billentry.qty" becomes "qty".
			if (mapping.getBoolean("canwriteback") && (path.length == 1 || path.length == 2 && srcBill.getDynamicObjectType().getProperty(path[0]) instanceof EntryProp)) {
				fields.put(mapping.getString("targetfield"), path[path.length - 1]);
			}
		}
		// The log is a markdown table with one row per changed value or cancelled row.
		StringBuilder md = new StringBuilder("| 行 | 变更方式 | 字段 | 原值 | 新值 |\n| --- | --- | --- | --- | --- |\n");
		// The header uses the same field map; write skips pairs missing on either side, so entry
		// fields are ignored at header level.
		write(fields, xBill, srcBill, "单据头 | 修改", md);
		for (Map.Entry<String, Map<String, String>> entryOp : entryOps.entrySet()) {
			DynamicObjectCollection srcRows = srcBill.getDynamicObjectCollection(entryOp.getKey());
			// seq counts every change row, including skipped ones, so log row numbers match the
			// change bill's 1-based row positions.
			int seq = 0;
			for (DynamicObject xRow : xBill.getDynamicObjectCollection(entryOp.getKey())) {
				String type = xRow.getString(entryOp.getValue().get("changetype"));
				boolean addNew = ChangeTypeEnum.ADDNEW.getValue().equals(type);
				// New rows append a fresh source row. Other rows are matched by their stored
				// source id, and an unmatched row gives null and is skipped.
				DynamicObject srcRow = addNew ? srcRows.addNew() : find(srcRows, xRow.getLong(entryOp.getValue().get("srcid")));
				seq++;
				// A cancelled row removes its source row and is logged without field details.
				if (srcRow != null && ChangeTypeEnum.CANCEL.getValue().equals(type)) {
					srcRows.remove(srcRow);
					md.append("| ").append(seq).append(" | 取消 | | | |\n");
				} else if (srcRow != null && (addNew || ChangeTypeEnum.UPDATE.getValue().equals(type))) {
					write(fields, xRow, srcRow, seq + (addNew ? " | 新增" : " | 修改"), md);
				}
			}
		}
		// The log is only built here; the caller saves it together with the source bills.
		DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(XBILLLOG));
		log.set("xbillid", xBill.getPkValue());
		log.set("srcbillid", srcBill.getPkValue());
		log.set("xmdjson_tag", md.toString());
		return log;
	}

	/**
	 * Linear search of the source rows by id.
	 */
	private static DynamicObject find(DynamicObjectCollection rows, long id) {
		for (DynamicObject row : rows) {
			if (row.getLong("id") == id) {
				return row;
			}
		}
		return null;
	}

	/**
	 * 把两边都有的字段由变更单写到源单，值有变化的记一行：行 | 变更方式 | 字段 | 原值 | 新值
	 */
	private static void write(Map<String, String> fields, DynamicObject from, DynamicObject to, String rowAndType, StringBuilder md) {
		// Each pair maps a change-bill field to a source field, and pairs missing on either object
		// are skipped. Text before and after the set is compared.
		for (Map.Entry<String, String> field : fields.entrySet()) {
			IDataEntityProperty target = from.getDynamicObjectType().getProperty(field.getKey());
			if (target != null && to.getDynamicObjectType().getProperty(field.getValue()) != null) {
				String old = text(to.get(field.getValue()));
				to.set(field.getValue(), from.get(field.getKey()));
				String now = text(to.get(field.getValue()));
				// Only changed values are logged, labelled with the change-bill field's display
				// name.
				if (!old.equals(now)) {
					md.append("| ").append(rowAndType).append(" | ").append(target.getDisplayName()).append(" | ").append(old).append(" | ").append(now).append(" |\n");
				}
			}
		}
	}

	private static String text(Object value) {
		// References compare by primary key. Decimals drop trailing zeros, so 5.00 and 5 count as
		// equal. Dates use yyyy-MM-dd, and null becomes an empty string.
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value == null ? "" : value.toString();
	}
}
