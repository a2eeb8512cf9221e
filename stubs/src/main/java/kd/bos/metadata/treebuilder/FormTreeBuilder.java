// Stand-in for the host platform: builds the field tree of an entity: the header's fields, then each entry with its fields; node ids are field keys (an entry's pk "entry.id"), base data fields hold their entity's fields as "field.key" (caption "field caption.key caption").
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import standin.Meta;

public class FormTreeBuilder {
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().toString());
		add(root, type, "", option, false, false);
		root.setIsOpened(true);
		return root;
	}

	/** all: the fields of a matched base data field, which are all kept. */
	private static void add(TreeNode node, EntityType type, String prefix, PropTreeBuildOption option, boolean inRef, boolean all) {
		for (IDataEntityProperty p : type.getProperties()) {
			String id = inRef || "id".equals(p.getName()) ? prefix + p.getName() : p.getName();
			if (p instanceof EntryProp) {
				if (option.isIncludeChildEntity()) {
					TreeNode entry = new TreeNode(node.getId(), p.getName(), p.getDisplayName().toString());
					add(entry, ((EntryProp) p).getItemType(), p.getName() + ".", option, false, false);
					if (entry.getChildren() != null) {
						node.addChild(entry);
					}
				}
			} else if ("seq".equals(p.getName()) || "id".equals(p.getName()) && !option.isIncludePKField()) {
				continue;
			} else {
				TreeNode child = new TreeNode(node.getId(), id, (inRef ? node.getText() + "." : "") + p.getDisplayName());
				EntityType ref = inRef || !(p instanceof BasedataProp) ? null : Meta.type(((BasedataProp) p).getBaseEntityId());
				boolean matched = all || option.matches(p);
				if (ref != null) {
					add(child, ref, id + ".", option, true, matched);
				}
				if (matched || child.getChildren() != null) {
					node.addChild(child);
				}
			}
		}
	}
}
