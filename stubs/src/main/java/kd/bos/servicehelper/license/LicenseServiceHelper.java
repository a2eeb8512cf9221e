// Stand-in for the host platform's licence service: it always refuses.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
	/** Whether the app may be used for the form: never here; the answer carries the refusal message. */
	public static LicenseCheckResult checkLicense(String appId, String formId) {
		return new LicenseCheckResult(false, "当前应用未获得许可，请联系管理员购买许可后使用。");
	}
}
