/*
 * Fetches prices in three calls that must run in order. fetchPriceConditonKey reads each org's
 * strategy and schemes to learn the condition and result fields. buildMap4Entry turns bills into
 * rows that carry the condition values. fetchPrice then runs each row through the strategy's
 * schemes, queries the price source entity and collects result values. The strategy and schemes
 * are loaded again for each org in the first and third calls rather than shared. Results come back
 * per org as a flat map of composite keys, and one quote log per row is saved at the end of each
 * org.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.plat.common.enums.EnableStatusEnum;
import kd.scmc.plat.common.enums.price.LogTypeEnum;
import kd.scmc.plat.common.enums.price.QuotePatternEnum;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 取价服务：按组织的取价策略及其取价方案，从价格来源单据取价，并记录取价日志
 */
public class FetchPriceHelper {

	/**
	 * Separator for result keys, e.g. a header price on bill 100 is stored under "100$$price".
	 */
	private static final String SPLIT = "$$";

	/**
	 * 各组织取价单据的取价条件字段（condition）与取价结果字段（result，如billentry.price）；组织没有取价策略时不含该组织
	 */
	public static Map<Long, Map<String, Object>> fetchPriceConditonKey(Set<Long> orgIds, String entityNumber) {
		Map<Long, Map<String, Object>> keys = new HashMap<>();
		for (Long orgId : orgIds) {
			List<String> condition = new ArrayList<>();
			List<String> result = new ArrayList<>();
			// getSchemes returns an empty map for a null strategy, so an org without a strategy
			// ends with both lists empty and is left out below.
			for (DynamicObject scheme : getSchemes(getStrategy(orgId, entityNumber), entityNumber).values()) {
				for (DynamicObject mapping : scheme.getDynamicObjectCollection("entryentity")) {
					String sign = mapping.getString("quotesign");
					// Mappings whose pattern is RESULT go to the result list and every other
					// pattern counts as a condition; blank signs and signs repeated across schemes
					// are dropped, keeping the order in which they were first seen.
					List<String> signs = QuotePatternEnum.RESULT.getValue().equals(mapping.getString("quotepattern")) ? result : condition;
					if (StringUtils.isNotBlank(sign) && !signs.contains(sign)) {
						signs.add(sign);
					}
				}
			}
			if (!condition.isEmpty() || !result.isEmpty()) {
				Map<String, Object> orgKeys = new HashMap<>();
				orgKeys.put("condition", condition);
				orgKeys.put("result", result);
				keys.put(orgId, orgKeys);
			}
		}
		return keys;
	}

