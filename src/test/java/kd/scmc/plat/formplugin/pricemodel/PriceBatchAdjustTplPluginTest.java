/*
 * Tests the batch price-adjust template form, opened with behindOpen because a plain open is
 * refused by the licence check. Each test sets model values and reads them back to check the
 * rules. Execute needs at least one adjusted value, and the tax flag zeroes the other price group.
 * A down percent of 100 or more is cleared, and a mode change zeroes only its own group. A STOP
 * entry in the page cache suspends all of these. The view and model are rebuilt before every test.
 */
package kd.scmc.plat.formplugin.pricemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;

class PriceBatchAdjustTplPluginTest {
	private FormView view;
	private IDataModel m;

	@BeforeEach
	void open() {
		Forms.data("{'context': {'userId': 1}}");
		view = Forms.behindOpen("plat_pricebatchadjust");
		m = view.getModel();
	}

	/**
	 * Checks by signum, so 0 and 0.00 both pass; a null value throws instead of failing the
	 * assertion.
	 */
	private void assertZero(String... keys) {
		for (String k : keys) {
			assertEquals(0, ((BigDecimal) m.getValue(k)).signum(), k);
		}
	}

	@Test
	void theLicenceRefusalStopsTheOpen() {
		// A plain open returns null, while the behindOpen in the setup succeeds.
		assertNull(Forms.open("plat_pricebatchadjust"));
	}

	@Test
	void executeNeedsAtLeastOneAdjustedValue() {
		// With nothing set, execute fails and shows the at-least-one-field tip as the first
		// message.
		assertFalse(view.invokeOperation("execute").isSuccess());
		assertEquals("tip: 请至少调整一个字段值。", view.shown().get(0));

		m.setValue("priceceilingdownper", new BigDecimal("5"));
		assertTrue(view.invokeOperation("execute").isSuccess());
		// The percent is cleared before the date is set, so a date alone is shown to be enough.
		m.setValue("priceceilingdownper", null);
		m.setValue("priceeffectdate", "2024-01-01");
		assertTrue(view.invokeOperation("execute").isSuccess());
	}

	@Test
	void onlyTheGroupOfTheTaxFlagKeepsValues() {
		m.setValue("price", new BigDecimal("10"));
		m.setValue("priceupper", new BigDecimal("5"));
		// Turning istax on zeroes the tax-excluded group, including values entered afterwards,
		// while priceandtax keeps 12. Turning it off swaps which group is zeroed.
		m.setValue("istax", true);
		assertZero("price", "priceupper");
		m.setValue("pricedownper", new BigDecimal("3"));
		assertZero("pricedownper");
		m.setValue("priceandtax", new BigDecimal("12"));
		assertEquals(new BigDecimal("12"), m.getValue("priceandtax"));

		m.setValue("istax", false);
		assertZero("priceandtax");
		m.setValue("priceandtaxupper", new BigDecimal("4"));
		assertZero("priceandtaxupper");
		m.setValue("price", new BigDecimal("10"));
		assertEquals(new BigDecimal("10"), m.getValue("price"));
	}

	@Test
	void aDownPercentOfAHundredOrMoreIsCleared() {
		// In downpercent mode, 100 is cleared but 99.5 stays. The floor upper value of 150 stays
		// because it is not a down percent. The ceiling's 120 is cleared once its own mode is
		// downpercent.
		m.setValue("priceadjmode", "downpercent");
		m.setValue("pricedownper", new BigDecimal("100"));
		assertZero("pricedownper");
		m.setValue("pricedownper", new BigDecimal("99.5"));
		assertEquals(new BigDecimal("99.5"), m.getValue("pricedownper"));

		m.setValue("pricefloorupper", new BigDecimal("150"));
		assertEquals(new BigDecimal("150"), m.getValue("pricefloorupper"));
		m.setValue("priceceilingadjmode", "downpercent");
		m.setValue("priceceilingdownper", new BigDecimal("120"));
		assertZero("priceceilingdownper");
	}

	@Test
	void changingAModeZeroesItsGroupOnly() {
		// Changing the floor mode zeroes pricefloor and pricefloorupper but leaves priceceiling at
		// 9.
		m.setValue("pricefloor", new BigDecimal("3"));
		m.setValue("pricefloorupper", new BigDecimal("2"));
		m.setValue("priceceiling", new BigDecimal("9"));
		m.setValue("priceflooradjmode", "uppercent");
		assertZero("pricefloor", "pricefloorupper");
		assertEquals(new BigDecimal("9"), m.getValue("priceceiling"));
	}

	@Test
	void theStopCacheSuspendsTheRules() {
		// With STOP cached, switching istax leaves price at 10 and a down percent of 100 is kept.
		view.getService(IPageCache.class).put("STOP", "STOP");
		m.setValue("price", new BigDecimal("10"));
		m.setValue("istax", true);
		m.setValue("priceandtaxadjmode", "downpercent");
		m.setValue("priceandtaxdownper", new BigDecimal("100"));
		assertEquals(new BigDecimal("10"), m.getValue("price"));
		assertEquals(new BigDecimal("100"), m.getValue("priceandtaxdownper"));
	}
}
