/*
 * Thin wrappers that ask a form view to redraw one entry row, or a list of fields with one
 * updateView call per key in array order.
 */
package kd.scmc.plat.business.helper;

import kd.bos.form.IFormView;

/**
 * 单据界面刷新
 */
public class BillViewHelper {

	/**
	 * 刷新分录行
	 */
	public static void updateViewRow(IFormView view, int row, String entryKey) {
		view.updateView(entryKey, row);
	}

	/**
	 * 刷新多个字段
	 */
	public static void updateView(IFormView view, String[] keys) {
		for (String key : keys) {
			view.updateView(key);
		}
	}
}
