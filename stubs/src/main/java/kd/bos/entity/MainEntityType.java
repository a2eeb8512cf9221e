// Stand-in for the host platform: the main entity of a form, read from metadata/<number>.json.
package kd.bos.entity;

public class MainEntityType extends EntityType {
	private String appId;
	private String inheritPath;
	private String dbRouteKey;
	private String kind;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/** The numbers of the forms this one inherits, nearest first, comma separated; then the metadata ids host templates among them declare. */
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	/** bill, base, dynamic or report. */
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}
}
