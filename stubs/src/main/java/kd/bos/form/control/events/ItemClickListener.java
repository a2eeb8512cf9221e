// Stand-in for the host platform: a listener to toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	default void itemClick(ItemClickEvent evt) {
	}
}
