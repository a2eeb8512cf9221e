// Stand-in for the host platform: a toolbar whose items fire item clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemClickListeners.contains(listener)) {
			itemClickListeners.add(listener);
		}
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemClickListeners;
	}

	public String getOpKey(String itemKey, String opKey) {
		return opKey == null ? itemKey : opKey;
	}

	/** Clicks an item: its listeners hear it, then the operation runs. */
	public void itemClick(String itemKey, String operationKey) {
		standin.FormView.of(view).itemClick(itemKey, operationKey);
	}
}
