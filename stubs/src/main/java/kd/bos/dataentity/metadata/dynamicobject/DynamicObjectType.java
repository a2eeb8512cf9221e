// Stand-in for the host platform: the type of a data object, with its ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private String name;
	private LocaleString displayName;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private IDataEntityType parent;

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String key) {
		return properties.get(key);
	}

	public void addProperty(IDataEntityProperty p) {
		properties.add(p);
		if (p instanceof DynamicProperty) {
			((DynamicProperty) p).setParent(this);
		}
	}

	public ISimpleProperty getPrimaryKey() {
		IDataEntityProperty p = properties.get("id");
		return p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
	}

	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return name;
	}
}
