// Stand-in for the host platform: a field that refers to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

public class BasedataProp extends DynamicProperty {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public EntityType getComplexType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
	}
}
