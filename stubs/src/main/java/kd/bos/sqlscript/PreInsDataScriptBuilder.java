// PLACEHOLDER (issue 12 writes it): stand-in for the host platform.
package kd.bos.sqlscript;

import java.util.Map;

import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {
	public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String selectFields, String where, String orderBy, String extra) throws Exception {
		throw new UnsupportedOperationException("placeholder");
	}
}
