// Stand-in for the host platform: the formula engine: parses an expression (operators, and/or/not, brackets, functions, literals), names its variables and evaluates it on given values.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
	private static final List<String> WORDS = Arrays.asList("and", "or", "not", "null", "true", "false");
	private static final List<String> COMPARE = Arrays.asList("=", "==", "<>", "!=", "<", ">", "<=", ">=");
	private final List<String> tokens = new ArrayList<>();
	private final Set<String> variables = new LinkedHashSet<>();
	/** The variables' values; null only names the variables (no evaluation). */
	private Map<String, Object> values;
	private int pos;

	/** The variables (field keys) of the expression in the order they first appear; a syntax error throws FormulaException. */
	public static String[] extractVariables(String expression) {
		FormulaEngine engine = new FormulaEngine(expression);
		engine.parse();
		return engine.variables.toArray(new String[0]);
	}

	/** The value of the expression with the variables' values (a number as BigDecimal, a base data as its id); a syntax or evaluation error throws FormulaException. */
	public static Object calculate(String expression, Map<String, Object> values) {
		FormulaEngine engine = new FormulaEngine(expression);
		engine.values = values;
		return engine.parse();
	}

	private Object parse() {
		Object value = or();
		if (pos < tokens.size()) {
			throw new FormulaException("多余的符号“" + tokens.get(pos) + "”");
		}
		return value;
	}

	private FormulaEngine(String s) {
		for (int i = 0; i < s.length();) {
			char c = s.charAt(i);
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (c == '\'' || c == '"') {
				j = s.indexOf(c, i + 1) + 1;
				if (j == 0) {
					throw new FormulaException("字符串缺少结束引号");
				}
			} else if (Character.isLetterOrDigit(c) || c == '_') {
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
					j++;
				}
			} else if ("<>=!".indexOf(c) >= 0 && j < s.length() && COMPARE.contains(s.substring(i, j + 1))) {
				j++;
			} else if ("+-*/=<>(),".indexOf(c) < 0) {
				throw new FormulaException("无法识别的字符“" + c + "”");
			}
			tokens.add(s.substring(i, j));
			i = j;
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private String accept(String... ops) {
		String t = peek();
		for (String op : ops) {
			if (op.equalsIgnoreCase(t)) {
				pos++;
				return op;
			}
		}
		return null;
	}

	private Object or() {
		Object value = and();
		while (accept("or") != null) {
			Object right = and();
			value = values == null ? null : truth(value) || truth(right);
		}
		return value;
	}

	private Object and() {
		Object value = not();
		while (accept("and") != null) {
			Object right = not();
			value = values == null ? null : truth(value) && truth(right);
		}
		return value;
	}

	private Object not() {
		if (accept("not") != null) {
			Object value = not();
			return values == null ? null : !truth(value);
		}
		Object value = sum();
		for (String op; (op = accept(COMPARE.toArray(new String[0]))) != null;) {
			Object right = sum();
			value = values == null ? null : compare(value, op, right);
		}
		return value;
	}

	private Object sum() {
		Object value = term();
		for (String op; (op = accept("+", "-")) != null;) {
			Object right = term();
			if (values == null) {
				continue;
			}
			if ("+".equals(op) && (value instanceof String || right instanceof String)) {
				value = text(value) + text(right);
			} else {
				value = value == null || right == null ? null : "+".equals(op) ? number(value).add(number(right)) : number(value).subtract(number(right));
			}
		}
		return value;
	}

	private Object term() {
		Object value = unary();
		for (String op; (op = accept("*", "/")) != null;) {
			Object right = unary();
			if (values == null || value == null || right == null) {
				value = null;
			} else if ("*".equals(op)) {
				value = number(value).multiply(number(right));
			} else if (number(right).signum() == 0) {
				throw new FormulaException("除数为零");
			} else {
				value = number(value).divide(number(right), 10, RoundingMode.HALF_UP).stripTrailingZeros();
			}
		}
		return value;
	}

	private Object unary() {
		if (accept("-") != null) {
			Object value = unary();
			return values == null || value == null ? null : number(value).negate();
		}
		String t = peek();
		if (t == null) {
			throw new FormulaException("表达式不完整");
		}
		pos++;
		if ("(".equals(t)) {
			Object value = or();
			close();
			return value;
		} else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
			if (accept("(") != null) {
				List<Object> args = new ArrayList<>();
				if (accept(")") == null) {
					do {
						args.add(or());
					} while (accept(",") != null);
					close();
				}
				return values == null ? null : call(t.toUpperCase(), args);
			} else if (WORDS.indexOf(t.toLowerCase()) > 2) {
				return "null".equalsIgnoreCase(t) ? null : Boolean.valueOf(t.toLowerCase());
			} else if (WORDS.contains(t.toLowerCase())) {
				throw new FormulaException("“" + t + "”前缺少操作数");
			}
			variables.add(t);
			return values == null ? null : value(values.get(t));
		} else if (Character.isDigit(t.charAt(0))) {
			try {
				return new BigDecimal(t);
			} catch (NumberFormatException e) {
				throw new FormulaException("无法识别的数字“" + t + "”");
			}
		} else if (t.charAt(0) == '\'' || t.charAt(0) == '"') {
			return t.substring(1, t.length() - 1);
		}
		throw new FormulaException("“" + t + "”前缺少操作数");
	}

	private void close() {
		if (accept(")") == null) {
			throw new FormulaException("缺少右括号");
		}
	}

	/**
	 * This stub recognises only the nine function names in this switch, and any other name throws
	 * FormulaException, while the platform's formula engine accepts a much larger set of
	 * Excel-style functions.
	 */
	private static Object call(String name, List<Object> args) {
		switch (name) {
		case "ABS":
			return args.get(0) == null ? null : number(args.get(0)).abs();
		case "ROUND":
			return args.get(0) == null ? null : number(args.get(0)).setScale(args.size() > 1 ? number(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
		case "MAX":
		case "MIN":
			BigDecimal best = null;
			for (Object arg : args) {
				BigDecimal n = arg == null ? null : number(arg);
				if (n != null && (best == null || ("MAX".equals(name) ? n.compareTo(best) > 0 : n.compareTo(best) < 0))) {
					best = n;
				}
			}
			return best;
		case "LEN":
			return BigDecimal.valueOf(text(args.get(0)).length());
		case "SUBSTRING":
			String s = text(args.get(0));
			int from = Math.min(Math.max(number(args.get(1)).intValue() - 1, 0), s.length());
			return args.size() > 2 ? s.substring(from, Math.min(s.length(), from + number(args.get(2)).intValue())) : s.substring(from);
		case "CONCAT":
			StringBuilder sb = new StringBuilder();
			args.forEach(arg -> sb.append(text(arg)));
			return sb.toString();
		case "IF":
			return truth(args.get(0)) ? args.get(1) : args.size() > 2 ? args.get(2) : null;
		case "ISNULL":
			return args.get(0) == null || "".equals(args.get(0));
		default:
			throw new FormulaException("未知的函数“" + name + "”");
		}
	}

	private static Object value(Object v) {
		if (v instanceof DynamicObject) {
			return value(((DynamicObject) v).getPkValue());
		}
		return v instanceof Number ? new BigDecimal(v.toString()) : v;
	}

	private static boolean compare(Object a, String op, Object b) {
		int c;
		if (a == null || b == null) {
			c = a == b ? 0 : 1;
			if (!"=".equals(op) && !"==".equals(op) && !"<>".equals(op) && !"!=".equals(op)) {
				return false;
			}
		} else if (isNumber(a) && isNumber(b)) {
			c = number(a).compareTo(number(b));
		} else if (a instanceof Comparable && a.getClass() == b.getClass()) {
			c = ((Comparable<Object>) a).compareTo(b);
		} else {
			c = text(a).compareTo(text(b));
		}
		switch (op) {
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "<=":
			return c <= 0;
		case ">=":
			return c >= 0;
		case "<>":
		case "!=":
			return c != 0;
		default:
			return c == 0;
		}
	}

	private static boolean truth(Object v) {
		return v instanceof Boolean ? (Boolean) v : isNumber(v) ? number(v).signum() != 0 : v != null && !"".equals(v);
	}

	private static boolean isNumber(Object v) {
		if (v instanceof Number) {
			return true;
		}
		try {
			return v instanceof String && new BigDecimal(((String) v).trim()) != null;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static BigDecimal number(Object v) {
		if (!isNumber(v)) {
			throw new FormulaException("“" + v + "”不是数值");
		}
		return new BigDecimal(v.toString().trim());
	}

	private static String text(Object v) {
		return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
	}
}
