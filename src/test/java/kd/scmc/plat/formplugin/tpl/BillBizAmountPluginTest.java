/*
 * Tests how the sales order turns prices, tax, discounts, gift rows and settlement currency into
 * row amounts. Setup loads BillBizQtyPluginTest's data, sets currency 21 (2 amount and 4 price
 * decimals) and creates three rows of material 202 at tax rate 11 with qty 3. values joins the
 * named fields of one row with spaces, so each assertion compares a whole set of amounts at once.
 */
package kd.scmc.plat.formplugin.tpl;

import static kd.scmc.plat.formplugin.Forms.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.Model;

class BillBizAmountPluginTest {
	/**
	 * Field order of the five amounts that values joins in AMOUNTS assertions.
	 */
	private static final String[] AMOUNTS = { "price", "priceandtax", "amount", "taxamount", "amountandtax" };

	private FormView view;
	private Model model;

	/** A sales order settled in currency 21 (amounts 2, prices 4 decimals) with rows of 3 units of material 102 at 13%. */
	@BeforeEach
	void open() {
		Forms.data(BillBizQtyPluginTest.DATA);
		view = Forms.behindOpen("sm_salorder");
		model = view.model();
		model.setValue("settlecurrency", 21L);
		model.setValue("currency", 21L);
		for (int row = 0; row < 3; row++) {
			model.createNewEntryRow("billentry");
			model.setValue("material", 202L, row);
			model.setValue("taxrateid", 11L, row);
			model.setValue("qty", 3, row);
		}
	}

	@Test
	void qtyAndPriceOrPriceWithTaxFillTheAmounts() {
		assertEquals("13", values(model, 0, "taxrate"));
		model.setValue("price", "10.5", 0);
		// Traced: price with tax is 10.5 × 1.13 = 11.865 at 4 price decimals, amount is 3 × 10.5 =
		// 31.5, tax is 31.5 × 0.13 = 4.095, rounded to 4.1 at 2 amount decimals, and the total
		// 35.595 rounds to 35.6.
		assertEquals("10.5 11.865 31.5 4.1 35.6", values(model, 0, AMOUNTS));

		model.setValue("istax", true);
		model.setValue("priceandtax", "11.3", 0);
		// With istax on, the price with tax leads: 11.3 / 1.13 = 10 price, 30 amount, 3.9 tax and
		// a total of 33.9.
		assertEquals("10 11.3 30 3.9 33.9", values(model, 0, AMOUNTS));
	}

	@Test
	void discountsOutOfBoundsArePutBackAndOthersLowerTheAmounts() {
		model.setValue("price", "10.5", 0);
		model.setValue("discounttype", "A", 0);
		// Type A is a rate, so 120 lies outside [0,100] and is put back to 0, which leaves the
		// amount at 31.5.
		model.setValue("discountrate", 120, 0);
		assertEquals("0 31.5", values(model, 0, "discountrate", "amount"));
		// A 10 rate lowers the amount to 31.5 × 0.9 = 28.35, and the tax 3.6855 rounds to 3.69.
		model.setValue("discountrate", 10, 0);
		assertEquals("28.35 3.69", values(model, 0, "amount", "taxamount"));

		model.setValue("discounttype", "B", 0);
		// Type B is a unit discount, and 11 is above the 10.5 price, so the field goes back to the
		// previous 10. The amount becomes 3 × (10.5 − 10) = 1.5, and each refusal adds its own
		// tip.
		model.setValue("discountrate", 11, 0);
		assertEquals("10 1.5", values(model, 0, "discountrate", "amount"));
		assertEquals("[tip: 折扣方式为折扣率时，单位折扣(率)值范围为[0,100]。, tip: 折扣方式为单位折扣时，单位折扣(率)不能大于单价。]",
				view.shown().toString());

		// Clearing the discount type zeroes the discount, restores the 31.5 amount and disables
		// the discount field on that row.
		model.setValue("discounttype", "", 0);
		assertEquals("0 31.5 false", values(model, 0, "discountrate", "amount") + " " + view.isEnabled("discountrate", 0));
	}

	@Test
	void switchingTaxOffClearsUnitDiscountsOverThePriceInOneMessage() {
		model.setValue("istax", true);
		for (int row = 0; row < 3; row++) {
			model.setValue("priceandtax", "11.3", row);
			model.setValue("discounttype", "B", row);
			// Rows 0 and 2 get a unit discount of 10.5 and row 1 gets 1. Both are below the 11.3
			// price with tax.
			model.setValue("discountrate", row == 1 ? 1 : "10.5", row);
		}
		// Row 0's price is 11.3 / 1.13 = 10, and its total is 3 × (11.3 − 10.5) = 2.4.
		assertEquals("10 2.4", values(model, 0, "price", "amountandtax"));

		model.setValue("istax", false);
		// With tax off, the price of 10 leads, so the 10.5 discounts on rows 0 and 2 exceed it and
		// are cleared. Row 0 then has 30 and 33.9.
		assertEquals("0 30 33.9", values(model, 0, "discountrate", "amount", "amountandtax"));
		// Row 1 keeps its discount of 1: 3 × (10 − 1) = 27, and 27 × 1.13 = 30.51. One error lists
		// the cleared rows 1-based as 1 and 3.
		assertEquals("1 27 30.51", values(model, 1, "discountrate", "amount", "amountandtax"));
		assertEquals("0", values(model, 2, "discountrate"));
		assertEquals("[error: 物料明细行【1,3】不符合规则：折扣方式为单位折扣时，单位折扣(率)不能大于单价。已清空，请重新录入。]",
				view.shown().toString());
	}

	@Test
	void aGiftRowZeroesPriceTaxAndDiscount() {
		model.setValue("price", "10.5", 0);
		model.setValue("discounttype", "A", 0);
		model.setValue("discountrate", 10, 0);
		model.setValue("ispresent", true, 0);
		// Marking the row as a gift zeroes price, tax and discount, and the empty tax rate id
		// shows as the blank between two spaces.
		assertEquals("0 0 0 0 0 0  0", values(model, 0, "price", "priceandtax", "amount", "amountandtax", "taxrate",
				"discountrate", "taxrateid", "taxamount"));
	}

	@Test
	void aSettlementCurrencyOfOtherPrecisionAndAnExchangeRateRecomputeTheRows() {
		model.setValue("price", "10.5", 0);
		model.setValue("settlecurrency", 22L);
		// Currency 22 has 0 amount and 2 price decimals: 11.865 becomes 11.87, 31.5 becomes 32,
		// 4.095 becomes 4 and 35.595 becomes 36.
		assertEquals("10.5 11.87 32 4 36", values(model, 0, AMOUNTS));

		model.setValue("exchangerate", "7.1");
		// Local amounts are the settled ones times 7.1: 32 gives 227.2, 4 gives 28.4 and 36 gives
		// 255.6.
		assertEquals("227.2 28.4 255.6", values(model, 0, "curamount", "curtaxamount", "curamountandtax"));
	}
}
