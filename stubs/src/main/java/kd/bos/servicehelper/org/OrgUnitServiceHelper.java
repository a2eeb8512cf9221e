// PLACEHOLDER (issue 8 writes it): stand-in for the host platform.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgUnitServiceHelper {
	public static List<Long> getAllToOrg(String viewType, String orgFunc, Long orgId, boolean includeSelf) {
		throw new UnsupportedOperationException("placeholder");
	}
}
