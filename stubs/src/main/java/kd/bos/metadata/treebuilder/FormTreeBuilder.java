// Stand-in for the host platform: builds the field tree of an entity: the header's fields, then each entry with its fields; node ids are field paths.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().toString());
		add(root, type, "", option);
		root.setIsOpened(true);
		return root;
	}

	private static void add(TreeNode node, EntityType type, String prefix, PropTreeBuildOption option) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				if (option.isIncludeChildEntity()) {
					TreeNode entry = new TreeNode(node.getId(), p.getName(), p.getDisplayName().toString());
					add(entry, ((EntryProp) p).getItemType(), p.getName() + ".", option);
					if (entry.getChildren() != null) {
						node.addChild(entry);
					}
				}
			} else if ("seq".equals(p.getName()) || "id".equals(p.getName()) && !option.isIncludePKField()) {
				continue;
			} else if (option.matches(p)) {
				node.addChild(new TreeNode(node.getId(), prefix + p.getName(), p.getDisplayName().toString()));
			}
		}
	}
}
