// Stand-in for the host platform: builds insert statements from the stored records of a table (an entity's alias, its split "_<group>" tables and its "_L" language table).
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import standin.Meta;
import standin.Store;
import standin.Values;

public class PreInsDataScriptBuilder {
	private static final Pattern IN = Pattern.compile("(?i)\\s*(\\w+)\\s+in\\s*\\((.+)\\)\\s*");

	/** The "sql" key holds one insert statement a row of the table that passes the "COLUMN in (...)" condition; like a database, it refuses an empty "in ()". */
	public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String selectFields, String where, String orderBy, String extra) throws Exception {
		// Only a single "COLUMN in (...)" condition is understood here, and anything else throws.
		// Rows come from the stored records in their stored order, so orderBy and extra play no
		// part and route only appears in the error text, whereas the host reads the rows from that
		// route's database.
		Matcher m = IN.matcher(where);
		if (!m.matches()) {
			throw new Exception("unsupported condition: " + where);
		}
		List<String> wanted = new ArrayList<>();
		for (String v : m.group(2).split(",")) {
			wanted.add(v.trim().replaceAll("^'|'$", "").replace("''", "'"));
		}
		List<String> columns = new ArrayList<>();
		for (String c : selectFields.split(",")) {
			columns.add(c.trim().toUpperCase());
		}
		List<Map<String, Object>> rows = rows(table.toUpperCase());
		if (rows == null) {
			throw new Exception("no table " + table + " in route " + route);
		}
		StringBuilder sql = new StringBuilder();
		for (Map<String, Object> row : rows) {
			if (!wanted.contains(Values.text(row.get(m.group(1).toUpperCase())))) {
				continue;
			}
			StringBuilder values = new StringBuilder();
			for (String c : columns) {
				values.append(values.length() == 0 ? "" : ",").append(literal(row.get(c)));
			}
			sql.append("INSERT INTO ").append(table).append(" (").append(String.join(",", columns)).append(") VALUES (").append(values).append(");")
					.append(System.lineSeparator());
		}
		Map<String, Object> result = new HashMap<>();
		result.put("sql", sql.toString());
		return result;
	}

	/** The rows of a table, column -> value, from every form whose entities store there; null when none does. */
	private static List<Map<String, Object>> rows(String table) {
		List<Map<String, Object>> rows = null;
		for (String number : Meta.numbers()) {
			MainEntityType type = Meta.type(number);
			for (EntityType e : type.getAllEntities().values()) {
				String alias = e.getAlias() == null ? null : e.getAlias().toUpperCase();
				if (alias == null || !table.startsWith(alias)) {
					continue;
				}
				String suffix = table.substring(alias.length());
				if (!suffix.isEmpty() && !hasTable(e, suffix)) {
					continue;
				}
				rows = rows == null ? new ArrayList<>() : rows;
				for (DynamicObject record : Store.get().all(number)) {
					collect(record, type, e.getName(), null, suffix, rows);
				}
			}
		}
		return rows;
	}

	private static boolean hasTable(EntityType e, String suffix) {
		for (IDataEntityProperty p : e.getProperties()) {
			if ("_L".equals(suffix) ? p instanceof MuliLangTextProp : suffix.equals("_" + ((DynamicProperty) p).getTableGroup())) {
				return true;
			}
		}
		return false;
	}

	private static void collect(DynamicObject obj, EntityType type, String entity, DynamicObject parent, String suffix, List<Map<String, Object>> rows) {
		if (type.getName().equals(entity)) {
			rows.add(columns(obj, type, parent, suffix));
			return;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					collect(row, ((EntryProp) p).getItemType(), entity, obj, suffix, rows);
				}
			}
		}
	}

	private static Map<String, Object> columns(DynamicObject obj, EntityType type, DynamicObject parent, String suffix) {
		Map<String, Object> cols = new LinkedHashMap<>();
		IDataEntityProperty pk = type.getPrimaryKey();
		if (parent != null) {
			cols.put(parent.getDynamicObjectType().getPrimaryKey().getAlias().toUpperCase(), parent.getPkValue());
		}
		if ("_L".equals(suffix)) {
			cols.put("FPKID", obj.getPkValue() + "_" + ILocaleString.DEFAULT);
			cols.put("FLOCALEID", ILocaleString.DEFAULT);
		}
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty dp = (DynamicProperty) p;
			boolean inTable = "_L".equals(suffix) ? p instanceof MuliLangTextProp : suffix.isEmpty() ? dp.getTableGroup() == null : suffix.equals("_" + dp.getTableGroup());
			if (dp.getAlias() != null && !dp.isDbIgnore() && !(obj.get(p.getName()) instanceof DynamicObjectCollection) && (inTable || p == pk)) {
				cols.put(dp.getAlias().toUpperCase(), Values.plain(obj.get(p.getName())));
			}
		}
		return cols;
	}

	private static String literal(Object v) {
		if (v == null) {
			return "NULL";
		}
		if (v instanceof Number) {
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "'1'" : "'0'";
		}
		String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
		return "'" + text.replace("'", "''") + "'";
	}
}
