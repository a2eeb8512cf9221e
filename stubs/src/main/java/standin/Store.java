// Stand-in machinery: the in-memory store of records per entity that stands in for the database, seeded from a data file.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {
	private static Store instance = new Store();
	private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
	private JSONObject data = new JSONObject(true);
	private long nextId = 1_000_000_000_000L;
	private long nextRowId = 900_000_000_000L;

	private Store() {
	}

	public static Store get() {
		return instance;
	}

	/** Empties the store and the session. */
	public static void reset() {
		instance = new Store();
		Session.reset();
	}

	/** Seeds the store from a data file, or from all data files of a folder (their tables and sections joined). */
	public static void loadFile(String path) {
		loadFile(path, false);
	}

	/** The same, added to what is loaded (records with the same id replace earlier ones) or into an emptied store. */
	public static void loadFile(String path, boolean added) {
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.isDirectory(Paths.get(path)) ? Files.list(Paths.get(path)) : java.util.stream.Stream.of(Paths.get(path))) {
			JSONObject all = new JSONObject(true);
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
				JSONObject one = JSON.parseObject(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), Feature.OrderedField);
				join(all, one);
			}
			if (!added) {
				reset();
			}
			add(all);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + path + ": " + e.getMessage());
		}
	}

	/** Empties the store and seeds it from a data file's text. */
	public static void load(String json) {
		reset();
		add(JSON.parseObject(json, Feature.OrderedField));
	}

	private static void add(JSONObject root) {
		join(instance.data, root);
		for (String entity : root.keySet()) {
			Object rows = root.get(entity);
			if (rows instanceof JSONArray && Meta.exists(entity)) {
				for (Object row : (JSONArray) rows) {
					DynamicObject obj = fromJson(Meta.type(entity), (JSONObject) row);
					instance.rowIds(obj);
					instance.put(obj);
				}
			}
		}
	}

	/** Gives a loaded record's entry rows their ids, apart from the ids that new records get. */
	private void rowIds(DynamicObject obj) {
		for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
			if (p instanceof EntryProp) {
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					if (Values.isEmptyId(row.getPkValue())) {
						row.setPkValue(nextRowId++);
					}
					rowIds(row);
				}
			}
		}
	}

	/** Joins a data file into another: tables add their records, sections their keys, at every level. */
	private static void join(JSONObject all, JSONObject one) {
		for (String key : one.keySet()) {
			Object v = one.get(key);
			if (v instanceof JSONArray && all.get(key) instanceof JSONArray) {
				all.getJSONArray(key).addAll((JSONArray) v);
			} else if (v instanceof JSONObject && all.get(key) instanceof JSONObject) {
				join(all.getJSONObject(key), (JSONObject) v);
			} else {
				all.put(key, v);
			}
		}
	}

	/** A section of the data file that is not a table (context, app parameters, ...). */
	public JSONObject section(String key) {
		JSONObject s = data.getJSONObject(key);
		return s == null ? new JSONObject() : s;
	}

	public JSONObject data() {
		return data;
	}

	public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
		DynamicObject obj = new DynamicObject(type);
		for (String key : json.keySet()) {
			IDataEntityProperty p = type.getProperty(key);
			Object v = json.get(key);
			if ((p instanceof EntryProp || p instanceof MulBasedataProp) && v instanceof JSONArray) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
				int seq = 1;
				for (Object r : (JSONArray) v) {
					JSONObject rj = r instanceof JSONObject ? (JSONObject) r : new JSONObject().fluentPut("fbasedataid", r);
					DynamicObject row = fromJson(rows.getDynamicObjectType(), rj);
					if (p instanceof EntryProp && !rj.containsKey("seq")) {
						row.set("seq", seq);
					}
					seq++;
					rows.add(row);
				}
			} else if (p == null && !key.endsWith("_id")) {
				throw new IllegalArgumentException(type.getName() + " has no field " + key);
			} else {
				obj.set(key, v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v);
			}
		}
		return obj;
	}

	public synchronized long newId() {
		return nextId++;
	}

	private Map<Object, DynamicObject> table(String entity) {
		Map<Object, DynamicObject> t = tables.get(entity);
		if (t == null) {
			t = new LinkedHashMap<>();
			tables.put(entity, t);
			if ("bos_formmeta".equals(entity) || "bos_entityobject".equals(entity)) {
				for (String number : Meta.numbers()) {
					t.put(FormMetas.key(entity, number), FormMetas.record(entity, number));
				}
			}
		}
		return t;
	}

	/** The stored records of an entity (live: what is changed here is changed in the store). */
	public List<DynamicObject> all(String entity) {
		return new ArrayList<>(table(entity).values());
	}

	/** The stored record (live), or null. */
	public DynamicObject find(String entity, Object pk) {
		if (entity == null || pk == null) {
			return null;
		}
		return table(entity).get(Values.pk(pk));
	}

	/** A copy of the stored record, or null. */
	public DynamicObject load(String entity, Object pk) {
		DynamicObject o = find(entity, pk);
		return o == null ? null : copy(o);
	}

	/** Stores a copy of the record: new records and rows (id 0) get new ids first. */
	public void save(DynamicObject obj) {
		assignIds(obj);
		put(copy(obj));
	}

	private void put(DynamicObject obj) {
		if (Values.isEmptyId(obj.getPkValue())) {
			obj.setPkValue(newId());
		}
		table(obj.getDataEntityType().getName()).put(Values.pk(obj.getPkValue()), obj);
	}

	public void delete(String entity, Object pk) {
		table(entity).remove(Values.pk(pk));
	}

	public void assignIds(DynamicObject obj) {
		if (Values.isEmptyId(obj.getPkValue())) {
			obj.setPkValue(newId());
		}
		for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
			if (p instanceof EntryProp) {
				int seq = 1;
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					assignIds(row);
					row.set("seq", seq++);
				}
			}
		}
	}

	/** A deep copy: own values and entry rows; referenced records stay shared. */
	public static DynamicObject copy(DynamicObject src) {
		DynamicObject c = new DynamicObject(src.getDynamicObjectType());
		for (Map.Entry<String, Object> e : src.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection from = (DynamicObjectCollection) v;
				DynamicObjectCollection to = c.getDynamicObjectCollection(e.getKey());
				if (to == null) {
					to = new DynamicObjectCollection(from.getDynamicObjectType(), c);
					c.values().put(e.getKey(), to);
				}
				for (DynamicObject row : from) {
					to.add(copy(row));
				}
			} else {
				c.values().put(e.getKey(), v);
			}
		}
		return c;
	}
}
