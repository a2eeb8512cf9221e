// Stand-in for the host platform: the link entry of a bill (its source bill ids).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LinkEntryType extends EntryType {
	public DynamicProperty getSBillIdProp() {
		return (DynamicProperty) getProperty("sbillid");
	}
}
