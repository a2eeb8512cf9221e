// Stand-in machinery: reads the form metadata files metadata/<number>.json (with their parents) and builds entity types.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.SubEntryProp;

/**
 * Loads form metadata JSON from metadata/<number>.json on the class path, merges each form onto
 * its parent's merged form, and caches the result. A number with no file is cached as null. type
 * turns a merged form into a cached BillEntityType, BasedataEntityType or MainEntityType, chosen
 * by "kind", with an id property, its fields and nested entries. Both caches are filled under the
 * class lock. When merging, arrays are joined without duplicates and with "-name" removals, nested
 * objects merge key by key, and any other value overrides the parent's.
 */
public final class Meta {
	private static final Map<String, JSONObject> FORMS = new HashMap<>();
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();

	private Meta() {
	}

	public static boolean exists(String number) {
		return number != null && form(number) != null;
	}

	/** The form's metadata merged with its parents': fields, entries, controls and plug-ins (a list item "-name" drops the parent's "name"). */
	public static synchronized JSONObject form(String number) {
		if (number == null) {
			return null;
		}
		if (!FORMS.containsKey(number)) {
			JSONObject own = read(number);
			FORMS.put(number, own == null ? null : merge(own));
		}
		return FORMS.get(number);
	}

	private static JSONObject read(String number) {
		try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
			if (in == null) {
				return null;
			}
			return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static JSONObject merge(JSONObject own) {
		String parent = own.getString("parent");
		JSONObject base = parent == null ? null : form(parent);
		if (base == null) {
			return own;
		}
		JSONObject m = (JSONObject) base.clone();
		m.remove("template");
		m.remove("metaId");
		for (String key : own.keySet()) {
			Object v = own.get(key);
			Object b = base.get(key);
			if (v instanceof JSONArray && b instanceof JSONArray) {
				JSONArray all = new JSONArray();
				all.addAll((JSONArray) b);
				for (Object o : (JSONArray) v) {
					if (o instanceof String && ((String) o).startsWith("-")) {
						all.remove(((String) o).substring(1));
					} else if (!all.contains(o)) {
						all.add(o);
					}
				}
				m.put(key, all);
			} else if (v instanceof JSONObject && b instanceof JSONObject) {
				m.put(key, mergeObjects((JSONObject) b, (JSONObject) v));
			} else {
				m.put(key, v);
			}
		}
		// The chain lists the parent first, then the parent's own chain: for example, a form whose
		// parent is "b", where "b" has inherit "a", gets "b,a".
		m.put("inherit", parent + (base.getString("inherit") == null ? "" : "," + base.getString("inherit")));
		return m;
	}

	private static JSONObject mergeObjects(JSONObject base, JSONObject own) {
		JSONObject m = new JSONObject(true);
		m.putAll(base);
		for (String key : own.keySet()) {
			Object v = own.get(key);
			Object b = base.get(key);
			m.put(key, v instanceof JSONObject && b instanceof JSONObject ? mergeObjects((JSONObject) b, (JSONObject) v) : v);
		}
		return m;
	}

	/** The numbers of all metadata files on the class path. */
	public static List<String> numbers() {
		TreeSet<String> set = new TreeSet<>();
		try {
			Enumeration<URL> roots = Meta.class.getClassLoader().getResources("metadata");
			while (roots.hasMoreElements()) {
				URL url = roots.nextElement();
				if ("file".equals(url.getProtocol())) {
					File[] files = new File(url.toURI()).listFiles();
					for (File f : files == null ? new File[0] : files) {
						if (f.getName().endsWith(".json")) {
							set.add(f.getName().substring(0, f.getName().length() - 5));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return new ArrayList<>(set);
	}

	public static List<String> list(String number, String key) {
		List<String> out = new ArrayList<>();
		JSONObject f = form(number);
		JSONArray a = f == null ? null : f.getJSONArray(key);
		if (a != null) {
			for (Object o : a) {
				out.add(o.toString());
			}
		}
		return out;
	}

	/** The entity type of a form; null when there is no metadata file. */
	public static synchronized MainEntityType type(String number) {
		if (!TYPES.containsKey(number)) {
			JSONObject f = form(number);
			if (f == null) {
				return null;
			}
			String kind = f.getString("kind");
			MainEntityType t = "bill".equals(kind) ? new BillEntityType() : "base".equals(kind) ? new BasedataEntityType() : new MainEntityType();
			TYPES.put(number, t);
			t.setName(number);
			t.setKind(kind);
			t.setDisplayName(new LocaleString(f.getString("name")));
			t.setAlias(f.getString("alias"));
			t.setAppId(f.getString("app"));
			t.setInheritPath(inheritPath(f.getString("inherit")));
			t.setDBRouteKey(f.containsKey("route") ? f.getString("route") : f.getString("app"));
			if (t instanceof BillEntityType && f.containsKey("mainOrg")) {
				((BillEntityType) t).setMainOrg(f.getString("mainOrg"));
			}
			if (t instanceof BillEntityType && f.containsKey("billNo")) {
				((BillEntityType) t).setBillNo(f.getString("billNo"));
			}
			t.addProperty(prop("id", JSON.parseObject("{\"type\":\"" + (f.containsKey("pkType") ? f.getString("pkType") : "long") + "\"}")));
			fill(t, f);
		}
		return TYPES.get(number);
	}

	/** The ancestors' numbers, then the metadata ids ("metaId") that host templates among them declare. */
	private static String inheritPath(String inherit) {
		StringBuilder path = new StringBuilder(inherit == null ? "" : inherit);
		for (String n : path.toString().split(",")) {
			JSONObject own = n.isEmpty() ? null : read(n);
			if (own != null && own.containsKey("metaId")) {
				path.append(',').append(own.getString("metaId"));
			}
		}
		return path.toString();
	}

	private static void fill(EntityType t, JSONObject f) {
		JSONObject fields = f.getJSONObject("fields");
		if (fields != null) {
			for (String key : fields.keySet()) {
				Object def = fields.get(key);
				t.addProperty(prop(key, def instanceof JSONObject ? (JSONObject) def : JSON.parseObject("{\"type\":\"" + def + "\"}")));
			}
		}
		JSONObject entries = f.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				JSONObject e = entries.getJSONObject(key);
				EntryType et = e.getBooleanValue("link") ? new LinkEntryType() : new EntryType();
				et.setName(key);
				et.setAlias(e.getString("alias"));
				et.setDisplayName(new LocaleString(e.containsKey("name") ? e.getString("name") : key));
				et.setParent(t);
				et.addProperty(prop("id", JSON.parseObject("{\"type\":\"long\",\"alias\":\"" + (t instanceof EntryType ? "FDETAILID" : "FENTRYID") + "\"}")));
				et.addProperty(prop("seq", JSON.parseObject("{\"type\":\"integer\"}")));
				fill(et, e);
				EntryProp p = t instanceof EntryType ? new SubEntryProp() : new EntryProp();
				p.setName(key);
				p.setType("entry");
				p.setDisplayName(et.getDisplayName());
				p.setItemType(et);
				p.setAlias(null);
				t.addProperty(p);
			}
		}
	}

	private static DynamicProperty prop(String key, JSONObject def) {
		String type = def.getString("type");
		DynamicProperty p;
		switch (type) {
		case "basedata":
			p = new BasedataProp();
			break;
		case "material":
			p = new MaterielProp();
			break;
		case "masterbasedata":
			p = new MasterBasedataProp();
			break;
		case "org":
			p = new OrgProp();
			((OrgProp) p).setOrgFunc(def.getString("orgFunc"));
			break;
		case "mulbasedata":
			p = new MulBasedataProp();
			DynamicObjectType item = new DynamicObjectType(key);
			item.addProperty(prop("id", JSON.parseObject("{\"type\":\"long\"}")));
			item.addProperty(prop("fbasedataid", JSON.parseObject("{\"type\":\"basedata\",\"ref\":\"" + def.getString("ref") + "\"}")));
			((MulBasedataProp) p).setItemType(item);
			def.put("alias", null);
			break;
		case "price":
			p = new PriceProp();
			break;
		case "amount":
			p = new AmountProp();
			break;
		case "long":
			p = new LongProp();
			break;
		case "bigint":
			p = new BigIntProp();
			break;
		case "muliLangText":
			p = new MuliLangTextProp();
			break;
		default:
			p = new DynamicProperty();
		}
		if (p instanceof BasedataProp) {
			((BasedataProp) p).setBaseEntityId(def.getString("ref"));
		}
		p.setName(key);
		p.setType(type);
		// Without an explicit alias, the column is "F" plus the upper-cased key, so "qty" becomes
		// "FQTY"; mulbasedata puts a null alias into def, so its column is null.
		p.setAlias(def.containsKey("alias") ? def.getString("alias") : "F" + key.toUpperCase());
		p.setTableGroup(def.getString("group"));
		p.setDbIgnore(def.getBooleanValue("dbIgnore"));
		p.setDisplayName(new LocaleString(def.containsKey("name") ? def.getString("name") : key));
		if (def.containsKey("items")) {
			List<Map<String, Object>> items = new ArrayList<>();
			for (Object o : def.getJSONArray("items")) {
				items.add((JSONObject) o);
			}
			p.setItems(items);
		}
		return p;
	}
}
