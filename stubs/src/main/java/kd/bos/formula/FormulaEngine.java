// PLACEHOLDER (issue 4 writes it): stand-in for the host platform.
package kd.bos.formula;

public class FormulaEngine {
	public static String[] extractVariables(String expression) {
		throw new UnsupportedOperationException("placeholder");
	}
}
