// Stand-in for the host platform: the example number a lot or serial-number coding rule gives.
package kd.bd.sbd.business.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class LotCodeRuleHelper {
	/** Joins the rule's segments in order: a constant as it is, a date in its format (today), a sequence from its start padded to its length. */
	public static String buildExampleData(DynamicObjectCollection ruleEntries) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject e : ruleEntries) {
			String value = e.getString("value");
			switch (e.getString("attrtype")) {
			case "2":
				sb.append(new SimpleDateFormat(value).format(new Date()));
				break;
			case "3":
				sb.append(StringUtils.leftPad(StringUtils.isBlank(value) ? "1" : value.trim(), e.getInt("length"), '0'));
				break;
			default:
				sb.append(StringUtils.defaultString(value));
			}
		}
		return sb.toString();
	}
}
