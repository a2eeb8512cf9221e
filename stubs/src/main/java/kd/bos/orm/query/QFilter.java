// Stand-in for the host platform: a filter condition, evaluated in memory by standin.Query.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	/** Filters joined to this one, in order, each with "and" or "or". */
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? "=" : cp.trim().toLowerCase();
		this.value = value;
	}

	/** A filter written as text: "1=1", "1!=1", or "field op ?" with one parameter. */
	public static QFilter of(String expression, Object... params) {
		String expr = expression.trim();
		if (expr.matches("1\\s*=\\s*1")) {
			return new QFilter("1", "=", 1);
		}
		if (expr.matches("1\\s*(!=|<>)\\s*1")) {
			return new QFilter("1", "!=", 1);
		}
		String[] parts = expr.split("\\s+", 2);
		String rest = parts.length > 1 ? parts[1].replace("?", "").trim() : "=";
		return new QFilter(parts[0], rest, params.length > 0 ? params[0] : null);
	}

	public static QFilter like(String property, String value) {
		return new QFilter(property, "like", value);
	}

	public static QFilter isNull(String property) {
		return new QFilter(property, "is null", null);
	}

	public static QFilter isNotNull(String property) {
		return new QFilter(property, "is not null", null);
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "and", filter });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new Object[] { "or", filter });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public List<Object[]> getNests() {
		return nests;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp).append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
		for (Object[] n : nests) {
			sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
		}
		return sb.toString();
	}
}
