// Stand-in for the host platform: a combo field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
	private List<ComboItem> items = new ArrayList<>();

	public void setComboItems(List<ComboItem> items) {
		this.items = items;
	}

	public List<ComboItem> getComboItems() {
		return items;
	}

	@Override
	public String describe() {
		return items.isEmpty() ? null : "items " + items;
	}
}
