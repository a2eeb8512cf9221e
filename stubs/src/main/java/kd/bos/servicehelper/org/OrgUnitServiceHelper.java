// Stand-in for the host platform: the org structure in one view: the admin orgs (bos_adminorg records) whose "org" is a business unit.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	/** The admin orgs under the org (and the org itself first when asked); a new, changeable list. */
	public static List<Long> getAllToOrg(String viewType, String orgFunc, Long orgId, boolean includeSelf) {
		List<Long> ids = new ArrayList<>();
		if (includeSelf) {
			ids.add(orgId);
		}
		for (DynamicObject row : QueryServiceHelper.query("bos_adminorg", "id", new QFilter[] { new QFilter("org", "=", orgId) }, "id")) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}
}
