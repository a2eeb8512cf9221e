// Stand-in for the host platform: the columns a filter grid offers for an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
	public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
		return getFilterColumns(type, true);
	}

	/** One column a field: its path (entry fields as entry.field), caption and type. */
	public List<Map<String, Object>> getFilterColumns(EntityType type, boolean onlyHead) {
		List<Map<String, Object>> cols = new ArrayList<>();
		add(cols, type, "", "", onlyHead);
		return cols;
	}

	private static void add(List<Map<String, Object>> cols, EntityType type, String prefix, String captionPrefix, boolean onlyHead) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				if (!onlyHead) {
					add(cols, ((EntryProp) p).getItemType(), prefix + p.getName() + ".", captionPrefix + p.getDisplayName() + ".", false);
				}
			} else if (!"seq".equals(p.getName())) {
				Map<String, Object> col = new LinkedHashMap<>();
				col.put("fieldName", prefix + p.getName());
				col.put("fieldCaption", captionPrefix + p.getDisplayName());
				col.put("type", ((DynamicProperty) p).getType());
				cols.add(col);
			}
		}
	}
}
