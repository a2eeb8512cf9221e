// Stand-in for the host platform: the current user (the data file's context) and a user's departments (bos_user "depts").
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** The departments the user belongs to; sub-departments are not kept apart here. */
	public static List<Long> getUserDepartment(Long userId, Boolean includeSub) {
		List<Long> ids = new ArrayList<>();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		if (user != null) {
			for (DynamicObject row : user.getDynamicObjectCollection("depts")) {
				ids.add(row.getLong("fbasedataid"));
			}
		}
		return ids;
	}
}
