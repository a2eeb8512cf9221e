// Stand-in for the host platform: a listener to tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent e) {
	}

	default void treeNodeDoubleClick(TreeNodeEvent e) {
	}
}
