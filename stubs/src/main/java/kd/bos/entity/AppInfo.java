// Stand-in for the host platform: an app.
package kd.bos.entity;

public class AppInfo {
	private final String id;
	private final String number;
	private final String orgFunc;

	public AppInfo(String id, String number, String orgFunc) {
		this.id = id;
		this.number = number;
		this.orgFunc = orgFunc;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getOrgFunc() {
		return orgFunc;
	}
}
