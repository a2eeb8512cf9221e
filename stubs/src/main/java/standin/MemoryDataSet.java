// Stand-in machinery: an in-memory kd.bos.algo.DataSet: named columns over rows of values; like the host's, it is read once (copy() gives another reading).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Holds column names over Object[] rows that can be read only once: maps, iterator, select, union,
 * orderBy and a join's finish each take the rows through read(), which throws on a second use,
 * while copy shares the same rows with fresh read state. Each derived data set is a new instance
 * that has not yet been read. A join collects key pairs with on, an optional null-as-zero hint and
 * the output columns, then finish pairs rows in nested loops and pads unmatched LEFT rows with
 * nulls.
 */
public class MemoryDataSet implements DataSet {
	private final List<String> columns;
	private final List<Object[]> rows;
	private boolean read;

	public MemoryDataSet(List<String> columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	/** The rows of a store query, its columns in the order selected. */
	public static MemoryDataSet of(DynamicObjectCollection result) {
		List<String> cols = new ArrayList<>();
		for (IDataEntityProperty p : result.getDynamicObjectType().getProperties()) {
			cols.add(p.getName());
		}
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject r : result) {
			rows.add(cols.stream().map(r::get).toArray());
		}
		return new MemoryDataSet(cols, rows);
	}

	/** The rows, for the one reading a data set allows. */
	private List<Object[]> read() {
		if (read) {
			throw new IllegalStateException("the data set " + columns + " has already been read");
		}
		read = true;
		return rows;
	}

	private int index(String field) {
		int i = columns.indexOf(field.trim());
		if (i < 0) {
			throw new IllegalArgumentException("no field " + field + " in " + columns);
		}
		return i;
	}

	/** The rows as column -> value maps. */
	public List<Map<String, Object>> maps() {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Object[] r : read()) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < r.length; i++) {
				m.put(columns.get(i), r[i]);
			}
			out.add(m);
		}
		return out;
	}

	public Iterator<Row> iterator() {
		return read().stream().map(r -> (Row) new Row() {
			public Object get(String field) {
				return r[index(field)];
			}

			public Long getLong(String field) {
				Object v = get(field);
				return v == null ? null : ((Number) v).longValue();
			}

			public String getString(String field) {
				Object v = get(field);
				return v == null ? null : v.toString();
			}
		}).iterator();
	}

	public DataSet copy() {
		return new MemoryDataSet(columns, rows);
	}

	public DataSet select(String[] fields) {
		int[] at = Arrays.stream(fields).mapToInt(this::index).toArray();
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : read()) {
			out.add(Arrays.stream(at).mapToObj(i -> r[i]).toArray());
		}
		return new MemoryDataSet(Arrays.asList(fields), out);
	}

	/** The rows of both, by position: both must have as many columns. */
	public DataSet union(DataSet other) {
		MemoryDataSet o = (MemoryDataSet) other;
		if (o.columns.size() != columns.size()) {
			throw new IllegalArgumentException("union of " + columns + " and " + o.columns);
		}
		List<Object[]> out = new ArrayList<>(read());
		out.addAll(o.read());
		return new MemoryDataSet(columns, out);
	}

	/** Ordered by "field [asc|desc]" keys; equal rows keep their order. */
	public DataSet orderBy(String[] fields) {
		Comparator<Object[]> cmp = (a, b) -> 0;
		for (String f : fields) {
			String[] w = f.trim().split("\\s+");
			int i = index(w[0]);
			Comparator<Object[]> c = (a, b) -> Query.compare(a[i], b[i]);
			cmp = cmp.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c);
		}
		List<Object[]> out = new ArrayList<>(read());
		out.sort(cmp);
		return new MemoryDataSet(columns, out);
	}

	public JoinDataSet join(DataSet other, JoinType type) {
		MemoryDataSet right = (MemoryDataSet) other;
		List<int[]> on = new ArrayList<>();
		boolean[] nullAsZero = new boolean[1];
		String[][] select = new String[2][];
		return new JoinDataSet() {
			public JoinDataSet on(String leftField, String rightField) {
				on.add(new int[] { index(leftField), right.index(rightField) });
				return this;
			}

			public JoinDataSet hint(JoinHint hint) {
				nullAsZero[0] = hint.isNullAsZero();
				return this;
			}

			public JoinDataSet select(String[] leftFields, String[] rightFields) {
				select[0] = leftFields;
				select[1] = rightFields;
				return this;
			}

			/** Each left row with every right row whose keys equal its keys (null keys match only as zero); LEFT keeps unmatched left rows. */
			public DataSet finish() {
				int[] l = Arrays.stream(select[0]).mapToInt(MemoryDataSet.this::index).toArray();
				int[] r = Arrays.stream(select[1]).mapToInt(right::index).toArray();
				List<String> cols = new ArrayList<>(Arrays.asList(select[0]));
				cols.addAll(Arrays.asList(select[1]));
				List<Object[]> out = new ArrayList<>();
				List<Object[]> rightRows = right.read();
				for (Object[] a : read()) {
					boolean matched = false;
					for (Object[] b : rightRows) {
						if (on.stream().allMatch(k -> same(a[k[0]], b[k[1]]))) {
							out.add(pair(a, l, b, r));
							matched = true;
						}
					}
					if (!matched && type == JoinType.LEFT) {
						out.add(pair(a, l, null, r));
					}
				}
				return new MemoryDataSet(cols, out);
			}

			private boolean same(Object a, Object b) {
				a = a == null && nullAsZero[0] ? 0L : a;
				b = b == null && nullAsZero[0] ? 0L : b;
				return a != null && b != null && Values.same(a, b);
			}
		};
	}

	private static Object[] pair(Object[] a, int[] l, Object[] b, int[] r) {
		Object[] out = new Object[l.length + r.length];
		for (int i = 0; i < l.length; i++) {
			out[i] = a[l[i]];
		}
		for (int i = 0; i < r.length; i++) {
			out[l.length + i] = b == null ? null : b[r[i]];
		}
		return out;
	}

	public void close() {
	}
}
