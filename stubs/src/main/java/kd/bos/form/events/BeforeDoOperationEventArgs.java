// Stand-in for the host platform: an operation is about to run; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final ListSelectedRowCollection selected;
	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection selected) {
		super(source);
		this.selected = selected;
	}

	public ListSelectedRowCollection getListSelectedData() {
		return selected;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
