// Stand-in for the host platform: entity types and link sets from the metadata files.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String number) {
		MainEntityType t = Meta.type(number);
		if (t == null) {
			throw new IllegalArgumentException("no metadata for " + number);
		}
		return t;
	}

	public static LinkSetElement getLinkSet(String number) {
		return LinkSetElement.of(number);
	}
}
