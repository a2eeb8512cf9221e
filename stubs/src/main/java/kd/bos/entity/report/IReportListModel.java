// Stand-in for the host platform: the rows of a report list.
package kd.bos.entity.report;

public interface IReportListModel {
	int getRowCount();

	Object getValue(int row, String field);
}
