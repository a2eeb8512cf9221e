// Stand-in for the host platform: a listener to grid row selection.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
