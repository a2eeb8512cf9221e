// Stand-in for the host platform: a field of a form, built from the metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
	private String name;
	private String alias;
	private LocaleString displayName;
	private IDataEntityType parent;
	private String type = "text";
	private String tableGroup;
	private boolean dbIgnore;
	private List<Map<String, Object>> items;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	/** The field type written in the metadata file (text, decimal, basedata, combo, ...). */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTableGroup() {
		return tableGroup;
	}

	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	/** Combo items of the metadata: maps with value and caption. */
	public List<Map<String, Object>> getItems() {
		return items;
	}

	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
	}

	public boolean isDecimal() {
		return "decimal".equals(type) || "price".equals(type) || "amount".equals(type) || "qty".equals(type);
	}

	@SuppressWarnings("rawtypes")
	public Class getPropertyType() {
		if (isDecimal()) {
			return BigDecimal.class;
		}
		switch (type) {
		case "long":
		case "bigint":
			return Long.class;
		case "integer":
			return Integer.class;
		case "boolean":
			return Boolean.class;
		case "date":
		case "datetime":
			return Date.class;
		default:
			return String.class;
		}
	}

	public Object getValueFast(DynamicObject obj) {
		return obj.get(name);
	}

	public Object getValue(DynamicObject obj) {
		return obj.get(name);
	}

	public void setValue(DynamicObject obj, Object value) {
		obj.set(name, value);
	}

	@Override
	public String toString() {
		return name;
	}
}
