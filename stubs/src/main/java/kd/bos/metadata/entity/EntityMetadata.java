// Stand-in for the host platform: the runtime metadata of a form: its entity, entries and fields as items.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import standin.Meta;

public class EntityMetadata {
	private final List<EntityItem<?>> items = new ArrayList<>();

	public EntityMetadata(String number) {
		EntityType type = Meta.type(number);
		items.add(new EntityItem<>(number, null, number, type.getDisplayName()));
		add(type, number);
	}

	private void add(EntityType type, String parentId) {
		for (IDataEntityProperty p : type.getProperties()) {
			items.add(new EntityItem<>(parentId + "." + p.getName(), parentId, p.getName(), new LocaleString(p.getDisplayName().toString())));
			if (p instanceof EntryProp) {
				add(((EntryProp) p).getItemType(), parentId + "." + p.getName());
			}
		}
	}

	public List<EntityItem<?>> getItems() {
		return items;
	}
}
