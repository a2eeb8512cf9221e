// PLACEHOLDER (issue 4 writes it): stand-in for the host platform.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
	public static void insertExpression(IFormView view, String srcCtlKey, String fieldKey, String text) {
		throw new UnsupportedOperationException("placeholder");
	}

	public static void setCursorIndex(IFormView view, String fieldKey, int index) {
		throw new UnsupportedOperationException("placeholder");
	}

	public static void backSpaceExpression(IFormView view, String ctlKey, String fieldKey) {
		throw new UnsupportedOperationException("placeholder");
	}
}
