// Stand-in for the host platform: a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
	private final List<TreeNodeClickListener> listeners = new ArrayList<>();
	private final List<TreeNode> nodes = new ArrayList<>();

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		listeners.add(listener);
	}

	public List<TreeNodeClickListener> getTreeNodeClickListeners() {
		return listeners;
	}

	public void deleteAllNodes() {
		nodes.clear();
	}

	public void addNode(TreeNode node) {
		nodes.add(node);
	}

	public List<TreeNode> getNodes() {
		return nodes;
	}

	@Override
	public String describe() {
		return nodes.isEmpty() ? null : nodes.size() + " node(s)";
	}
}
