// Stand-in for the host platform: the base of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void afterQuery(ReportQueryParam queryParam) {
	}
}
