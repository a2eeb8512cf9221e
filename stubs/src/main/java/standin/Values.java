// Stand-in machinery: value conversion and defaults for the fields of the metadata files.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Values {
	private Values() {
	}

	public static DynamicObjectType itemType(IDataEntityProperty p) {
		if (p instanceof EntryProp) {
			return ((EntryProp) p).getItemType();
		}
		return ((MulBasedataProp) p).getItemType();
	}

	public static Object defaultValue(DynamicProperty p) {
		if (p.isDecimal()) {
			return BigDecimal.ZERO;
		}
		switch (p.getType()) {
		case "boolean":
			return Boolean.FALSE;
		case "integer":
			return 0;
		case "long":
		case "bigint":
			return 0L;
		case "text":
		case "combo":
		case "mulcombo":
			return "";
		case "muliLangText":
			return new OrmLocaleValue();
		default:
			return null;
		}
	}

	public static boolean isEmptyId(Object v) {
		return v == null || "".equals(v) || "0".equals(v.toString());
	}

	/** The value as the field holds it; base data is kept by id or by object. */
	public static Object convert(DynamicProperty p, Object v) {
		if (v instanceof DynamicObject || p instanceof EntryProp || p instanceof MulBasedataProp) {
			return v;
		}
		if (p instanceof BasedataProp) {
			return isEmptyId(v) ? null : pk(v);
		}
		if (p.isDecimal()) {
			return v == null || "".equals(v) ? BigDecimal.ZERO : (v instanceof BigDecimal ? v : new BigDecimal(v.toString()));
		}
		if (v == null) {
			return null;
		}
		switch (p.getType()) {
		case "muliLangText":
			return v instanceof ILocaleString ? v : new OrmLocaleValue(v.toString());
		case "boolean":
			return v instanceof Boolean ? v : ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
		case "integer":
			return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
		case "long":
		case "bigint":
			return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
		case "date":
		case "datetime":
			return v instanceof Date ? v : date(v.toString());
		case "text":
		case "combo":
		case "mulcombo":
			return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
		default:
			return v;
		}
	}

	/** A primary key as the store keeps it: whole numbers as Long, other text as it is. */
	public static Object pk(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Number && !(v instanceof BigDecimal && ((BigDecimal) v).scale() > 0)) {
			return ((Number) v).longValue();
		}
		if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
			return Long.valueOf((String) v);
		}
		return v;
	}

	public static Date date(String s) {
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern).parse(s);
			} catch (ParseException e) {
				// next pattern
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	/** The value as it is compared and printed: records by id, texts as text, numbers as decimals. */
	public static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return v;
	}

	public static String text(Object v) {
		v = plain(v);
		if (v == null) {
			return "";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
		}
		if (v instanceof Iterable) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (Iterable<?>) v) {
				if (sb.length() > 1) {
					sb.append(", ");
				}
				sb.append(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid") ? text(((DynamicObject) o).get("fbasedataid")) : text(o));
			}
			return sb.append(']').toString();
		}
		return v.toString();
	}

	/** True when two values are the same for the user: records by id, numbers by value. */
	public static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return (a == null || "".equals(a)) && (b == null || "".equals(b));
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return bool(a) == bool(b);
		}
		if (a instanceof Number || b instanceof Number) {
			return a.toString().equals(b.toString()) || (isNumber(a.toString()) && isNumber(b.toString())
					&& new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0);
		}
		return a.equals(b);
	}

	static boolean bool(Object v) {
		return v instanceof Boolean ? (Boolean) v : ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	static boolean isNumber(String s) {
		return s.matches("-?\\d+(\\.\\d+)?");
	}

	/** The value as the console prints it: records by id with their number or name. */
	public static String display(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			String label = o.containsProperty("number") ? o.getString("number") : o.containsProperty("name") ? o.getString("name") : null;
			return text(o.getPkValue()) + (label == null || label.isEmpty() ? "" : " (" + label + ")");
		}
		return text(v);
	}
}
