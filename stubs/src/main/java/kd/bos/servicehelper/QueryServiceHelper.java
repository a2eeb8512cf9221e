// Stand-in for the host platform: queries plain rows from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return Query.query(entity, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return Query.query(entity, selectFields, filters, orderBy);
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The rows of a query as an in-memory data set. */
	public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		// algoKey is ignored here, unlike the platform, which uses it as the data set's key.
		return standin.MemoryDataSet.of(query(entity, selectFields, filters, orderBy));
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !query(entity, "id", filters).isEmpty();
	}
}
