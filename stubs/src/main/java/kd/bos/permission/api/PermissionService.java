// Stand-in for the host platform: the permission service.
package kd.bos.permission.api;

public interface PermissionService {
	HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId);

	boolean isBindingAddNewPerm(String entityNumber);
}
