// Stand-in for the host platform: a picker in a list's filter panel is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public BeforeFilterF7SelectEvent(Object source) {
		super(source);
	}
}
