// Stand-in for the host platform: a list on screen.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	ListSelectedRowCollection getSelectedRows();

	IListModel getListModel();

	String getBillFormId();

	void refresh();

	interface IListModel {
		kd.bos.entity.MainEntityType getDataEntityType();
	}
}
