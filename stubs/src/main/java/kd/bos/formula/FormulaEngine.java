// Stand-in for the host platform: the formula engine: parses an expression (operators, and/or/not, brackets, functions, literals) and names its variables.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
	private static final List<String> WORDS = Arrays.asList("and", "or", "not", "null", "true", "false");
	private static final List<String> COMPARE = Arrays.asList("=", "==", "<>", "!=", "<", ">", "<=", ">=");
	private final List<String> tokens = new ArrayList<>();
	private final Set<String> variables = new LinkedHashSet<>();
	private int pos;

	/** The variables (field keys) of the expression in the order they first appear; a syntax error throws FormulaException. */
	public static String[] extractVariables(String expression) {
		FormulaEngine engine = new FormulaEngine(expression);
		engine.or();
		if (engine.pos < engine.tokens.size()) {
			throw new FormulaException("多余的符号“" + engine.tokens.get(engine.pos) + "”");
		}
		return engine.variables.toArray(new String[0]);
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

	private boolean accept(String... ops) {
		String t = peek();
		for (String op : ops) {
			if (op.equalsIgnoreCase(t)) {
				pos++;
				return true;
			}
		}
		return false;
	}

	private void or() {
		do {
			and();
		} while (accept("or"));
	}

	private void and() {
		do {
			not();
		} while (accept("and"));
	}

	private void not() {
		if (!accept("not")) {
			do {
				sum();
			} while (accept(COMPARE.toArray(new String[0])));
		} else {
			not();
		}
	}

	private void sum() {
		do {
			term();
		} while (accept("+", "-"));
	}

	private void term() {
		do {
			unary();
		} while (accept("*", "/"));
	}

	private void unary() {
		if (accept("-")) {
			unary();
			return;
		}
		String t = peek();
		if (t == null) {
			throw new FormulaException("表达式不完整");
		}
		pos++;
		if ("(".equals(t)) {
			or();
			close();
		} else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
			if (accept("(")) {
				if (!accept(")")) {
					do {
						or();
					} while (accept(","));
					close();
				}
			} else if (WORDS.indexOf(t.toLowerCase()) > 2) {
				return;
			} else if (WORDS.contains(t.toLowerCase())) {
				throw new FormulaException("“" + t + "”前缺少操作数");
			} else {
				variables.add(t);
			}
		} else if (!Character.isDigit(t.charAt(0)) && t.charAt(0) != '\'' && t.charAt(0) != '"') {
			throw new FormulaException("“" + t + "”前缺少操作数");
		}
	}

	private void close() {
		if (!accept(")")) {
			throw new FormulaException("缺少右括号");
		}
	}
}
