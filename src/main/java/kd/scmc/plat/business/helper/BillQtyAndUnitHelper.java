/*
 * Keeps an entry row's quantity, base quantity and pricing quantity consistent through unit
 * conversion rates. setBizQtyAndUnit maintains unitrate and baseqty, and setPriceQtyAndUnit
 * derives priceqty from baseqty, so it uses whatever baseqty is current when it runs. getRate and
 * getUnitRateConv supply rates from the material's multi-unit records. Rates carry 10 decimals,
 * and quantities are rounded to the target unit's precision.
 */
package kd.scmc.plat.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据分录的数量与单位换算
 */
public class BillQtyAndUnitHelper {

	/**
	 * 物料从源单位换算到目标单位的换算率（分子/分母，取自物料计量单位换算）；同一单位为1，无换算关系时为null
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long fromUnitId, Long toUnitId) {
		// The same unit short-circuits to 1 without a query.
		if (fromUnitId.equals(toUnitId)) {
			return BigDecimal.ONE;
		}
		QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("measureunitid", "=", fromUnitId))
				.and(new QFilter("desmuid", "=", toUnitId));
		DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", new QFilter[] { filter });
		// The rate is numerator / denominator to 10 decimals, e.g. 1 / 3 gives 0.3333333333. Null
		// means the material has no conversion between these two units.
		return conv == null ? null : conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
	}

	/**
	 * 计量单位改变时重取换算率；数量或计量单位改变时按换算率重算基本数量（按基本单位精度舍入）
	 */
	public static void setBizQtyAndUnit(IDataModel model, int row, String changedProp, Object newValue) {
		if ("unit".equals(changedProp)) {
			model.setValue("unitrate", getRate(model, row, "unit"), row);
		}
		// After a unit change the rate is fetched again first, so baseqty uses it: qty 5 at rate
		// 12 gives baseqty 60, rounded to the base unit's precision.
		if ("qty".equals(changedProp) || "unit".equals(changedProp)) {
			BigDecimal qty = (BigDecimal) model.getValue("qty", row);
			BigDecimal unitRate = (BigDecimal) model.getValue("unitrate", row);
			model.setValue("baseqty", round(qty.multiply(unitRate), model.getValue("baseunit", row)), row);
		}
	}

	/**
	 * 计价单位改变时重取计价换算率；计价数量 = 基本数量 / 计价换算率（按计价单位精度舍入）。改计价数量本身不重算
	 */
	public static void setPriceQtyAndUnit(IDataModel model, int row, String changedProp, Object newValue) {
		// A direct edit of priceqty is kept as entered; any other trigger recomputes it from
		// baseqty.
		if ("priceqty".equals(changedProp)) {
			return;
		}
		if ("priceunit".equals(changedProp)) {
			model.setValue("priceunitrate", getRate(model, row, "priceunit"), row);
		}
		BigDecimal rate = (BigDecimal) model.getValue("priceunitrate", row);
		BigDecimal baseQty = (BigDecimal) model.getValue("baseqty", row);
		Object priceUnit = model.getValue("priceunit", row);
		// A zero rate yields 0 instead of a division error; baseqty 60 at rate 12 gives priceqty
		// 5.
		model.setValue("priceqty", rate.signum() == 0 ? BigDecimal.ZERO
				: round(baseQty.divide(rate, 10, RoundingMode.HALF_UP), priceUnit), row);
	}

	/**
	 * 行上单位到基本单位的换算率，缺少单位时为1
	 */
	private static BigDecimal getRate(IDataModel model, int row, String unitKey) {
		// The rate goes from the row's unit to its base unit. The material is identified by the
		// row's materialmasterid, and a missing unit on either side gives 1.
		DynamicObject unit = (DynamicObject) model.getValue(unitKey, row);
		DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", row);
		if (unit == null || baseUnit == null) {
			return BigDecimal.ONE;
		}
		DynamicObject master = (DynamicObject) model.getValue("materialmasterid", row);
		return getUnitRateConv((Long) master.getPkValue(), (Long) unit.getPkValue(), (Long) baseUnit.getPkValue());
	}

	/**
	 * Without a unit, the quantity keeps its unrounded scale.
	 */
	private static BigDecimal round(BigDecimal qty, Object unit) {
		return unit == null ? qty : qty.setScale(((DynamicObject) unit).getInt("precision"), RoundingMode.HALF_UP);
	}
}
