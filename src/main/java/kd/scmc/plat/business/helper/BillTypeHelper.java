/*
 * Reads bill type records from the cache, either by number or by owning form. getBillTypeByEntity
 * picks a default from the types returned for a form.
 */
package kd.scmc.plat.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型
 */
public class BillTypeHelper {

	/**
	 * 按编码取单据类型，没有时返回null
	 */
	public static DynamicObject getBillTypeByNumber(String number) {
		return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", new QFilter("number", "=", number).toArray());
	}

	/**
	 * 单据的单据类型，按主键
	 */
	public static Map<Object, DynamicObject> getBillTypesByEntity(String entityId) {
		return BusinessDataServiceHelper.loadFromCache("bos_billtype", new QFilter("billformid", "=", entityId).toArray());
	}

	/**
	 * 单据的缺省单据类型：标为缺省的，没有时取第一个；都没有时返回null
	 */
	public static DynamicObject getBillTypeByEntity(String entityId) {
		DynamicObject first = null;
		for (DynamicObject billType : getBillTypesByEntity(entityId).values()) {
			if (billType.getBoolean("isdefault")) {
				return billType;
			}
			// Keeps the first non-default type seen, in the iteration order of the map from
			// loadFromCache. A type flagged isdefault returns at once, and a form with no types
			// yields null.
			first = first == null ? billType : first;
		}
		return first;
	}
}
