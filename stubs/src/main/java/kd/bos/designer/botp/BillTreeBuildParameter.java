// Stand-in for the host platform: what a bill's field tree holds.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
	private final MainEntityType entityType;
	private final IDataEntityProperty matchedProperty;
	private boolean includePKField = true;
	private boolean onlyPhysicsField;

	public BillTreeBuildParameter(MainEntityType entityType) {
		this(entityType, null, null);
	}

	public BillTreeBuildParameter(MainEntityType entityType, Object currentEntity, IDataEntityProperty matchedProperty) {
		this.entityType = entityType;
		this.matchedProperty = matchedProperty;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}

	public boolean isOnlyPhysicsField() {
		return onlyPhysicsField;
	}

	public void setOnlyPhysicsField(boolean onlyPhysicsField) {
		this.onlyPhysicsField = onlyPhysicsField;
	}
}
