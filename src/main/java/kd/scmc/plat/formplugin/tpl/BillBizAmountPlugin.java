/*
 * Keeps a bill's entry-row amounts consistent while the user edits pricing fields. propertyChanged
 * routes each real change by field name. Quantity, price and tax edits recompute one row through
 * AmountHelper. Tax-mode and settlement-currency edits recompute many rows, and exchange-rate
 * edits rebuild each row's local-currency amounts. Discount edits are checked against a ceiling of
 * 100 or the row's unit price, and a value that breaks the rule is put back. Optional fields are
 * tested for existence first, and entry-field answers are kept in the page cache so later edits
 * skip the metadata lookup.
 */
package kd.scmc.plat.formplugin.tpl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scmc.plat.business.helper.AmountHelper;
import kd.scmc.plat.business.helper.MetaDataHelper;
import kd.scmc.plat.common.enums.DiscountTypeEnum;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * 单据字段改变金额字段自动计算插件
 */
@Deprecated
public class BillBizAmountPlugin extends AbstractBillPlugIn {

	private static final BigDecimal ZERO = BigDecimal.ZERO;
	/**
	 * Property names read from a currency record: its decimal places for amounts and for prices.
	 */
	private static final String CURRENCY_AMTPRECISION = "amtprecision";
	private static final String CURRENCY_PRICEPRECISION = "priceprecision";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Every entry in one change set belongs to the same field, so the field name is read once,
		// outside the loop.
		String fieldName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		for (int i = 0; i < valueSet.length; i++) {
			// Entries that CommonUtils.isRealChanged rejects are skipped, so they cause no
			// recalculation or notification.
			if (!CommonUtils.isRealChanged(valueSet[i])) {
				continue;
			}
			Object oldValue = valueSet[i].getOldValue();
			Object newValue = valueSet[i].getNewValue();
			int rowIndex = valueSet[i].getRowIndex();
			switch (fieldName) {
			case "taxrateid":
				this.changeTaxRateID(newValue, rowIndex);
				break;
			case "qty":
			case "price":
			case "taxrate":
			case "priceandtax":
				this.changeAmountField(rowIndex);
				break;
			case "discounttype":
			case "discountrate":
				// 改变折扣字段是否可以编辑
				this.changeDiscountType(fieldName, oldValue, newValue, rowIndex);
				// This runs even when changeDiscountType has just put back the old value, so
				// amounts are always recomputed from the value that stays on the row.
				this.changeAmountField(rowIndex);
				break;
			case "istax":
				// The order matters: changeIsNotTax first clears unit discounts above the untaxed
				// price, then changeIsTax recomputes rows using the cleared values.
				this.changeIsNotTax(newValue);
				this.changeIsTax(newValue);
				break;
			case "ispresent":
				this.changeIsPresent(newValue, rowIndex);
				break;
			case "settlecurrency":
				changeSettleCur(oldValue, newValue);
				break;
			case "exchangerate":
				// 修改汇率，需要重新计算本位币金额
				this.changeExChangeRate(newValue);
				break;
			default:
			}
		}
	}

	private void changeTaxRateID(Object newValue, int rowIndex) {
		IDataModel model = this.getModel();
		if (newValue instanceof DynamicObject) {
			DynamicObject taxRateID = (DynamicObject) newValue;
			// The tax rate is copied from the selected tax-rate record; clearing the selection
			// sets it to 0.
			model.setValue("taxrate", taxRateID.get("taxrate"), rowIndex);
		} else {
			model.setValue("taxrate", 0, rowIndex);
		}
	}

	private void changeExChangeRate(Object newValue) {
		// A cleared rate counts as zero, which sets every local-currency amount to zero.
		BigDecimal exChangeRate = newValue == null ? ZERO : (BigDecimal) newValue;
		// Ten decimal places are used unless the bill has a currency field holding a currency,
		// whose amount precision then replaces it.
		int currencyPrecision = 10;

		IDataModel model = this.getModel();
		boolean existCurrency = false;
		if (MetaDataHelper.isExistField(model.getDataEntityType(), "currency")) {
			existCurrency = true;
		}
		boolean existAmount = false;
		if (this.existFieldCache(model, "billentry", "amount")
				&& this.existFieldCache(model, "billentry", "curamount")) {
			existAmount = true;
		}
		boolean existTaxAmount = false;
		if (this.existFieldCache(model, "billentry", "taxamount")
				&& this.existFieldCache(model, "billentry", "curtaxamount")) {
			existTaxAmount = true;
		}
		boolean existAmountAndTax = false;
		if (this.existFieldCache(model, "billentry", "amountandtax")
				&& this.existFieldCache(model, "billentry", "curamountandtax")) {
			existAmountAndTax = true;
		}
		boolean existIsTax = false;
		if (MetaDataHelper.isExistField(model.getDataEntityType(), "istax")) {
			existIsTax = true;
		}

		if (existCurrency) {
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			if (currency != null) {
				currencyPrecision = currency.getInt(CURRENCY_AMTPRECISION);
			}
		}
		// Nothing is written unless the bill has istax and all three pairs of original and local
		// amount fields.
		if (existIsTax && existAmount && existTaxAmount && existAmountAndTax) {

			boolean isTax = (boolean) model.getValue("istax");
			int entryRowCount = model.getEntryRowCount("billentry");
			for (int i = 0; i < entryRowCount; i++) {
				BigDecimal amount = (BigDecimal) model.getValue("amount", i);
				BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", i);
				BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax", i);

				BigDecimal curTaxAmout = taxAmount.multiply(exChangeRate);
				curTaxAmout = curTaxAmout.setScale(currencyPrecision, RoundingMode.HALF_UP);

				BigDecimal curAmountAndTax = ZERO;
				BigDecimal curAmount = ZERO;

				// With tax included, the tax-inclusive total is converted and the net is found by
				// subtraction, so net plus tax always equals the total after rounding. Example:
				// rate 7, precision 2, tax 13.00 and total 113.00 give local tax 91.00, total
				// 791.00 and net 700.00. Without tax, amount 100 gives net 700.00 and total 700.00
				// + 91.00 = 791.00.
				if (isTax) {
					curAmountAndTax = amountAndTax.multiply(exChangeRate);
					curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);

					curAmount = curAmountAndTax.subtract(curTaxAmout);
				} else {
					curAmount = amount.multiply(exChangeRate);
					curAmount = curAmount.setScale(currencyPrecision, RoundingMode.HALF_UP);

					curAmountAndTax = curAmount.add(curTaxAmout);
				}
				model.setValue("curamount", curAmount, i);
				model.setValue("curtaxamount", curTaxAmout, i);
				model.setValue("curamountandtax", curAmountAndTax, i);
			}
		}
	}

	private void changeAmountField(int rowIndex) {
		IDataModel model = this.getModel();
		// AmountHelper.setAmount recomputes the row; the price and tax-inclusive price controls
		// are then refreshed so the view shows the new values.
		AmountHelper.setAmount(model, rowIndex);
		// 更新控件
		this.getView().updateView("price", rowIndex);
		this.getView().updateView("priceandtax", rowIndex);
	}

	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// Does nothing unless the entry has both the discount-type and the discount-rate fields.
		if (this.existFieldCache(model, "billentry", "discounttype")
				&& this.existFieldCache(model, "billentry", "discountrate")) {
			String discountType = (String) model.getValue("discounttype", rowIndex);
			BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
			// A discount rate is kept in the range 0 to 100, so 120 is put back to the old value
			// of whichever field changed, and a tip is shown.
			if (discountRate != null && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
				view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
				double rate = discountRate.doubleValue();
				if (rate > 100.0) {
					// 超出范围时恢复原值
					model.setValue(fieldName, oldValue, rowIndex);
					this.getView().showTipNotification(ResManager.loadKDString(
							"\u6298\u6263\u65b9\u5f0f\u4e3a\u6298\u6263\u7387\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u503c\u8303\u56f4\u4e3a[0,100]\u3002",
							"BillBizAmountPlugin_0", "scmc-plat-formplugin", new Object[0]));
					return;
				}
			} else if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
				view.setEnable(Boolean.TRUE, rowIndex, new String[] { "discountrate" });
				double amount = discountRate.doubleValue();
				boolean isTax = (boolean) model.getValue("istax");
				if (isTax) {
					BigDecimal priceAndTax = (BigDecimal) model.getValue("priceandtax", rowIndex);
					if (amount > priceAndTax.doubleValue()) {
						model.setValue(fieldName, oldValue, rowIndex);
						this.getView().showTipNotification(ResManager.loadKDString(
								"\u6298\u6263\u65b9\u5f0f\u4e3a\u5355\u4f4d\u6298\u6263\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u4e0d\u80fd\u5927\u4e8e\u542b\u7a0e\u5355\u4ef7\u3002",
								"BillBizAmountPlugin_1", "scmc-plat-formplugin", new Object[0]));
						return;
					}
				} else {
					BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
					if (amount > price.doubleValue()) {
						model.setValue(fieldName, oldValue, rowIndex);
						this.getView().showTipNotification(ResManager.loadKDString(
								"\u6298\u6263\u65b9\u5f0f\u4e3a\u5355\u4f4d\u6298\u6263\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u4e0d\u80fd\u5927\u4e8e\u5355\u4ef7\u3002",
								"BillBizAmountPlugin_2", "scmc-plat-formplugin", new Object[0]));
						return;
					}
				}
			} else {
				model.setValue("discountrate", null, rowIndex);
				view.setEnable(Boolean.FALSE, rowIndex, new String[] { "discountrate" });
			}
		}
	}

	private void changeSettleCur(Object oldValue, Object newValue) {
		// Only a change from one currency to another counts; setting or clearing the currency does
		// nothing here.
		if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
			DynamicObject oldSettleCur = (DynamicObject) oldValue;
			DynamicObject newSettleCur = (DynamicObject) newValue;
			// 精度变化时重新计算所有分录金额
			if (oldSettleCur.getInt(CURRENCY_AMTPRECISION) != newSettleCur.getInt(CURRENCY_AMTPRECISION)
					|| oldSettleCur.getInt(CURRENCY_PRICEPRECISION) != newSettleCur.getInt(CURRENCY_PRICEPRECISION)) {
				int entryRowCount = this.getModel().getEntryRowCount("billentry");
				for (int i = 0; i < entryRowCount; i++) {
					this.changeAmountField(i);
				}
			}
		}
	}

	private void changeIsNotTax(Object newValue) {
		boolean isTax = (boolean) newValue;
		// Only switching to non-tax mode is checked, because unit discounts then become bounded by
		// the lower untaxed price.
		if (isTax) {
			return;
		}
		IDataModel model = this.getModel();
		if (this.existFieldCache(model, "billentry", "discounttype")
				&& this.existFieldCache(model, "billentry", "discountrate")) {
			int rows = model.getEntryRowCount("billentry");
			if (rows > 0) {
				StringBuilder incorrectRowIndexs = new StringBuilder();
				for (int i = 0; i < rows; i++) {
					String discountType = (String) model.getValue("discounttype", i);
					BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", i);
					if (discountRate != null && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
						double amount = discountRate.doubleValue();
						BigDecimal price = (BigDecimal) model.getValue("price", i);
						if (amount > price.doubleValue()) {
							model.setValue("discountrate", null, i);
							// Row numbers are reported 1-based; rows 0 and 2 give "1,3," and the
							// trailing comma is dropped below.
							incorrectRowIndexs.append(i + 1).append(',');
						}
					}
				}
				if (incorrectRowIndexs != null && incorrectRowIndexs.length() > 0) {
					StringBuilder errorMsg = new StringBuilder(ResManager.loadKDString("\u7269\u6599\u660e\u7ec6\u884c",
							"BillBizAmountPlugin_3", "scmc-plat-formplugin", new Object[0])).append("\u3010")
							.append(incorrectRowIndexs.substring(0, incorrectRowIndexs.length() - 1)).append("\u3011");
					this.getView().showErrorNotification(errorMsg.append(ResManager.loadKDString(
							"\u4e0d\u7b26\u5408\u89c4\u5219\uff1a\u6298\u6263\u65b9\u5f0f\u4e3a\u5355\u4f4d\u6298\u6263\u65f6\uff0c\u5355\u4f4d\u6298\u6263(\u7387)\u4e0d\u80fd\u5927\u4e8e\u5355\u4ef7\u3002\u5df2\u6e05\u7a7a\uff0c\u8bf7\u91cd\u65b0\u5f55\u5165\u3002",
							"BillBizAmountPlugin_4", "scmc-plat-formplugin", new Object[0])).toString());
					return;
				}
			}
		}
	}

	private void changeIsTax(Object newValue) {
		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("billentry");
		// When the entry has a gift flag, gift rows are skipped so their zeroed prices are not
		// recomputed.
		if (this.existFieldCache(model, "billentry", "ispresent")) {
			for (int i = 0; i < entryRowCount; i++) {
				boolean isPrensent = (boolean) model.getValue("ispresent", i);
				if (!isPrensent) {
					this.changeAmountField(i);
				}
			}
		} else {
			for (int i = 0; i < entryRowCount; i++) {
				this.changeAmountField(i);
			}
		}
	}

	private void changeIsPresent(Object newValue, int rowIndex) {
		if (newValue == null) {
			return;
		}
		boolean isPresent = (boolean) newValue;
		IDataModel model = this.getModel();
		boolean isTax = (boolean) model.getValue("istax");
		// 赠品行清空单价、税率和折扣
		if (isPresent) {
			if (isTax) {
				model.setValue("priceandtax", ZERO, rowIndex);
			} else {
				model.setValue("price", ZERO, rowIndex);
			}
			model.setValue("taxrate", ZERO, rowIndex);
			model.setValue("taxrateid", null, rowIndex);
			if (this.existFieldCache(model, "billentry", "discounttype")
					&& this.existFieldCache(model, "billentry", "discountrate")) {
				model.setValue("discountrate", ZERO, rowIndex);
			}
		}
	}

	/**
	 * Results are kept in the page cache under the field name alone, as the text true or false; a
	 * blank entry means the field has not been looked up yet on this page.
	 */
	private Boolean existFieldCache(IDataModel bill, String entryName, String fieldName) {
		MainEntityType dataEntityType = bill.getDataEntityType();
		Boolean existField = Boolean.FALSE;
		String cache = this.getPageCache().get(fieldName);
		if (StringUtils.isBlank(cache)) {
			existField = MetaDataHelper.isExistField(dataEntityType, entryName, fieldName);
			this.getPageCache().put(fieldName, existField.toString());
		} else {
			existField = Boolean.valueOf(cache);
		}
		return existField;
	}
}
