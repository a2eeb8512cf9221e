// Stand-in for the host platform: data objects by entity key (the bills, or all rows of an entry).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class ExtendedDataEntitySet {
	private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

	public void Parse(DynamicObject[] objects, MainEntityType type) {
		for (DynamicObject o : objects) {
			add(type.getName(), o);
		}
	}

	private void add(String key, DynamicObject o) {
		List<ExtendedDataEntity> list = byKey.computeIfAbsent(key, k -> new ArrayList<>());
		list.add(new ExtendedDataEntity(o, list.size()));
		for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
			if (p instanceof EntryProp) {
				for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
					add(p.getName(), row);
				}
			}
		}
	}

	public ExtendedDataEntity[] FindByEntityKey(String key) {
		List<ExtendedDataEntity> list = byKey.get(key);
		return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
	}
}
