/*
 * Recomputes one bill entry row's prices, discount, tax and amounts, and refreshes the header
 * exchange rate. setAmount reads the header settlement currency, tax flag and exchange rate
 * together with the row's quantity, prices, tax rate and discount. It then writes all results back
 * to the row. hasField and getUnitDiscount check the "billentry" columns first, so bills without
 * discount or base-currency columns still compute. setAmount multiplies by whatever exchangerate
 * holds at call time, and setExChangeRate is what keeps that value current.
 */
package kd.scmc.plat.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.common.enums.DiscountTypeEnum;

/**
 * 单据金额与汇率计算
 */
public class AmountHelper {

	/**
	 * Converts percentage fields to fractions, e.g. a tax rate of 13 becomes 0.13.
	 */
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
		// Dividing by 100 always terminates, so no scale is needed here; a rate of 13 gives
		// taxRate 0.13 and factor 1.13.
		BigDecimal taxRate = ((BigDecimal) model.getValue("taxrate", row)).divide(HUNDRED);
		BigDecimal factor = BigDecimal.ONE.add(taxRate);
		BigDecimal price;
		BigDecimal priceAndTax;
		// The entered figure drives the other one: with priceandtax 113 and precision 2, price =
		// 113 / 1.13 = 100.00; without tax, price 100 gives priceandtax 113.00.
		if (isTax) {
			priceAndTax = ((BigDecimal) model.getValue("priceandtax", row)).setScale(pricePrecision, RoundingMode.HALF_UP);
			price = priceAndTax.divide(factor, pricePrecision, RoundingMode.HALF_UP);
		} else {
			price = ((BigDecimal) model.getValue("price", row)).setScale(pricePrecision, RoundingMode.HALF_UP);
			priceAndTax = price.multiply(factor).setScale(pricePrecision, RoundingMode.HALF_UP);
		}
		// The discount comes off the price the user entered, so total is tax-inclusive when isTax
		// and tax-exclusive otherwise; qty 2 at 113 with no discount gives total 226.00.
		BigDecimal unitPrice = isTax ? priceAndTax : price;
		BigDecimal total = qty.multiply(unitPrice.subtract(getUnitDiscount(model, row, unitPrice)))
				.setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal taxAmount;
		if (isTax) {
			// Extracts the tax contained in the total as total × rate / (1 + rate): 226 × 0.13 /
			// 1.13 = 26.00, so amount is 200.00.
			taxAmount = total.multiply(taxRate).divide(factor, amtPrecision, RoundingMode.HALF_UP);
		} else {
			// Tax is added on top of a tax-exclusive total: 200 × 0.13 = 26.00, so amountandtax is
			// 226.00.
			taxAmount = total.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
		}
		BigDecimal amount = isTax ? total.subtract(taxAmount) : total;
		BigDecimal amountAndTax = isTax ? total : total.add(taxAmount);

		// The writes run between beginInit and endInit, the model's init mode, so setting price
		// and priceandtax here is not handled as a fresh user edit.
		model.beginInit();
		model.setValue("price", price, row);
		model.setValue("priceandtax", priceAndTax, row);
		model.setValue("amount", amount, row);
		model.setValue("taxamount", taxAmount, row);
		model.setValue("amountandtax", amountAndTax, row);
		// Base-currency values are written only when all three columns exist. Total and tax are
		// converted separately, and the third value is derived from them so the parts add up
		// exactly: rate 7, tax 26 and total 226 give 182, 1582 and 1400.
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
		// A bill without both discount columns gets no discount.
		if (!hasField(model, "discounttype") || !hasField(model, "discountrate")) {
			return BigDecimal.ZERO;
		}
		String discountType = (String) model.getValue("discounttype", row);
		BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", row);
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			// Rate discount as a percentage of the unit price: price 113 at rate 10 gives 11.3 per
			// unit. It is left unrounded, because the total is rounded once afterwards.
			return unitPrice.multiply(discountRate).divide(HUNDRED);
		}
		// For a unit discount the rate field holds the per-unit amount itself; any other type
		// gives zero.
		return DiscountTypeEnum.UNITDIS.getValue().equals(discountType) ? discountRate : BigDecimal.ZERO;
	}

	/**
	 * Without a currency, both amounts and prices keep 10 decimals.
	 */
	private static int precision(Object currency, String key) {
		return currency == null ? 10 : ((DynamicObject) currency).getInt(key);
	}

	private static boolean hasField(IDataModel model, String key) {
		return MetaDataHelper.isExistField(model.getDataEntityType(), "billentry", key);
	}

	/**
	 * 币别、结算币别、汇率表或汇率日期变化后重取汇率：两币别相同时为1；否则取汇率表中结算币别兑本位币、
	 * 汇率日期（未录入时不限）前最近生效的汇率，取不到时清空
	 */
	public static void setExChangeRate(IDataModel model, String changedField, Object newValue) {
		// If either currency is missing, the existing exchange rate is left untouched.
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		if (currency == null || settleCurrency == null) {
			return;
		}
		BigDecimal rate = BigDecimal.ONE;
		// Same currency means rate 1. Otherwise the rate from the settlement currency to the base
		// currency comes from the chosen table; with no table, or no matching rate, null is
		// written, which clears the field.
		if (!currency.getPkValue().equals(settleCurrency.getPkValue())) {
			DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
			rate = exRateTable == null ? null
					: getExChangeRate(exRateTable.getPkValue(), settleCurrency.getPkValue(), currency.getPkValue(), (Date) model.getValue("exratedate"));
		}
		model.setValue("exchangerate", rate);
	}

	/**
	 * Filters on table id, from-currency and to-currency, and adds "effective on or before the
	 * date" only when a date is given. Sorting by effectdate descending makes the first row the
	 * latest applicable rate; with no date, this is the latest rate overall. No rows gives null.
	 */
	private static BigDecimal getExChangeRate(Object exRateTableId, Object fromCurrencyId, Object toCurrencyId, Date date) {
		QFilter filter = new QFilter("id", "=", exRateTableId).and(new QFilter("rates.currency", "=", fromCurrencyId))
				.and(new QFilter("rates.tocurrency", "=", toCurrencyId));
		if (date != null) {
			filter = filter.and(new QFilter("rates.effectdate", "<=", date));
		}
		DynamicObjectCollection rates = QueryServiceHelper.query("bd_exratetable", "rates.rate rate, rates.effectdate effectdate",
				filter.toArray(), "effectdate desc");
		return rates.isEmpty() ? null : (BigDecimal) rates.get(0).get("rate");
	}
}
