// Stand-in for the host platform: an entity (the header of a form, or an entry).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
	private String alias;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** The fields of this entity alone, entries left out. */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof EntryProp)) {
				map.put(p.getName(), p);
			}
		}
		return map;
	}

	/** The fields of this entity and of all entries under it, by bare key (keys and row numbers are no fields). */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
		collectFields(this, map);
		return map;
	}

	private static void collectFields(EntityType type, Map<String, IDataEntityProperty> map) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				collectFields(((EntryProp) p).getItemType(), map);
			} else if (!map.containsKey(p.getName()) && p != type.getPrimaryKey() && !"seq".equals(p.getName())) {
				map.put(p.getName(), p);
			}
		}
	}

	/** A field or entry by key, at this level or in any entry under it. */
	public IDataEntityProperty findProperty(String key) {
		IDataEntityProperty p = getProperty(key);
		if (p != null) {
			return p;
		}
		for (IDataEntityProperty e : getProperties()) {
			if (e instanceof EntryProp) {
				p = ((EntryProp) e).getItemType().findProperty(key);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	/** This entity and every entry under it, by key. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> map = new LinkedHashMap<>();
		collectEntities(this, map);
		return map;
	}

	private static void collectEntities(EntityType type, Map<String, EntityType> map) {
		map.put(type.getName(), type);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				collectEntities(((EntryProp) p).getItemType(), map);
			}
		}
	}
}
