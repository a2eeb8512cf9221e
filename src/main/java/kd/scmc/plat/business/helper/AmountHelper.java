package kd.scmc.plat.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.plat.common.enums.DiscountTypeEnum;

/**
 * 单据金额计算
 */
public class AmountHelper {

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	/**
	 * 重算分录行金额：含税时以含税单价、否则以单价为准，算出另一单价（按结算币单价精度），扣折扣后算金额、税额、价税合计
	 * （按结算币金额精度）及本位币金额（按汇率和本位币金额精度）。无币别时精度为10
	 */
	public static void setAmount(IDataModel model, int row) {
		int amtPrecision = precision(model.getValue("settlecurrency"), "amtprecision");
		int pricePrecision = precision(model.getValue("settlecurrency"), "priceprecision");
		boolean isTax = (boolean) model.getValue("istax");
		BigDecimal qty = (BigDecimal) model.getValue("qty", row);
		BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate", row)).divide(HUNDRED);
		BigDecimal factor = BigDecimal.ONE.add(taxRate);
		BigDecimal price;
		BigDecimal priceAndTax;
		if (isTax) {
			priceAndTax = ((BigDecimal) model.getValue("priceandtax", row)).setScale(pricePrecision, RoundingMode.HALF_UP);
			price = priceAndTax.divide(factor, pricePrecision, RoundingMode.HALF_UP);
		} else {
			price = ((BigDecimal) model.getValue("price", row)).setScale(pricePrecision, RoundingMode.HALF_UP);
			priceAndTax = price.multiply(factor).setScale(pricePrecision, RoundingMode.HALF_UP);
		}
		BigDecimal unitPrice = isTax ? priceAndTax : price;
		BigDecimal total = qty.multiply(unitPrice.subtract(getUnitDiscount(model, row, unitPrice)))
				.setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal taxAmount;
		if (isTax) {
			taxAmount = total.multiply(taxRate).divide(factor, amtPrecision, RoundingMode.HALF_UP);
		} else {
			taxAmount = total.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
		}
		BigDecimal amount = isTax ? total.subtract(taxAmount) : total;
		BigDecimal amountAndTax = isTax ? total : total.add(taxAmount);

		model.beginInit();
		model.setValue("price", price, row);
		model.setValue("priceandtax", priceAndTax, row);
		model.setValue("amount", amount, row);
		model.setValue("taxamount", taxAmount, row);
		model.setValue("amountandtax", amountAndTax, row);
		if (hasField(model, "curamount") && hasField(model, "curtaxamount") && hasField(model, "curamountandtax")) {
			BigDecimal exRate = (BigDecimal) model.getValue("exchangerate");
			int curPrecision = precision(model.getValue("currency"), "amtprecision");
			BigDecimal curTaxAmount = taxAmount.multiply(exRate).setScale(curPrecision, RoundingMode.HALF_UP);
			BigDecimal curTotal = total.multiply(exRate).setScale(curPrecision, RoundingMode.HALF_UP);
			model.setValue("curamount", isTax ? curTotal.subtract(curTaxAmount) : curTotal, row);
			model.setValue("curtaxamount", curTaxAmount, row);
			model.setValue("curamountandtax", isTax ? curTotal : curTotal.add(curTaxAmount), row);
		}
		model.endInit();
	}

	/**
	 * 每单位的折扣额：折扣率按单价的百分比，单位折扣即其值，其它为0
	 */
	private static BigDecimal getUnitDiscount(IDataModel model, int row, BigDecimal unitPrice) {
		if (!hasField(model, "discounttype") || !hasField(model, "discountrate")) {
			return BigDecimal.ZERO;
		}
		String discountType = (String) model.getValue("discounttype", row);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", row);
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			return unitPrice.multiply(discountRate).divide(HUNDRED);
		}
		return DiscountTypeEnum.UNITDIS.getValue().equals(discountType) ? discountRate : BigDecimal.ZERO;
	}

	private static int precision(Object currency, String key) {
		return currency == null ? 10 : ((DynamicObject) currency).getInt(key);
	}

	private static boolean hasField(IDataModel model, String key) {
		return MetaDataHelper.isExistField(model.getDataEntityType(), "billentry", key);
	}
}
