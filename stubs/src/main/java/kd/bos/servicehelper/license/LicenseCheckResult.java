// Stand-in for the host platform: the answer of the licence service.
package kd.bos.servicehelper.license;

public class LicenseCheckResult {
	private final boolean hasLicense;
	private final String msg;

	public LicenseCheckResult(boolean hasLicense, String msg) {
		this.hasLicense = hasLicense;
		this.msg = msg;
	}

	public boolean getHasLicense() {
		return hasLicense;
	}

	public String getMsg() {
		return msg;
	}
}
