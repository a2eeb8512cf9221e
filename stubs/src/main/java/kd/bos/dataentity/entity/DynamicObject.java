// Stand-in for the host platform: a data object (bill, base data record, entry row or query row).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Store;
import standin.Values;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final DataEntityState state = new DataEntityState();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public IDataEntityType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** The raw values as they are stored (base data by id or by object). */
	public Map<String, Object> values() {
		return values;
	}

	public boolean containsProperty(String key) {
		return values.containsKey(key) || type.getProperty(key) != null;
	}

	public Object getPkValue() {
		return get("id");
	}

	public void setPkValue(Object pk) {
		set("id", pk);
	}

	public Object get(String key) {
		IDataEntityProperty p = type.getProperty(key);
		if (values.containsKey(key) || p != null) {
			return read(key, p);
		}
		if (key.endsWith("_id")) {
			String ref = key.substring(0, key.length() - 3);
			if (type.getProperty(ref) instanceof BasedataProp || values.get(ref) instanceof DynamicObject) {
				Object v = values.get(ref);
				return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : (v == null ? 0L : v);
			}
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = get(key.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(key.substring(dot + 1));
			}
			if (head instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) head;
				return rows.isEmpty() ? null : rows.get(0).get(key.substring(dot + 1));
			}
			return null;
		}
		// A key that is neither stored nor a property of the type, nor an "_id" of a base data
		// field, nor a dotted path, gives null in this stub, while the platform's DynamicObject
		// throws for a property its type does not have.
		return null;
	}

	private Object read(String key, IDataEntityProperty p) {
		Object v = values.get(key);
		if (p instanceof EntryProp || p instanceof MulBasedataProp) {
			if (!(v instanceof DynamicObjectCollection)) {
				DynamicObjectCollection rows = new DynamicObjectCollection(Values.itemType(p), this);
				values.put(key, rows);
				v = rows;
			}
			return v;
		}
		if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
			return Store.get().find(((BasedataProp) p).getBaseEntityId(), v);
		}
		if (v == null && p instanceof DynamicProperty && !(values.containsKey(key) && "combo".equals(((DynamicProperty) p).getType()))) {
			return Values.defaultValue((DynamicProperty) p);
		}
		return v;
	}

	public void set(String key, Object value) {
		IDataEntityProperty p = type.getProperty(key);
		if (p == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
			values.put(key.substring(0, key.length() - 3), Values.isEmptyId(value) ? null : value);
			return;
		}
		values.put(key, p instanceof DynamicProperty ? Values.convert((DynamicProperty) p, value) : value);
	}

	public String getString(String key) {
		Object v = get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	public long getLong(String key) {
		Object v = get(key);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String && !((String) v).isEmpty()) {
			return Long.parseLong((String) v);
		}
		return 0L;
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public BigDecimal getBigDecimal(String key) {
		Object v = get(key);
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v == null || "".equals(v)) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(v.toString());
	}

	public Date getDate(String key) {
		Object v = get(key);
		return v instanceof Date ? (Date) v : null;
	}

	public DynamicObject getDynamicObject(String key) {
		Object v = get(key);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object v = get(key);
		return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
	}

	public ILocaleString getLocaleString(String key) {
		Object v = get(key);
		if (v instanceof ILocaleString) {
			return (ILocaleString) v;
		}
		return new OrmLocaleValue(v == null ? null : v.toString());
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
