// Stand-in machinery: permissions from the data file's "permissions" section: {"<userId>": {"orgs": [ids] or "all", "addNewForms": [form numbers]}}.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;

public class Permissions implements PermissionService {
	private static JSONObject of(long userId) {
		JSONObject p = Store.get().section("permissions").getJSONObject(String.valueOf(userId));
		return p == null ? new JSONObject() : p;
	}

	public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
		Object orgs = of(userId).get("orgs");
		List<Long> ids = new ArrayList<>();
		if (orgs instanceof JSONArray) {
			for (Object o : (JSONArray) orgs) {
				ids.add(Long.valueOf(o.toString()));
			}
		}
		return new HasPermOrgResult("all".equals(orgs), ids);
	}

	public boolean isBindingAddNewPerm(String entityNumber) {
		JSONArray forms = of(Long.parseLong(kd.bos.context.RequestContext.get().getUserId())).getJSONArray("addNewForms");
		return forms != null && forms.contains(entityNumber);
	}
}
