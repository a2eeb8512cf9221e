/*
 * Tests the quote strategy form. It covers the scheme and bill pickers, the row events that clear
 * conditions or fill termination signs when a row's scheme changes, and the condition and sign
 * dialogs. It also covers the unaudit lock on preset strategies and the upgrade helper that copies
 * legacy conditions into tags. Each test reloads the data file and loads strategy 4101 without a
 * UI, so the ids and row values come from that file and no edit carries over to the next test.
 * Helpers shared with QuoteSchemePluginTest read the last message, the last opened form, pks and
 * stored records.
 */
package kd.scmc.plat.formplugin.pricemodel;

import static kd.scmc.plat.formplugin.pricemodel.QuoteSchemePluginTest.dialogReturns;
import static kd.scmc.plat.formplugin.pricemodel.QuoteSchemePluginTest.last;
import static kd.scmc.plat.formplugin.pricemodel.QuoteSchemePluginTest.lastOpened;
import static kd.scmc.plat.formplugin.pricemodel.QuoteSchemePluginTest.pks;
import static kd.scmc.plat.formplugin.pricemodel.QuoteSchemePluginTest.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.plat.business.helper.pricemodel.helper.UpgradeQuoteSchemeHelper;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.Query;
import standin.Session;
import standin.Store;

class QuoteStrategyPluginTest {
	private FormView view;

	@BeforeEach
	void data() {
		Store.loadFile("src/test/resources/quotescheme/data.json");
		view = Forms.behindLoad("plat_quotestrategy", 4101L);
	}

	@Test
	void theSchemePickerNeedsTheCreatingOrg() {
		// A new strategy has no creating org, so the scheme picker is refused with a tip and f7
		// returns null.
		FormView fresh = Forms.behindOpen("plat_quotestrategy");
		fresh.model().createNewEntryRow("entryentity");
		assertNull(fresh.f7("quotescheme", 0));
		assertEquals("tip: 请先选择创建组织。", fresh.shown().get(0));
	}

	@Test
	void theSchemePickerOffersAuditedEnabledSchemesAndTheBillPickerTheirBills() {
		// The listener keeps the picker's show parameter, so its filters can still be checked
		// after the picker itself is refused with a message.
		ListShowParameter[] seen = new ListShowParameter[1];
		((BasedataEdit) view.getControl("quotescheme")).addBeforeF7SelectListener(e -> seen[0] = (ListShowParameter) e.getFormShowParameter());
		assertNull(view.f7("quotescheme", 0));
		assertTrue(last(view).endsWith("当前应用未获得许可，请联系管理员购买许可后使用。"));
		QFilter[] filters = seen[0].getListFilterParameter().getQFilters().toArray(new QFilter[0]);
		// Applying the captured filters to the store admits only schemes 4001 and 4002 from the
		// data file.
		assertEquals(Arrays.asList(4001L, 4002L), pks(Query.load("plat_quotescheme", filters, "id")));
		assertEquals("1", seen[0].getCustomParam("fromstrategy"));

		// The bill picker's rows use bill form numbers as their pks.
		assertEquals(Arrays.asList("pm_purorderbill", "sm_salorder"), pks(view.f7("quotebill", 0).rows()));
	}

	@Test
	void aNewSchemeOnARowClearsItAndFillsTheFirstTerminationSign() {
		// Switching row 0 to scheme 4004 empties the row's condition tag and description.
		// Switching it to 4001 fills the scheme's first termination sign key and caption.
		view.getModel().setValue("quotescheme", 4004L, 0);
		assertEquals("", view.getModel().getValue("preconditionjson_tag", 0));
		assertEquals("", view.getModel().getValue("qu_preconditiondesc", 0));
		view.getModel().setValue("quotescheme", 4001L, 0);
		assertEquals("billentry.price", view.getModel().getValue("terminationsign", 0));
		assertEquals("单价", view.getModel().getValue("terminationsigndesc", 0));
	}

	@Test
	void conditionsAndTerminationSignsAreEditedInTheirDialogs() {
		// Both dialogs act on the current entry row, so row 1 is selected first. The condition
		// dialog receives that row's stored tag as its formula and the row's bill as its entity
		// number.
		view.model().setEntryCurrentRowIndex("entryentity", 1);
		view.click("qu_preconditiondesc");
		assertEquals("{\"exprDesc\":\"d1\"}", lastOpened(view).getCustomParam("formula"));
		assertEquals("sm_salorder", lastOpened(view).getCustomParam("entitynumber"));
		// The returned JSON becomes row 1's tag as a whole, and its exprDesc becomes the row's
		// description.
		dialogReturns("{\"exprDesc\":\"新条件\"}");
		assertEquals("新条件", view.getModel().getValue("qu_preconditiondesc", 1));
		assertEquals("{\"exprDesc\":\"新条件\"}", view.getModel().getValue("preconditionjson_tag", 1));

		view.click("terminationsigndesc");
		// The sign dialog opens as the current session form, and its OK writes the chosen key back
		// to row 1.
		FormView signs = Session.current();
		assertEquals("plat_quotesignsetting", signs.getEntityId());
		signs.getModel().setValue("priceresultfieldlist", "billentry.price");
		signs.click("btnok");
		assertEquals("billentry.price", view.getModel().getValue("terminationsign", 1));

		// A new bill condition row has no bill yet, so its condition dialog is refused with a tip.
		view.model().createNewEntryRow("conditionentryentity");
		view.click("qs_preconditiondesc");
		assertEquals("tip: 请先选择取价单据。", last(view));
	}

	@Test
	void clearingADescriptionClearsTheConditionOfItsOwnRow() {
		// Clearing a description empties the condition of that row only, and row 0 keeps its tag.
		// The same holds for both entries.
		view.getModel().setValue("qu_preconditiondesc", "", 1);
		assertEquals("", view.getModel().getValue("qu_precondition", 1));
		assertEquals("{\"exprDesc\":\"d0\"}", view.getModel().getValue("preconditionjson_tag", 0));
		view.getModel().setValue("qs_preconditiondesc", "", 1);
		assertEquals("", view.getModel().getValue("qs_precondition", 1));
		assertEquals("{\"exprDesc\":\"q0\"}", view.getModel().getValue("qs_precondition_tag", 0));
	}

	@Test
	void aPresetStrategyCannotBeUnaudited() {
		assertTrue(view.isEnabled("bar_unaudit"));
		// Strategy 4102 is a preset one in the data file, so its unaudit button is disabled.
		assertFalse(Forms.behindLoad("plat_quotestrategy", 4102L).isEnabled("bar_unaudit"));
	}

	@Test
	void theListsUpgradeMovesLegacyConditionsIntoEmptyTags() {
		// The upgrade runs twice, and the stored tags still match the legacy conditions d0, d1 and
		// q1 afterwards.
		UpgradeQuoteSchemeHelper.updateQuoteStrategy();
		UpgradeQuoteSchemeHelper.updateQuoteStrategy();
		DynamicObjectCollection rows = stored("plat_quotestrategy", 4101).getDynamicObjectCollection("entryentity");
		assertEquals("{\"exprDesc\":\"d0\"}", rows.get(0).getString("preconditionjson_tag"));
		assertEquals("{\"exprDesc\":\"d1\"}", rows.get(1).getString("preconditionjson_tag"));
		DynamicObjectCollection bills = stored("plat_quotestrategy", 4101).getDynamicObjectCollection("conditionentryentity");
		assertEquals("{\"exprDesc\":\"q1\"}", bills.get(1).getString("qs_precondition_tag"));
	}
}
