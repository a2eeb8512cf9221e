// Stand-in for the host platform: the orgs the user is granted (see standin.Permissions).
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import standin.Permissions;

public class PermissionServiceHelper {
	public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String formId, String permItemId) {
		return new Permissions().getAllPermOrgs(userId, appId, formId, permItemId);
	}
}
