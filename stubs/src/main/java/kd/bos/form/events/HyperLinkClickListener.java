// Stand-in for the host platform: a listener to hyperlink clicks in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent e);
}
