/*
 * Tests the quote sign setting dialog, which is opened with a JSON list of caption and key pairs
 * and an optional preselected sign. The dialog offers those pairs as combo items and preselects
 * the given sign, or the first key when none is given. On OK it returns the chosen keys and their
 * captions to the caller and closes. Each test opens its own view after the shared user context is
 * loaded.
 */
package kd.scmc.plat.formplugin.pricemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;

class QuoteSignSettingPluginTest {
	/**
	 * Each inner pair is caption then key: the combo shows the caption and stores the key, so
	 * three pairs give three items.
	 */
	private static final String FIELDS = "[[\"单价\",\"price\"],[\"含税单价\",\"priceandtax\"],[\"折扣率\",\"discountrate\"]]";

	@BeforeEach
	void data() {
		Forms.data("{'context': {'userId': 1}}");
	}

	@Test
	void offersTheCaptionsAndReturnsTheChosenSigns() {
		FormView view = Forms.open("plat_quotesignsetting", "priceresultfieldlist", FIELDS, "sign", "priceandtax");
		ComboEdit combo = view.getControl("priceresultfieldlist");
		assertEquals(3, combo.getComboItems().size());
		assertEquals("priceandtax", view.getModel().getValue("priceresultfieldlist"));

		// The empty item between the two commas is dropped, so the result has two keys and their
		// two captions, each joined with commas in the order chosen.
		view.getModel().setValue("priceresultfieldlist", "price,,discountrate");
		view.click("btnok");

		Map<?, ?> back = (Map<?, ?>) view.returnData();
		assertEquals("单价,折扣率", back.get("terminationsigndesc"));
		assertEquals("price,discountrate", back.get("terminationsign"));
		assertTrue(view.isClosed());
	}

	@Test
	void withoutASignTheFirstItemIsChosen() {
		FormView view = Forms.open("plat_quotesignsetting", "priceresultfieldlist", FIELDS);
		assertEquals("price", view.getModel().getValue("priceresultfieldlist"));
	}

	@Test
	void anEmptyListShowsTheTip() {
		FormView view = Forms.open("plat_quotesignsetting", "priceresultfieldlist", "[]");
		assertEquals("tip: 当前取价方案中没有作为取价结果的字段。", view.shown().get(0));
	}

	@Test
	void okWithNothingChosenReturnsNullsAndCloses() {
		FormView view = Forms.open("plat_quotesignsetting", "priceresultfieldlist", FIELDS);
		// With nothing chosen, OK still returns a map: both keys are present and hold null.
		view.getModel().setValue("priceresultfieldlist", null);
		view.click("btnok");

		Map<?, ?> back = (Map<?, ?>) view.returnData();
		assertTrue(back.containsKey("terminationsign"));
		assertNull(back.get("terminationsign"));
		assertNull(back.get("terminationsigndesc"));
		assertTrue(view.isClosed());
	}
}
