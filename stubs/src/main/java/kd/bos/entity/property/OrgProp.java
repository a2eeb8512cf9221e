// Stand-in for the host platform: an organisation field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
	private String orgFunc;

	public String getOrgFunc() {
		return orgFunc;
	}

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}
}
