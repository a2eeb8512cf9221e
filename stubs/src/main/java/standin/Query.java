// Stand-in machinery: runs queries on the store: filters evaluated in memory, entry rows flattened, rows ordered.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
	private Query() {
	}

	/** The stored records (copies) that pass the filters, ordered. */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject o : Store.get().all(entity)) {
			if (test(o, null, filters)) {
				out.add(Store.copy(o));
			}
		}
		sort(out, orderBy);
		return out;
	}

	/** Plain rows with the selected columns: one per record, or one per entry row when an entry is selected. */
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		MainEntityType type = Meta.type(entity);
		if (type == null) {
			throw new IllegalArgumentException("no metadata for " + entity);
		}
		Map<String, String> columns = columns(type, selectFields);
		String entry = null;
		for (String path : columns.values()) {
			String e = entryOf(type, path);
			if (e != null) {
				entry = e;
			}
		}
		DynamicObjectType rowType = new DynamicObjectType(entity);
		for (String alias : columns.keySet()) {
			DynamicProperty p = new DynamicProperty();
			p.setName(alias);
			p.setType("any");
			rowType.addProperty(p);
		}
		DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
		for (DynamicObject o : Store.get().all(entity)) {
			List<DynamicObject> rows = new ArrayList<>();
			if (entry != null) {
				rows.addAll(o.getDynamicObjectCollection(entry));
			}
			if (rows.isEmpty()) {
				rows.add(null);
			}
			for (DynamicObject row : rows) {
				Scope scope = new Scope(entry, row);
				if (test(o, scope, filters)) {
					DynamicObject r = new DynamicObject(rowType);
					for (Map.Entry<String, String> c : columns.entrySet()) {
						List<Object> vs = values(o, c.getValue(), scope);
						r.values().put(c.getKey(), vs.isEmpty() ? null : Values.plain(vs.get(0)));
					}
					out.add(r);
				}
			}
		}
		sort(out, orderBy);
		return out;
	}

	/** alias -> path of the selected columns ("a.b as c", "a.b c", "*"). */
	public static Map<String, String> columns(MainEntityType type, String selectFields) {
		Map<String, String> cols = new LinkedHashMap<>();
		for (String part : (selectFields == null ? "" : selectFields).split(",")) {
			String s = part.trim();
			if (s.isEmpty()) {
				continue;
			}
			if ("*".equals(s)) {
				for (IDataEntityProperty p : type.getProperties()) {
					if (!(p instanceof EntryProp)) {
						cols.put(p.getName(), p.getName());
					}
				}
				continue;
			}
			String[] w = s.split("\\s+(?i:as\\s+)?");
			cols.put(w.length > 1 ? w[w.length - 1] : w[0], w[0]);
		}
		if (cols.isEmpty()) {
			cols.put("id", "id");
		}
		return cols;
	}

	/** The entry a path runs through ("billentry.price", or a bare entry field). */
	static String entryOf(MainEntityType type, String path) {
		String head = path.split("\\.")[0];
		IDataEntityProperty p = type.getProperty(head);
		if (p instanceof EntryProp) {
			return head;
		}
		if (p == null) {
			for (IDataEntityProperty e : type.getProperties()) {
				if (e instanceof EntryProp && ((EntryProp) e).getItemType().getProperty(head) != null) {
					return e.getName();
				}
			}
		}
		return null;
	}

	/** The entry row a flattened query row stands for. */
	public static class Scope {
		final String entry;
		final DynamicObject row;

		public Scope(String entry, DynamicObject row) {
			this.entry = entry;
			this.row = row;
		}
	}

	/** The values a path reaches from a record: several when it runs through entry rows. */
	public static List<Object> values(DynamicObject obj, String path, Scope scope) {
		List<Object> out = new ArrayList<>();
		collect(obj, path, scope, out);
		return out;
	}

	private static void collect(Object cur, String path, Scope scope, List<Object> out) {
		if (!(cur instanceof DynamicObject)) {
			return;
		}
		DynamicObject obj = (DynamicObject) cur;
		if (obj.values().containsKey(path) && !(obj.values().get(path) instanceof DynamicObjectCollection)) {
			out.add(obj.get(path));
			return;
		}
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		String rest = dot < 0 ? null : path.substring(dot + 1);
		IDataEntityProperty p = obj.getDynamicObjectType().getProperty(head);
		if (p == null && obj.getDataEntityType() instanceof MainEntityType) {
			String entry = entryOf((MainEntityType) obj.getDataEntityType(), path);
			if (entry != null && !entry.equals(head)) {
				collect(obj, entry + "." + path, scope, out);
				return;
			}
		}
		if (p == null && head.endsWith("_id")) {
			out.add(obj.get(head));
			return;
		}
		Object v = obj.get(head);
		if (v instanceof DynamicObjectCollection) {
			Collection<DynamicObject> rows = (DynamicObjectCollection) v;
			if (scope != null && head.equals(scope.entry)) {
				rows = new ArrayList<>();
				if (scope.row != null) {
					rows.add(scope.row);
				}
			}
			for (DynamicObject row : rows) {
				if (rest == null) {
					out.add(row);
				} else if (row.containsProperty("fbasedataid") && !row.containsProperty(rest.split("\\.")[0])) {
					collect(row.get("fbasedataid"), rest, null, out);
				} else {
					collect(row, rest, null, out);
				}
			}
			return;
		}
		if (rest == null) {
			out.add(v);
		} else if ("id".equals(rest) && v == null) {
			out.add(null);
		} else {
			collect(v, rest, null, out);
		}
	}

	public static boolean test(DynamicObject obj, Scope scope, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !test(obj, scope, f)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean test(DynamicObject obj, Scope scope, QFilter f) {
		boolean result = testOne(obj, scope, f);
		for (Object[] nest : f.getNests()) {
			boolean next = test(obj, scope, (QFilter) nest[1]);
			result = "and".equals(nest[0]) ? result && next : result || next;
		}
		return result;
	}

	private static boolean testOne(DynamicObject obj, Scope scope, QFilter f) {
		if ("1".equals(f.getProperty())) {
			return "=".equals(f.getCP());
		}
		List<Object> vs = values(obj, f.getProperty(), scope);
		if (vs.isEmpty()) {
			vs.add(null);
		}
		String cp = f.getCP();
		if ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp) || "not like".equals(cp)) {
			String positive = "not in".equals(cp) ? "in" : "not like".equals(cp) ? "like" : "=";
			for (Object v : vs) {
				if (!match(v, positive, f.getValue())) {
					return true;
				}
			}
			return false;
		}
		for (Object v : vs) {
			if (match(v, cp, f.getValue())) {
				return true;
			}
		}
		return false;
	}

	public static boolean match(Object v, String cp, Object value) {
		v = Values.plain(v);
		value = Values.plain(value);
		switch (cp) {
		case "=":
			return same(v, value);
		case "in":
			for (Object o : items(value)) {
				if (same(v, o)) {
					return true;
				}
			}
			return false;
		case "like":
			return v != null && value != null && v.toString().matches(likePattern(value.toString()));
		case "ftlike":
			if (v == null || value == null) {
				return false;
			}
			for (String token : v.toString().split("[,;\\s]+")) {
				if (token.equals(value.toString())) {
					return true;
				}
			}
			return v.toString().contains(value.toString());
		case "is null":
			return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
		case "is not null":
			return !match(v, "is null", null);
		case ">":
			return compare(v, value) > 0;
		case ">=":
			return compare(v, value) >= 0;
		case "<":
			return compare(v, value) < 0;
		case "<=":
			return compare(v, value) <= 0;
		default:
			throw new IllegalArgumentException("unknown compare operator " + cp);
		}
	}

	/** An empty reference is stored as id 0, so it equals 0. */
	private static boolean same(Object v, Object value) {
		return Values.same(v, value) || v == null && Values.same(value, 0L);
	}

	static List<Object> items(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				list.add(o);
			}
		} else if (value instanceof long[]) {
			for (long o : (long[]) value) {
				list.add(o);
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	private static String likePattern(String like) {
		StringBuilder sb = new StringBuilder("(?s)");
		for (char c : like.toCharArray()) {
			sb.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		a = Values.plain(a);
		b = Values.plain(b);
		if (a == null || b == null) {
			// A null here ranks below every value, so a null field passes "<" and "<=" filters; a
			// SQL comparison with NULL is never true.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		if ((a instanceof Number || Values.isNumber(a.toString())) && (b instanceof Number || Values.isNumber(b.toString()))) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Orders rows by "field [asc|desc], ..." */
	public static void sort(List<DynamicObject> rows, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<DynamicObject> cmp = null;
		for (String part : orderBy.split(",")) {
			String[] w = part.trim().split("\\s+");
			boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
			Comparator<DynamicObject> c = (x, y) -> {
				List<Object> a = values(x, w[0], null);
				List<Object> b = values(y, w[0], null);
				return compare(a.isEmpty() ? null : a.get(0), b.isEmpty() ? null : b.get(0));
			};
			if (desc) {
				c = c.reversed();
			}
			cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		rows.sort(cmp);
	}
}
