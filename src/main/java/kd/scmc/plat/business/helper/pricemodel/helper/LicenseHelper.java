/*
 * Turns the platform license check for an app and form into a map a caller can use to cancel an
 * action.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 取价模型许可检查
 */
public class LicenseHelper {

	/**
	 * 检查应用许可，返回 isCancel（无许可时为true）和 cancelMessage（许可服务给出的提示）
	 */
	public static Map<String, Object> checkLicense(String appId, String formId) {
		LicenseCheckResult check = LicenseServiceHelper.checkLicense(appId, formId);
		Map<String, Object> result = new HashMap<>();
		// isCancel is the negation of the license flag, so true means the action should stop.
		result.put("isCancel", !check.getHasLicense());
		result.put("cancelMessage", check.getMsg());
		return result;
	}
}
