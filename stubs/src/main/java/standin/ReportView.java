// Stand-in machinery: a report form: its filter fields are the model; a query runs the report-list data plug-in.
package standin;

import kd.bos.form.FormShowParameter;

public class ReportView extends FormView {
	public ReportView(FormShowParameter param) {
		super(param, param.getFormId());
	}
}
