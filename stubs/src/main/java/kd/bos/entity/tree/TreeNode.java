// Stand-in for the host platform: a node of a tree (of fields, for the field pickers).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String id;
	private String text;
	private String parentid;
	private boolean isOpened;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	/** The children, or null when there are none. */
	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		child.setParentid(id);
		children.add(child);
	}

	/** The node with this id, searching this node and its descendants down to the given depth. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (depth > 0 && children != null) {
			for (TreeNode c : children) {
				TreeNode found = c.getTreeNode(nodeId, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first descendant with this text, down to the given depth. */
	public TreeNode getTreeNodeByText(String nodeText, int depth) {
		if (depth > 0 && children != null) {
			for (TreeNode c : children) {
				if (nodeText != null && nodeText.equals(c.getText())) {
					return c;
				}
				TreeNode found = c.getTreeNodeByText(nodeText, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
