// Stand-in for the host platform: what a field tree holds.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {
	private boolean includePKField = true;
	private boolean onlyPhysicsField;
	private boolean includeParentEntity = true;
	private boolean includeChildEntity = true;
	private final List<Class<?>> matchedClassTypes = new ArrayList<>();
	private IDataEntityProperty matchedProperty;

	public PropTreeBuildOption() {
	}

	public PropTreeBuildOption(Object currentEntity, Object match) {
		if (match instanceof Class) {
			matchedClassTypes.add((Class<?>) match);
		} else if (match instanceof IDataEntityProperty) {
			matchedProperty = (IDataEntityProperty) match;
			matchedClassTypes.add(match.getClass());
		}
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

	public boolean isIncludeParentEntity() {
		return includeParentEntity;
	}

	public void setIncludeParentEntity(boolean includeParentEntity) {
		this.includeParentEntity = includeParentEntity;
	}

	public boolean isIncludeChildEntity() {
		return includeChildEntity;
	}

	public void setIncludeChildEntity(boolean includeChildEntity) {
		this.includeChildEntity = includeChildEntity;
	}

	public void addMatchedClassTypes(Class<?> type) {
		matchedClassTypes.add(type);
	}

	public List<Class<?>> getMatchedClassTypes() {
		return matchedClassTypes;
	}

	public IDataEntityProperty getMatchedProperty() {
		return matchedProperty;
	}

	/** Whether a field goes in the tree: any field, or one of the matched types. */
	public boolean matches(IDataEntityProperty p) {
		if (matchedClassTypes.isEmpty()) {
			return true;
		}
		for (Class<?> c : matchedClassTypes) {
			if (c == p.getClass()) {
				return true;
			}
		}
		return false;
	}
}
