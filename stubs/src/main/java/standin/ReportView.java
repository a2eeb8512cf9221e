// Stand-in machinery: a report form: its filter fields are the model; a query runs the report-list data plug-in.
package standin;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
	public ReportView(FormShowParameter param) {
		super(param, param.getFormId());
	}

	/**
	 * Queries: verifyQuery on the form plug-ins (false stops), then the query of the data plug-in the metadata
	 * names ("reportPlugin") fills the report list, then afterQuery.
	 */
	public void query() {
		ReportQueryParam qp = new ReportQueryParam();
		qp.setFilter(new FilterInfo(model.getDataEntity()));
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(qp)) {
				record("query", "stopped");
				return;
			}
		}
		DataSet ds;
		try {
			AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(meta.getString("reportPlugin")).getDeclaredConstructor().newInstance();
			data.setQueryParam(qp);
			ds = data.query(qp, null);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException(t);
		}
		for (Map.Entry<String, Object> c : meta.getJSONObject("controls").entrySet()) {
			if ("reportlist".equals(c.getValue())) {
				ReportList list = getControl(c.getKey());
				list.setRows(ds == null ? new ArrayList<>() : ((MemoryDataSet) ds).maps());
				record("query", list.getRowCount() + " row(s)");
			}
		}
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractReportFormPlugin) {
				((AbstractReportFormPlugin) p).afterQuery(qp);
			}
		}
	}
}
