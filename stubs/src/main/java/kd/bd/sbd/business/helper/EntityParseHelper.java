// Stand-in for the base-data app of the host: full captions of fields ("entry caption.field caption").
package kd.bd.sbd.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class EntityParseHelper {
	/** The captions along a field path ("billentry.material.name" gives entry.material.name captions). */
	public static String buildPropFullCaption(MainEntityType type, String path) {
		if (path == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		EntityType cur = type;
		for (String part : path.split("\\.")) {
			IDataEntityProperty p = cur == null ? null : cur.findProperty(part);
			if (p == null) {
				return sb.length() == 0 ? path : sb.append('.').append(part).toString();
			}
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(p.getDisplayName());
			cur = p instanceof kd.bos.entity.property.EntryProp ? ((kd.bos.entity.property.EntryProp) p).getItemType()
					: p instanceof BasedataProp ? ((BasedataProp) p).getComplexType() : null;
		}
		return sb.toString();
	}

	/** The caption of a field, with its entry's caption in front for an entry field. */
	public static String buildPropFullCaption(DynamicProperty p) {
		if (p == null) {
			return null;
		}
		IDataEntityType parent = p.getParent();
		return parent instanceof EntryType ? parent.getDisplayName() + "." + p.getDisplayName() : p.getDisplayName().toString();
	}
}
