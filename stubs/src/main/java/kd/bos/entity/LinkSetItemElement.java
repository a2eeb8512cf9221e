// Stand-in for the host platform: one link of a bill's link set.
package kd.bos.entity;

public class LinkSetItemElement {
	private String linkEntityKey;

	public String getLinkEntityKey() {
		return linkEntityKey;
	}

	public void setLinkEntityKey(String linkEntityKey) {
		this.linkEntityKey = linkEntityKey;
	}
}
