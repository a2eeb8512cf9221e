// PLACEHOLDER (issue 8 writes it): stand-in for the host platform.
package kd.bos.servicehelper.user;

import java.util.List;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		throw new UnsupportedOperationException("placeholder");
	}

	public static List<Long> getUserDepartment(Long userId, Boolean includeSub) {
		throw new UnsupportedOperationException("placeholder");
	}
}
