// Stand-in for the host platform: the base of report-list data plug-ins.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
	private ReportQueryParam queryParam;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
