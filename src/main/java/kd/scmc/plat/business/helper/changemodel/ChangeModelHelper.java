/*
 * Builds change bills from source bills using an enabled plat_changemodel record, and reports
 * which entries and fields of a change bill take part in changes. generateXBilll finds the model
 * by source entity and checks the source bill against the model's area condition. It copies mapped
 * header and entry fields, marks each copied row as UPDATE with its source row id, and then runs
 * the enabled convert plugins. getXBillEntryAndOp derives the per-entry field names that
 * generation writes and XBillBizValidOp reads back. getProperty splits fields by the model's
 * canenable flag.
 */
package kd.scmc.plat.business.helper.changemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.common.consts.changemodel.ChangeTypeEnum;
import kd.scmc.plat.common.enums.EnableStatusEnum;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 变更模型帮助类：按变更模型由源单生成变更单，给出变更单的分录配置和可编辑字段
 */
public class ChangeModelHelper {

	/**
	 * Entity name of the change model records, which are matched by their srcbill or xbill entity
	 * numbers.
	 */
	private static final String CHANGEMODEL = "plat_changemodel";

	/**
	 * 由源单生成未保存的变更单：按变更模型的字段映射复制源单，复制的分录行标记为修改并记下源单分录内码，
	 * 再执行变更模型启用的转换插件。源单没有启用的变更模型、不存在、不在变更模型的适用范围内或插件无法创建时返回null
	 */
	public static DynamicObject generateXBilll(String srcBillEntityNumber, Long srcBillId) {
		DynamicObject changeModel = getChangeModel("srcbill", srcBillEntityNumber);
		// Missing model or id skips both the area check and the load; a bill outside the area is
		// treated like a missing bill.
		DynamicObject srcBill = changeModel == null || srcBillId == null || !inArea(changeModel, srcBillEntityNumber, srcBillId) ? null
				: BusinessDataServiceHelper.loadSingle(srcBillId, srcBillEntityNumber);
		if (srcBill == null) {
			return null;
		}
		MainEntityType xBillType = EntityMetadataCache.getDataEntityType(changeModel.getString("xbill"));
		DynamicObject xBill = new DynamicObject(xBillType);
		DynamicObjectCollection mappings = changeModel.getDynamicObjectCollection("mappingentity");
		copyMappedFields(mappings, srcBill, null, null, xBill);
		Map<String, Map<String, String>> entryOps = getXBillEntryAndOp(changeModel);
		// Rows are copied only for entries present under the same key on both the change bill and
		// the source bill.
		for (IDataEntityProperty entry : xBillType.getProperties()) {
			String entryKey = entry.getName();
			if (!(entry instanceof EntryProp) || !(srcBill.getDynamicObjectType().getProperty(entryKey) instanceof EntryProp)) {
				continue;
			}
			Map<String, String> entryOp = entryOps.get(entryKey);
			DynamicObjectCollection rows = xBill.getDynamicObjectCollection(entryKey);
			for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(entryKey)) {
				DynamicObject row = rows.addNew();
				// seq is set after addNew, so the size equals the new row's position: the first
				// row gets 1.
				row.set("seq", rows.size());
				// The same mapping list serves header and rows, because copyMappedFields skips
				// targets the row type lacks.
				copyMappedFields(mappings, srcBill, entryKey, srcRow, row);
				// Entries without a changetype field are copied but not marked; marked rows keep
				// the source row id, which XBillBizValidOp uses to find the row to update.
				if (entryOp != null) {
					row.set(entryOp.get("changetype"), ChangeTypeEnum.UPDATE.getValue());
					row.set(entryOp.get("srcid"), srcRow.getPkValue());
				}
			}
		}
		// The one-element data set wraps xBill for the plugins, which work on it in place.
		ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();
		dataEntitySet.Parse(new DynamicObject[] { xBill }, xBillType);
		for (DynamicObject plugin : changeModel.getDynamicObjectCollection("pluginentity")) {
			if (plugin.getBoolean("pluginenable")) {
				try {
					// Plugins are created by class name on each call. A missing class or one that
					// is not a convert plugin makes the whole generation return null, and the
					// built bill is dropped.
					AbstractConvertPlugIn convertPlugIn = (AbstractConvertPlugIn) Class.forName(plugin.getString("classname")).newInstance();
					// Both entity types are cast to BillEntityType; a failed cast is caught below
					// and also returns null.
					convertPlugIn.initialize((BillEntityType) srcBill.getDataEntityType(), (BillEntityType) xBillType);
					convertPlugIn.afterConvert(new AfterConvertEventArgs(dataEntitySet));
				} catch (ReflectiveOperationException | ClassCastException e) {
					return null;
				}
			}
		}
		return xBill;
	}

	/**
	 * 源单是否在变更模型的适用范围（过滤条件）内，没有设置范围时都在
	 */
	private static boolean inArea(DynamicObject changeModel, String srcBillEntityNumber, Long srcBillId) {
		// The area is a filter condition stored as JSON; a blank area puts every bill in range.
		String area = changeModel.getString("areaconditionjson_tag");
		if (StringUtils.isBlank(area)) {
			return true;
		}
		FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcBillEntityNumber), SerializationUtils.fromJsonString(area, FilterCondition.class));
		builder.buildFilter();
		// The condition is turned into a QFilter against the source entity type and combined with
		// the id, so the check succeeds only if this bill matches.
		return QueryServiceHelper.exists(srcBillEntityNumber, new QFilter[] { new QFilter("id", "=", srcBillId), builder.getQFilter() });
	}

	/**
	 * 把映射到目标（单据头或分录行）字段的源单值复制过去，内码和序号除外
	 */
	private static void copyMappedFields(DynamicObjectCollection mappings, DynamicObject srcBill, String entryKey, DynamicObject srcRow, DynamicObject target) {
		// A blank source field, id, seq, or a target the object lacks is skipped. As a result,
		// header mappings land only on the bill and entry mappings only on rows.
		for (DynamicObject mapping : mappings) {
			String targetField = mapping.getString("targetfield");
			String sourceField = mapping.getString("sourcefield");
			if (StringUtils.isBlank(sourceField) || "id".equals(targetField) || "seq".equals(targetField)
					|| target.getDynamicObjectType().getProperty(targetField) == null) {
				continue;
			}
			// The dotted source path is split, e.g. "a.b" into [a, b], and resolved by
			// CommonUtils.getValue against the bill and, for rows, the current source row.
			target.set(targetField, CommonUtils.getValue(srcBill, entryKey, srcRow, sourceField.split("\\.")));
		}
	}

	/**
	 * 变更单所用的启用的变更模型，没有时为null
	 */
	public static DynamicObject getChangeModel4XBill(String xBillEntityNumber) {
		return getChangeModel("xbill", xBillEntityNumber);
	}

	private static DynamicObject getChangeModel(String billField, String billNumber) {
		// Only models whose enable field equals the enabled status are considered.
		QFilter filter = new QFilter(billField, "=", billNumber).and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
		return BusinessDataServiceHelper.loadSingleFromCache(CHANGEMODEL, new QFilter[] { filter });
	}

	/**
	 * 变更单参与变更的分录：分录标识 -> 分录、工具栏、按钮、变更类型字段和源单分录内码字段的标识。
	 * 带“分录标识+changetype”字段的分录参与变更；没有变更模型时为空
	 */
	public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
		// Never returns null, so callers can iterate the result directly.
		Map<String, Map<String, String>> result = new HashMap<>();
		if (changeModel == null) {
			return result;
		}
		// Only the change bill's top-level properties are scanned, and only entries qualify.
		for (IDataEntityProperty entry : EntityMetadataCache.getDataEntityType(changeModel.getString("xbill")).getProperties()) {
			String entryKey = entry.getName();
			// An entry takes part when its row type has a field named entry key plus "changetype",
			// e.g. "billentry" needs "billentrychangetype". The srcid name is derived the same
			// way.
			if (entry instanceof EntryProp && ((EntryProp) entry).getItemType().getProperty(entryKey + "changetype") != null) {
				Map<String, String> entryOp = new HashMap<>();
				entryOp.put("entity", entryKey);
				// The toolbar and button keys are the same fixed names for every entry.
				entryOp.put("entry_toolbar", "tbmainentry");
				entryOp.put("btn_add", "addrow");
				entryOp.put("btn_delete", "deleterow");
				entryOp.put("btn_modify", "modifyrow");
				entryOp.put("changetype", entryKey + "changetype");
				entryOp.put("srcid", entryKey + "srcid");
				result.put(entryKey, entryOp);
			}
		}
		return result;
	}

	/**
	 * 单据头不可变更的字段
	 */
	public static String[] getUnEnableProperty(IDataEntityType xBillType) {
		return getProperty(xBillType, null, Boolean.FALSE);
	}

	/**
	 * 分录不可变更的字段
	 */
	public static String[] getUnEnableProperty(IDataEntityType xBillType, String entryKey) {
		return getProperty(xBillType, entryKey, Boolean.FALSE);
	}

	/**
	 * 单据头可变更的字段
	 */
	public static String[] getEnableProperty(IDataEntityType xBillType) {
		return getProperty(xBillType, null, Boolean.TRUE);
	}

	/**
	 * 分录可变更的字段
	 */
	public static String[] getEnableProperty(IDataEntityType xBillType, String entryKey) {
		return getProperty(xBillType, entryKey, Boolean.TRUE);
	}

	/**
	 * 分录的全部字段
	 */
	public static String[] getProperty4Entry(IDataEntityType xBillType, String entryKey) {
		return getProperty(xBillType, entryKey, null);
	}

	/**
	 * 单据头（entryKey为null）或分录的字段，内码和序号除外；canEnable非空时只取变更模型映射中可变更与之相符的字段，
	 * 没有变更模型时为空
	 */
	private static String[] getProperty(IDataEntityType xBillType, String entryKey, Boolean canEnable) {
		// An entry key is resolved through getAllEntities; an unknown key gives null and an empty
		// result.
		EntityType entity = entryKey == null ? (EntityType) xBillType : ((EntityType) xBillType).getAllEntities().get(entryKey);
		// A null canEnable asks for all fields, so no model lookup is needed.
		DynamicObject changeModel = canEnable == null ? null : getChangeModel4XBill(xBillType.getName());
		List<String> keys = new ArrayList<>();
		// Filtering by canEnable requires a model; without one the result is empty.
		if (entity == null || canEnable != null && changeModel == null) {
			return new String[0];
		}
		Set<String> enabled = new HashSet<>();
		if (changeModel != null) {
			// Only mappings flagged canenable count, so unmapped fields and unflagged mappings
			// both count as not changeable.
			for (DynamicObject mapping : changeModel.getDynamicObjectCollection("mappingentity")) {
				if (mapping.getBoolean("canenable")) {
					enabled.add(mapping.getString("targetfield"));
				}
			}
		}
		for (String key : entity.getFields().keySet()) {
			// With FALSE the result holds every field outside the enabled set, unmapped ones
			// included; id and seq are always left out.
			if (!"id".equals(key) && !"seq".equals(key) && (canEnable == null || canEnable.booleanValue() == enabled.contains(key))) {
				keys.add(key);
			}
		}
		return keys.toArray(new String[0]);
	}
}
