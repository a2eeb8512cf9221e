// Stand-in for the host platform: the platform services by interface.
package kd.bos.service;

import kd.bos.permission.api.PermissionService;
import standin.Permissions;

public class ServiceFactory {
	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		if (type == PermissionService.class) {
			return (T) new Permissions();
		}
		throw new IllegalArgumentException("no service " + type.getName());
	}
}
