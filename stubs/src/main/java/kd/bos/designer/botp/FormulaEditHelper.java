// Stand-in for the host platform: edits an expression field at the editor's cursor; the cursor is kept in the page cache with the text it belongs to (a text changed elsewhere has its cursor at the end).
package kd.bos.designer.botp;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FormulaEditHelper {
	/** Inserts the text at the cursor (a space apart from the text before) and moves the cursor behind it. */
	public static void insertExpression(IFormView view, String srcCtlKey, String fieldKey, String text) {
		String expr = text(view, fieldKey);
		int at = cursor(view, fieldKey, expr);
		String insert = (at == 0 || expr.charAt(at - 1) == ' ' ? "" : " ") + text;
		set(view, fieldKey, expr.substring(0, at) + insert + expr.substring(at), at + insert.length());
	}

	public static void setCursorIndex(IFormView view, String fieldKey, int index) {
		String expr = text(view, fieldKey);
		put(view, fieldKey, expr, Math.min(index, expr.length()));
	}

	/** Deletes the character before the cursor. */
	public static void backSpaceExpression(IFormView view, String ctlKey, String fieldKey) {
		String expr = text(view, fieldKey);
		int at = cursor(view, fieldKey, expr);
		if (at > 0) {
			set(view, fieldKey, expr.substring(0, at - 1) + expr.substring(at), at - 1);
		}
	}

	private static String text(IFormView view, String fieldKey) {
		Object v = view.getModel().getValue(fieldKey);
		return v == null ? "" : v.toString();
	}

	private static int cursor(IFormView view, String fieldKey, String expr) {
		IPageCache cache = view.getService(IPageCache.class);
		return expr.equals(cache.get(fieldKey + "_text")) ? Integer.parseInt(cache.get(fieldKey + "_cursor")) : expr.length();
	}

	private static void set(IFormView view, String fieldKey, String expr, int at) {
		put(view, fieldKey, expr, at);
		view.getModel().setValue(fieldKey, expr);
	}

	private static void put(IFormView view, String fieldKey, String expr, int at) {
		IPageCache cache = view.getService(IPageCache.class);
		cache.put(fieldKey + "_text", expr);
		cache.put(fieldKey + "_cursor", String.valueOf(at));
	}
}
