/*
 * Shared helpers for emptiness checks, change detection, formula evaluation and dotted field
 * lookup. isTrue builds on isNull and the formula engine, and isRealChanged reduces basedata to
 * primary keys before comparing.
 */
package kd.scmc.plat.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.formula.FormulaEngine;

/**
 * 通用工具类
 */
public class CommonUtils {

	/**
	 * 判断对象是否为空：null、空白字符串、空集合、空Map、空数组
	 */
	public static boolean isNull(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			// A string of only whitespace counts as empty.
			return ((String) o).trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// All other types, numbers included, are never empty, so 0 is not null.
		return false;
	}

	/**
	 * 判断值是否真正发生变化：基础资料按主键比较，数值按大小比较
	 */
	public static boolean isRealChanged(ChangeData cd) {
		Object oldValue = cd.getOldValue();
		Object newValue = cd.getNewValue();
		if (oldValue instanceof DynamicObject) {
			oldValue = ((DynamicObject) oldValue).getPkValue();
		}
		if (newValue instanceof DynamicObject) {
			newValue = ((DynamicObject) newValue).getPkValue();
		}
		if (isNull(oldValue) || isNull(newValue)) {
			// A change is reported only when exactly one side is empty, e.g. null to "" counts as
			// unchanged.
			return isNull(oldValue) != isNull(newValue);
		}
		if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
			// compareTo ignores scale, so 1.0 to 1.00 is not a change.
			return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
		}
		return !oldValue.equals(newValue);
	}

	/**
	 * 表达式为空，或按各变量的值（由valueOf取得）计算为真
	 */
	public static boolean isTrue(String expression, Function<String, Object> valueOf) {
		if (isNull(expression)) {
			return true;
		}
		Map<String, Object> values = new HashMap<>();
		for (String variable : FormulaEngine.extractVariables(expression)) {
			values.put(variable, valueOf.apply(variable));
		}
		// Any result that is not Boolean true, including null, counts as false.
		return Boolean.TRUE.equals(FormulaEngine.calculate(expression, values));
	}

	/**
	 * 单据头或分录行上字段的值，路径可为 字段、分录.字段、基础资料.属性 或 分录.基础资料.属性；单据头没有的字段从分录行取
	 */
	public static Object getValue(DynamicObject bill, String entryKey, DynamicObject row, String[] path) {
		// A leading entry key is skipped and the path is read from the row; otherwise a first
		// segment the header knows is read from the bill and any other from the row, e.g.
		// ["billentry", "material", "number"] reads material.number from the row.
		int i = path[0].equals(entryKey) ? 1 : 0;
		Object value = i == 1 || bill.getDynamicObjectType().getProperty(path[0]) == null ? row : bill;
		for (; i < path.length && value instanceof DynamicObject; i++) {
			value = ((DynamicObject) value).get(path[i]);
		}
		// Returns null when a step reaches a non-object value before the path ends.
		return i == path.length ? value : null;
	}
}
