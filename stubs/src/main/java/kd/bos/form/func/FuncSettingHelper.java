// PLACEHOLDER (issue 4 writes it): stand-in for the host platform.
package kd.bos.form.func;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;

public class FuncSettingHelper {
	public static void show(String funcsXml, String entityNumber, String treeJson, Object variables, IFormView view, CloseCallBack callBack) {
		throw new UnsupportedOperationException("placeholder");
	}
}
