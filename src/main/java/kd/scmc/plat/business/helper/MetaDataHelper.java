/*
 * Answers whether a field exists on a bill header or on a named entry, and looks up form configs.
 * The overloads funnel into the MainEntityType versions. Non-main entity types and objects answer
 * false, and an entry name equal to the bill's own name means the header.
 */
package kd.scmc.plat.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

/**
 * 元数据工具
 */
public class MetaDataHelper {

	/**
	 * 单据头是否存在该字段
	 */
	public static boolean isExistField(MainEntityType type, String fieldName) {
		// Checks only the header's field map, so entry fields are not found here.
		return type.getFields().containsKey(fieldName);
	}

	/**
	 * 实体是否存在该字段（非主实体时为否）
	 */
	public static boolean isExistField(IDataEntityType type, String fieldName) {
		return type instanceof MainEntityType && isExistField((MainEntityType) type, fieldName);
	}

	/**
	 * 单据的指定分录是否存在该字段；分录名为单据本身时判断单据头
	 */
	public static boolean isExistField(MainEntityType type, String entryName, String fieldName) {
		// Callers such as AmountHelper pass the entry name "billentry"; passing the bill's name
		// checks the header instead.
		if (type.getName().equals(entryName)) {
			return isExistField(type, fieldName);
		}
		IDataEntityProperty entry = type.findProperty(entryName);
		// An unknown name, or a property that is not an entry, answers false.
		if (!(entry instanceof EntryProp)) {
			return false;
		}
		// Entry fields are looked up in the entry's row type.
		EntityType entryType = ((EntryProp) entry).getItemType();
		return entryType.getFields().containsKey(fieldName);
	}

	/**
	 * 数据对象所属实体是否存在该字段
	 */
	public static boolean isExistField(DynamicObject obj, String entityName, String fieldName) {
		return obj.getDataEntityType() instanceof MainEntityType
				&& isExistField((MainEntityType) obj.getDataEntityType(), entityName, fieldName);
	}

	/**
	 * 表单配置
	 */
	public static FormConfig getFormConfig(String formId) {
		return FormMetadataCache.getFormConfig(formId);
	}
}
