/*
 * Resolves a unit for a material record that may be a sales info, a purchase info or a main
 * material. getInfoUnit maps the entity name to its field prefix. Both public methods fall back
 * step by step toward the main material's base unit.
 */
package kd.scmc.plat.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料单位
 */
public class MaterialHelper {

	/**
	 * 业务单位：销售信息取销售单位，采购信息取采购单位；未设置或其它物料取主物料的基本单位
	 */
	public static DynamicObject getMaterialBizUnit(DynamicObject material) {
		DynamicObject unit = getInfoUnit(material, "unit");
		if (unit != null) {
			return unit;
		}
		// A bd_material record is its own master; other entities reach the master through
		// masterid.
		DynamicObject master = "bd_material".equals(material.getDataEntityType().getName()) ? material
				: material.getDynamicObject("masterid");
		return master == null ? null : master.getDynamicObject("baseunit");
	}

	/**
	 * 计价单位：销售/采购信息上的计价单位，未设置时取业务单位
	 */
	public static DynamicObject getMaterialPriceUnit(DynamicObject material) {
		// For a bd_material record, or any record without the price unit field, this ends at the
		// business unit and so possibly at the base unit.
		DynamicObject unit = getInfoUnit(material, "priceunit");
		return unit != null ? unit : getMaterialBizUnit(material);
	}

	/**
	 * 销售信息的 sales+后缀 字段、采购信息的 purchase+后缀 字段，其它物料没有
	 */
	private static DynamicObject getInfoUnit(DynamicObject material, String suffix) {
		String entity = material.getDataEntityType().getName();
		// The field name is the prefix plus the suffix, e.g. "salesunit" or "purchasepriceunit";
		// any other entity has no such field and yields null.
		String prefix = "bd_materialsalinfo".equals(entity) ? "sales" : "bd_materialpurchaseinfo".equals(entity) ? "purchase" : null;
		return prefix == null ? null : material.getDynamicObject(prefix + suffix);
	}
}
