// Stand-in for the host platform: bill field trees and the full captions of field paths.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

public class EntityParseHelper {
	/** The bill's field tree; with a matched property, only fields of the same type. */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		IDataEntityProperty matched = parameter.getMatchedProperty();
		PropTreeBuildOption option = matched == null ? new PropTreeBuildOption() : new PropTreeBuildOption(null, matched);
		option.setIncludePKField(parameter.isIncludePKField());
		return FormTreeBuilder.buildDynamicPropertyTree(parameter.getEntityType(), option);
	}

	public static String buildPropFullCaption(MainEntityType type, String path) {
		return kd.bd.sbd.business.helper.EntityParseHelper.buildPropFullCaption(type, path);
	}

	public static String buildPropFullCaption(DynamicProperty p) {
		return kd.bd.sbd.business.helper.EntityParseHelper.buildPropFullCaption(p);
	}
}
