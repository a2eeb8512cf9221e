/*
 * Picks a default contact and a default address for a customer. Each method scans its candidates
 * once and returns the first one flagged as default. If none is flagged, it falls back to the
 * first usable candidate.
 */
package kd.scmc.plat.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户
 */
public class CustomerHelper {

	/**
	 * 客户的默认联系人：首个有效的默认联系人，否则首个有效联系人，没有时返回null
	 */
	public static Long getLinkman(DynamicObject customer) {
		Long first = null;
		for (DynamicObject linkman : customer.getDynamicObjectCollection("entry_linkman")) {
			// Invalid contacts are skipped entirely, even if they are flagged as default.
			if (linkman.getBoolean("invalid")) {
				continue;
			}
			if (linkman.getBoolean("isdefault_linkman")) {
				return (Long) linkman.getPkValue();
			}
			if (first == null) {
				first = (Long) linkman.getPkValue();
			}
		}
		return first;
	}

	/**
	 * 客户的默认地址：有效地址中的默认地址，否则首个非空地址，都没有时取客户的地址
	 */
	public static String getAddress(DynamicObject customer) {
		// Only valid address records of this customer are read, in the order load returns them.
		QFilter filter = new QFilter("customerid", "=", customer.getPkValue()).and(new QFilter("invalid", "=", Boolean.FALSE));
		String address = null;
		for (DynamicObject one : BusinessDataServiceHelper.load("bd_address", "default,detailaddress", new QFilter[] { filter })) {
			String text = one.getString("detailaddress");
			if (one.getBoolean("default")) {
				return text;
			}
			// A blank detail address is never kept as the fallback, but a default record returns
			// its text even when that text is blank.
			if (StringUtils.isBlank(address)) {
				address = text;
			}
		}
		// With no usable address record, the customer's own bizpartner_address is used.
		return StringUtils.isBlank(address) ? customer.getString("bizpartner_address") : address;
	}
}
