// Stand-in for the host platform: the main entity of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	private String billNo = "billno";
	private String billType = "billtype";
	private String mainOrg = "org";

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}
}
