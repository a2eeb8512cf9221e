// Stand-in for the host platform: a listener to an entry grid being filled.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
	void entryGridBindData(EntryGridBindDataEvent e);
}
