// Stand-in machinery: the host's form-meta and entity-object records, made from the metadata files.
package standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public final class FormMetas {
	private FormMetas() {
	}

	/** The metadata id of a form number. */
	public static String id(String number) {
		// Ids here are the number with a prefix, so number can invert them; the host's form-meta
		// ids are generated ones.
		return "meta_" + number;
	}

	public static String number(String id) {
		return id != null && id.startsWith("meta_") ? id.substring(5) : null;
	}

	static Object key(String entity, String number) {
		return "bos_formmeta".equals(entity) ? id(number) : number;
	}

	static DynamicObject record(String entity, String number) {
		JSONObject f = Meta.form(number);
		StringBuilder inherit = new StringBuilder();
		for (String parent : f.getString("inherit") == null ? new String[0] : f.getString("inherit").split(",")) {
			inherit.append(inherit.length() == 0 ? "" : ",").append(id(parent));
		}
		JSONObject r = new JSONObject();
		r.put("id", key(entity, number));
		r.put("number", number);
		r.put("name", f.getString("name"));
		r.put("bizappid", f.getString("app"));
		r.put("modeltype", f.getString("kind"));
		r.put("inheritpath", inherit.toString());
		r.put("istemplate", f.getBooleanValue("template"));
		return Store.fromJson(Meta.type(entity), r);
	}
}
