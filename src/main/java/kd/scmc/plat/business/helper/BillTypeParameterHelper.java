/*
 * Loads the cached bill type parameter record that matches both a form id and a bill type id, and
 * reads single values from it. A null result from getBillTypeParameterValue does not tell a
 * missing record apart from an empty value.
 */
package kd.scmc.plat.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数
 */
public class BillTypeParameterHelper {

	/**
	 * 表单在该单据类型下的参数，没有时返回null
	 */
	public static DynamicObject getBillTypeParameter(String formId, Long billTypeId) {
		QFilter filter = new QFilter("formid", "=", formId).and(new QFilter("billtype", "=", billTypeId));
		return BusinessDataServiceHelper.loadSingleFromCache("bos_billtypeparameter", new QFilter[] { filter });
	}

	/**
	 * 单据类型参数中某个参数的值，没有参数时返回null
	 */
	public static Object getBillTypeParameterValue(String formId, Long billTypeId, String key) {
		DynamicObject parameter = getBillTypeParameter(formId, billTypeId);
		return parameter == null ? null : parameter.get(key);
	}
}
