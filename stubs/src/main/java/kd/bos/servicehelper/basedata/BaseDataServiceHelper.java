// PLACEHOLDER (issue 8 writes it): stand-in for the host platform.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	public static QFilter getBaseDataFilter(String entity, Long orgId) {
		throw new UnsupportedOperationException("placeholder");
	}

	public static List<Long> getAssistMUListResult(Long masterMaterialId, Long srcUnitId, String kind) {
		throw new UnsupportedOperationException("placeholder");
	}
}
