// Stand-in for the host platform: an organisation field control.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
	private String orgFunc;

	public void setOrgFunc(String orgFunc) {
		this.orgFunc = orgFunc;
	}

	public String getOrgFunc() {
		return orgFunc;
	}
}
