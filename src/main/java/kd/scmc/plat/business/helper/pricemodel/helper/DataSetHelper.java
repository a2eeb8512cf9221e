/*
 * Resolves a dotted field path against entity metadata one segment at a time. Entries step into
 * their item type and basedata fields step into their referenced entity type.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 实体字段工具
 */
public class DataSetHelper {

	/**
	 * 按字段路径（如 billentry.material.number）逐级查找属性：分录进入分录，基础资料进入其实体；找不到返回null
	 */
	public static IDataEntityProperty findPropertys(MainEntityType type, String fieldPath) {
		if (fieldPath == null) {
			return null;
		}
		EntityType current = type;
		IDataEntityProperty property = null;
		for (String key : fieldPath.split("\\.")) {
			// Stops with null as soon as a segment is missing, or when the previous segment was
			// neither an entry nor basedata, so a path like "billentry.qty.x" fails at "x".
			if (current == null || (property = current.findProperty(key)) == null) {
				return null;
			}
			// Only entries and basedata have a type to descend into; any other property leaves
			// current null for the next segment.
			current = property instanceof EntryProp ? ((EntryProp) property).getItemType()
					: property instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()) : null;
		}
		return property;
	}
}