	/**
	 * 按组织构建取价行：取价结果在分录上时每个分录行一行，否则每张单据一行；行内有单据id、分录标识、分录id、行号、
	 * 单据及分录行（用于判断前置条件）及各取价条件字段的值（基础资料取id）
	 */
	public static Map<Long, List<Map<String, Object>>> buildMap4Entry(Map<Long, Map<String, Object>> priceMapKey, Map<Long, List<DynamicObject>> billMap) {
		Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
		billMap.forEach((orgId, bills) -> {
			// An org with no keys gets no rows here and is therefore absent from fetchPrice's
			// result.
			Map<String, Object> keys = priceMapKey.get(orgId);
			if (keys == null) {
				return;
			}
			List<String> condition = (List<String>) keys.get("condition");
			// Only the first result field decides the row granularity, e.g. "billentry.price"
			// makes each billentry row its own price row.
			String entry = getEntryKey((List<String>) keys.get("result"));
			List<Map<String, Object>> rows = new ArrayList<>();
			for (DynamicObject bill : bills) {
				if (entry == null) {
					rows.add(buildRow(bill, null, null, condition));
				} else {
					// A bill with no rows in that entry contributes no rows at all.
					for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
						rows.add(buildRow(bill, entry, entryRow, condition));
					}
				}
			}
			propertiesMap.put(orgId, rows);
		});
		return propertiesMap;
	}

	/**
	 * 取价：单据不满足取价策略的单据条件时不取价；否则每行依次按取价策略中满足前置条件的取价方案，从价格来源单据中取条件字段值相同、
	 * 满足价格来源条件及其他条件表达式的记录，按价格排序取第一条；已取到的结果字段不再覆盖，取齐该方案行的终止标记字段即停止。
	 * 返回各组织的结果：success，表头结果 单据id$$字段，分录结果 单据id$$分录标识$$行号$$字段；每行记录一条取价日志
	 */
	public static Map<Long, Map<String, Object>> fetchPrice(String entityNumber, Map<Long, List<Map<String, Object>>> propertiesMap, Map<String, Object> quoteParam) {
		Map<Long, Map<String, Object>> priceTotalMap = new HashMap<>();
		propertiesMap.forEach((orgId, rows) -> {
			Map<String, Object> priceMap = new HashMap<>();
			DynamicObject strategy = getStrategy(orgId, entityNumber);
			// success is false only when no strategy is found; rows that throw or find nothing
			// still leave it true.
			priceMap.put("success", strategy != null);
			priceTotalMap.put(orgId, priceMap);
			if (strategy == null) {
				return;
			}
			Map<Long, DynamicObject> schemes = getSchemes(strategy, entityNumber);
			String billCondition = null;
			// If several condition rows name this bill, the last one's condition is used.
			for (DynamicObject billRow : strategy.getDynamicObjectCollection("conditionentryentity")) {
				if (entityNumber.equals(String.valueOf(billRow.get("quotebill_id")))) {
					billCondition = getCondition(billRow, "qs_precondition_tag", "qs_precondition");
				}
			}
			List<DynamicObject> logs = new ArrayList<>();
			for (Map<String, Object> row : rows) {
				Map<String, Object> found = new LinkedHashMap<>();
				StringBuilder detail = new StringBuilder();
				String error = null;
				DynamicObject bill = (DynamicObject) row.get("bill");
				try {
					// A null billCondition makes isMatch return true, so a strategy without a bill
					// condition prices every bill; passing a null entry row checks the condition
					// on the header.
					if (!isMatch(entityNumber, billCondition, bill, null)) {
						detail.append("### 取价策略 ").append(strategy.getString("number")).append("\n- 单据不满足单据条件，不取价\n");
					} else {
						for (DynamicObject strategyRow : strategy.getDynamicObjectCollection("entryentity")) {
							// Strategy rows whose scheme was dropped by getSchemes (another bill,
							// not audited, or disabled) are skipped without a log line.
							DynamicObject scheme = schemes.get(pk(strategyRow.get("quotescheme")));
							if (scheme == null) {
								continue;
							}
							if (!isMatch(entityNumber, getCondition(strategyRow, "preconditionjson_tag", "qu_precondition"), bill, (DynamicObject) row.get("entryRow"))) {
								detail.append("### 取价方案 ").append(scheme.getString("number")).append("\n- 不满足前置条件，跳过\n");
								continue;
							}
							// fetchByScheme only fills result fields not yet in found, so a value
							// from an earlier scheme wins.
							fetchByScheme(scheme, row, found, detail);
							if (isTerminated(strategyRow.getString("terminationsign"), found)) {
								break;
							}
						}
					}
				} catch (RuntimeException e) {
					error = e.getMessage();
				}
				found.forEach((sign, value) -> priceMap.put(getResultKey(row, sign), value));
				logs.add(buildLog(orgId, entityNumber, row, found, detail, error));
			}
			// One save per org after all its rows, so every log of that org is saved in the same
			// call.
			SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		});
		return priceTotalMap;
	}

	/**
	 * 组织创建的、已审核可用的、取价单据条件含该单据的取价策略
	 */
	private static DynamicObject getStrategy(Long orgId, String entityNumber) {
		QFilter filter = new QFilter("createorg", "=", orgId).and(new QFilter("status", "=", "C"))
				.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue())).and(new QFilter("conditionentryentity.quotebill", "=", entityNumber));
		// Sorting by number and taking the first gives a fixed choice when an org has more than
		// one matching strategy.
		DynamicObject[] strategies = BusinessDataServiceHelper.load("plat_quotestrategy", "entryentity,conditionentryentity", new QFilter[] { filter }, "number");
		return strategies.length == 0 ? null : strategies[0];
	}

	/**
	 * 策略中取价单据为该单据、已审核可用的取价方案，按策略中的顺序
	 */
	private static Map<Long, DynamicObject> getSchemes(DynamicObject strategy, String entityNumber) {
		Map<Long, DynamicObject> schemes = new LinkedHashMap<>();
		if (strategy == null) {
			return schemes;
		}
		for (DynamicObject strategyRow : strategy.getDynamicObjectCollection("entryentity")) {
			DynamicObject scheme = strategyRow.getDynamicObject("quotescheme");
			// quoteentity_id is compared as text with the bill entity number; because the map is a
			// LinkedHashMap keyed by scheme id, a scheme listed twice keeps its first position.
			if (scheme != null && entityNumber.equals(String.valueOf(scheme.get("quoteentity_id")))
					&& "C".equals(scheme.getString("status")) && EnableStatusEnum.ENABLE.getValue().equals(scheme.getString("enable"))) {
				schemes.put(pk(scheme), scheme);
			}
		}
		return schemes;
	}

	/**
	 * Each mapping row is either a result (source field to bill field) or a condition that becomes
	 * an equality filter between the source field and the value buildRow stored for the bill
	 * field. The price source condition and the sort rows are added, the records are queried, and
	 * the first record that passes the other-condition expression supplies the values.
	 */
	private static void fetchByScheme(DynamicObject scheme, Map<String, Object> row, Map<String, Object> found, StringBuilder detail) {
		String source = String.valueOf(scheme.get("pricesourceentity_id"));
		List<QFilter> filters = new ArrayList<>();
		Map<String, String> results = new LinkedHashMap<>();
		for (DynamicObject mapping : scheme.getDynamicObjectCollection("entryentity")) {
			if (QuotePatternEnum.RESULT.getValue().equals(mapping.getString("quotepattern"))) {
				results.put(mapping.getString("sourcesign"), mapping.getString("quotesign"));
			} else {
				// buildRow stored basedata values as primary keys, so a basedata condition
				// compares the source field with that id.
				filters.add(new QFilter(mapping.getString("sourcesign"), "=", row.get(mapping.getString("quotesign"))));
			}
		}
		FilterCondition condition = QuoteHelper.convertStringToCondition(scheme.getString("quotesourceconditon"));
		if (condition != null) {
			FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(source), condition);
			builder.buildFilter();
			filters.add(builder.getQFilter());
		}
		// Result fields and sort fields are selected; sort order "B" means descending and any
		// other value ascending.
		List<String> selects = new ArrayList<>(results.keySet());
		List<String> orders = new ArrayList<>();
		for (DynamicObject sort : scheme.getDynamicObjectCollection("pricesortentity")) {
			selects.add(sort.getString("sortsign"));
			orders.add(sort.getString("sortsign") + ("B".equals(sort.getString("order")) ? " desc" : ""));
		}
		// 其他条件的表达式在价格来源记录上计算，其变量一并查询
		CRCondition other = parseCondition(scheme.getString("quoteconditon"));
		String expression = other == null ? null : other.getExpression();
		if (StringUtils.isNotBlank(expression)) {
			selects.addAll(Arrays.asList(FormulaEngine.extractVariables(expression)));
		}
		// id is always selected so the log can name the record that gave the price.
		DynamicObjectCollection records = QueryServiceHelper.query(source, "id," + String.join(",", selects),
				filters.toArray(new QFilter[0]), String.join(",", orders));
		detail.append("### 取价方案 ").append(scheme.getString("number")).append('\n');
		// Records arrive sorted, so the first one passing the expression is the chosen price; a
		// blank expression lets the first record through.
		DynamicObject record = records.stream().filter(candidate -> CommonUtils.isTrue(expression, candidate::get)).findFirst().orElse(null);
		if (record == null) {
			detail.append("- 无匹配价格\n");
			return;
		}
		detail.append("- ").append(source).append(' ').append(record.get("id")).append('：');
		results.forEach((sourceSign, quoteSign) -> {
			Object value = record.get(sourceSign);
			detail.append(quoteSign).append(' ').append(value).append(' ');
			// A null source value is skipped, leaving that field open for later schemes.
			if (value != null && !found.containsKey(quoteSign)) {
				found.put(quoteSign, value);
			}
		});
		detail.append('\n');
	}

	/**
	 * 终止标记字段（逗号分隔）都已取到非零值时终止；没有终止标记时继续下一个方案
	 */
	private static boolean isTerminated(String terminationSign, Map<String, Object> found) {
		if (StringUtils.isBlank(terminationSign)) {
			return false;
		}
		for (String sign : terminationSign.split(",")) {
			Object value = found.get(sign.trim());
			// Only a BigDecimal zero counts as not found, e.g. terminationsign "price, taxprice"
			// with price 10 and taxprice 0 goes on to the next scheme.
			if (value == null || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Header rows get no entryKey, entryId or seq; getResultKey and buildLog rely on this to tell
	 * header results from entry results.
	 */
	private static Map<String, Object> buildRow(DynamicObject bill, String entry, DynamicObject entryRow, List<String> condition) {
		Map<String, Object> row = new HashMap<>();
		row.put("billId", bill.getPkValue());
		row.put("bill", bill);
		row.put("entryRow", entryRow);
		if (entryRow != null) {
			row.put("entryKey", entry);
			row.put("entryId", entryRow.getPkValue());
			row.put("seq", entryRow.getInt("seq"));
		}
		for (String sign : condition) {
			// On an entry row, a condition such as "billentry.material" is read as material from
			// the entry row; any other condition is read from the bill header, and basedata is
			// reduced to its primary key.
			Object value = entryRow != null && sign.startsWith(entry + ".") ? entryRow.get(sign.substring(entry.length() + 1)) : bill.get(sign);
			row.put(sign, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return row;
	}

	/**
	 * 第一个取价结果字段在分录上时（如billentry.price）返回分录标识，否则为表头取价
	 */
	private static String getEntryKey(List<String> result) {
		if (result == null || result.isEmpty() || !result.get(0).contains(".")) {
			return null;
		}
		String[] parts = result.get(0).split("\\.");
		// Takes the second-to-last segment, so "billentry.price" gives "billentry".
		return parts[parts.length - 2];
	}

	private static String getResultKey(Map<String, Object> row, String sign) {
		// Only the last path segment is kept, e.g. "billentry.price" on bill 100, entry seq 2
		// gives "100$$billentry$$2$$price".
		String field = sign.substring(sign.lastIndexOf('.') + 1);
		if (row.get("entryKey") == null) {
			return row.get("billId") + SPLIT + field;
		}
		return row.get("billId") + SPLIT + row.get("entryKey") + SPLIT + row.get("seq") + SPLIT + field;
	}

	private static DynamicObject buildLog(Long orgId, String entityNumber, Map<String, Object> row, Map<String, Object> found, StringBuilder detail, String error) {
		DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("plat_quotelog"));
		log.set("quoteorg", orgId);
		log.set("quotebill", entityNumber);
		log.set("quotebillid", row.get("billId"));
		log.set("quotebillentryid", row.get("entryId"));
		log.set("quotestarttime", TimeServiceHelper.now());
		// A run with no error but no values is logged with the exception type and a not-found
		// message.
		boolean normal = error == null && !found.isEmpty();
		log.set("logtype", normal ? LogTypeEnum.NORMAL.getValue() : LogTypeEnum.EXCEPTION.getValue());
		if (error != null) {
			log.set("logresult", "取价异常：" + error);
		} else {
			log.set("logresult", normal ? "取价成功：" + found : "未取到价格");
		}
		log.set("logjson_tag", detail.toString());
		return log;
	}

	/**
	 * 条件标签为空时取旧的条件字段
	 */
	private static String getCondition(DynamicObject row, String tagKey, String legacyKey) {
		String condition = row.getString(tagKey);
		return StringUtils.isBlank(condition) ? row.getString(legacyKey) : condition;
	}

	private static CRCondition parseCondition(String json) {
		// Unlike QuoteHelper.parse, malformed json throws here; inside fetchPrice that lands in
		// the row's catch.
		return StringUtils.isBlank(json) ? null : SerializationUtils.fromJsonString(json, CRCondition.class);
	}

	/**
	 * 单据（按分录行取价时为该分录行）是否满足条件：过滤条件在内存中判断（下推的单据尚未保存），且表达式为真；没有条件时满足
	 */
	private static boolean isMatch(String entityNumber, String conditionJson, DynamicObject bill, DynamicObject entryRow) {
		CRCondition condition = parseCondition(conditionJson);
		if (condition == null) {
			return true;
		}
		if (condition.getFilterCondition() != null) {
			// The filter is built against the bill entity's type and evaluated in memory on the
			// entry row when there is one, otherwise on the bill.
			FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition.getFilterCondition());
			builder.buildFilter();
			if (!builder.isMatch(entryRow == null ? bill : entryRow)) {
				return false;
			}
		}
		// 变量为分录字段（或 分录.字段）时取分录行的值，否则取单据的值（如 customer.number）
		return CommonUtils.isTrue(condition.getExpression(), var -> entryRow == null ? bill.get(var)
				: CommonUtils.getValue(bill, entryRow.getDynamicObjectType().getName(), entryRow, var.split("\\.")));
	}

	private static Long pk(Object value) {
		// Accepts a DynamicObject or a raw id and converts it through toString, so a Long 5 or a
		// String "5" both give 5L.
		Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		return pk == null ? null : Long.valueOf(pk.toString());
	}
}
