/*
 * Backfills blank fields of quote schemes and strategies from older fields and saves only the
 * records that changed. A field that is already set is never overwritten, so once the data is
 * filled a second run changes nothing. update and updateQuoteStrategy work independently of each
 * other.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 取价方案、取价策略历史数据升级，只补空值，可重复执行
 */
public class UpgradeQuoteSchemeHelper {

	/**
	 * 取价方案：价格来源条件为空时取其他条件中的过滤条件；用途为空时按取价单据是否继承销售单据模板补为销售或采购
	 */
	public static void update() {
		// The sales template's meta id is looked up once; if it is absent, every scheme with a
		// blank use becomes "pur".
		DynamicObject salTpl = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[] { new QFilter("number", "=", "plat_salbilltpl") });
		List<DynamicObject> changed = new ArrayList<>();
		for (DynamicObject scheme : BusinessDataServiceHelper.load("plat_quotescheme", "quotesourceconditon,quoteconditon,use,quoteentity", null)) {
			FilterCondition condition = QuoteHelper.convertFullStringToCondition(scheme.getString("quoteconditon"));
			// The source condition is filled only when it is blank and the full condition actually
			// holds a filter part.
			boolean change = StringUtils.isBlank(scheme.getString("quotesourceconditon")) && condition != null;
			if (change) {
				scheme.set("quotesourceconditon", SerializationUtils.toJsonString(condition));
			}
			DynamicObject quoteBill = scheme.getDynamicObject("quoteentity");
			if (StringUtils.isBlank(scheme.getString("use")) && quoteBill != null) {
				String inheritPath = quoteBill.getString("inheritpath");
				// The match is a substring test on the inheritance path, so a bill counts as sales
				// when the template id appears anywhere in it.
				boolean sal = salTpl != null && inheritPath != null && inheritPath.contains(salTpl.getString("id"));
				scheme.set("use", sal ? "sal" : "pur");
				change = true;
			}
			if (change) {
				changed.add(scheme);
			}
		}
		save(changed);
	}

	/**
	 * 取价策略：条件标签为空的行取旧的条件字段
	 */
	public static void updateQuoteStrategy() {
		List<DynamicObject> changed = new ArrayList<>();
		for (DynamicObject strategy : BusinessDataServiceHelper.load("plat_quotestrategy", "entryentity,conditionentryentity", null)) {
			boolean scheme = copyLegacy(strategy.getDynamicObjectCollection("entryentity"), "preconditionjson_tag", "qu_precondition");
			// The entry copy runs first and is stored, so both collections are always processed;
			// placing it after || would skip it whenever the condition rows changed.
			if (copyLegacy(strategy.getDynamicObjectCollection("conditionentryentity"), "qs_precondition_tag", "qs_precondition") || scheme) {
				changed.add(strategy);
			}
		}
		save(changed);
	}

	private static boolean copyLegacy(DynamicObjectCollection rows, String tagKey, String legacyKey) {
		boolean changed = false;
		for (DynamicObject row : rows) {
			// Rows whose tag is already set, or whose legacy value is blank, are left as they are.
			if (StringUtils.isBlank(row.getString(tagKey)) && StringUtils.isNotBlank(row.getString(legacyKey))) {
				row.set(tagKey, row.getString(legacyKey));
				changed = true;
			}
		}
		return changed;
	}

	private static void save(List<DynamicObject> changed) {
		// Skips the save call when nothing changed.
		if (!changed.isEmpty()) {
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		}
	}
}
