// PLACEHOLDER (issue 11 writes it): stand-in for the host platform.
package kd.bd.sbd.business.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class LotCodeRuleHelper {
	public static String buildExampleData(DynamicObjectCollection ruleEntries) {
		throw new UnsupportedOperationException("placeholder");
	}
}
