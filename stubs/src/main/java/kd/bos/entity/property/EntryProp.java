// Stand-in for the host platform: an entry (a table of rows) of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
	private EntryType itemType;

	public EntryType getItemType() {
		return itemType;
	}

	public void setItemType(EntryType itemType) {
		this.itemType = itemType;
	}

	public EntryType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
