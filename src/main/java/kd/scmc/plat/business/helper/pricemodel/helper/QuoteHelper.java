/*
 * Turns stored condition json into filter conditions without letting parse failures escape. Blank
 * text and any runtime exception during deserialisation both give null, so callers treat bad json
 * the same as no condition.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;

/**
 * 取价条件转换
 */
public class QuoteHelper {

	/**
	 * 过滤条件json转为过滤条件，空或无法解析时返回null
	 */
	public static FilterCondition convertStringToCondition(String json) {
		return parse(json, FilterCondition.class);
	}

	/**
	 * 完整条件（过滤条件+表达式）json取其中的过滤条件，空或无法解析时返回null
	 */
	public static FilterCondition convertFullStringToCondition(String crConditionJson) {
		// The full form carries both a filter and an expression; only the filter is returned and
		// the expression is dropped.
		CRCondition condition = parse(crConditionJson, CRCondition.class);
		return condition == null ? null : condition.getFilterCondition();
	}

	private static <T> T parse(String json, Class<T> type) {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return SerializationUtils.fromJsonString(json, type);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
