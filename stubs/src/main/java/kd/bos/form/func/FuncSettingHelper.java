// Stand-in for the host platform: opens the host's function dialog (ide_funcsetting, no metadata) as a modal child form; it hands back the function text.
package kd.bos.form.func;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
	public static void show(String funcsXml, String entityNumber, String treeJson, Object variables, IFormView view, CloseCallBack callBack) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId("ide_funcsetting");
		p.setCustomParam("functiontypes", funcsXml);
		p.setCustomParam("entitynumber", entityNumber);
		p.setCustomParam("treenodes", treeJson);
		p.setCustomParam("variables", variables);
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.setCloseCallBack(callBack);
		view.showForm(p);
	}
}
