/*
 * Tests the quote scheme form and list against data reloaded from a JSON file before each test.
 * Plain Forms.open and Forms.list calls are refused by the licence check, while the behind
 * variants get past it. For that reason, most tests use behindOpen or behindLoad on scheme 4001. A
 * dialog opened by a click is answered with dialogReturns on the current session view, and a
 * confirm is answered through answer. Helpers read back the last message, the last opened form,
 * and values fresh from the store.
 */
package kd.scmc.plat.formplugin.pricemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.scmc.plat.business.helper.pricemodel.helper.UpgradeQuoteSchemeHelper;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;
import standin.Store;

class QuoteSchemePluginTest {
	@BeforeEach
	void data() {
		Store.loadFile("src/test/resources/quotescheme/data.json");
	}

	/**
	 * Sends data from the topmost session view back to its parent and closes it, so the parent
	 * handles it as that dialog's answer.
	 */
	static void dialogReturns(Object data) {
		FormView dialog = Session.current();
		dialog.returnDataToParent(data);
		dialog.close();
	}

	/**
	 * Gives the newest shown message; this and lastOpened fail on an empty list.
	 */
	static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1);
	}

	static FormShowParameter lastOpened(FormView view) {
		return view.opened().get(view.opened().size() - 1);
	}

	static List<Object> pks(List<DynamicObject> rows) {
		return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	static Object pk(FormView view, String field) {
		return ((DynamicObject) view.getModel().getValue(field)).getPkValue();
	}

	/**
	 * Reads the row from the store rather than the view, so only saved or upgraded values are
	 * seen.
	 */
	static DynamicObject stored(String entity, long pk) {
		return Store.get().find(entity, pk);
	}

	@Test
	void theLicenceRefusesTheFormsAndListsBeforeAnythingRuns() {
		// Each of the four refusals leaves a licence message in the drained session. Scheme 4002
		// keeps its empty use, which the upgrade helper fills when it runs.
		assertNull(Forms.open("plat_quotescheme", "appId", "app_pms"));
		assertNull(Forms.open("plat_quotestrategy"));
		assertNull(Forms.list("plat_quotescheme", "appId", "app_pms"));
		assertNull(Forms.list("plat_quotestrategy"));
		assertEquals(4, Session.drain().stream().filter(l -> l.endsWith("当前应用未获得许可，请联系管理员购买许可后使用。")).count());
		assertEquals("", stored("plat_quotescheme", 4002).getString("use"));
	}

	@Test
	void aNewSchemeTakesItsUseFromTheAppAndTheCurrentOrg() {
		// App app_pms gives use sal, while app_pmp or no app gives pur. The org is the current org
		// 100, and use is locked.
		FormView view = Forms.behindOpen("plat_quotescheme", "appId", "app_pms");
		assertEquals("sal", view.getModel().getValue("use"));
		assertEquals(100L, pk(view, "org"));
		assertFalse(view.isEnabled("use"));
		assertEquals("pur", Forms.behindOpen("plat_quotescheme", "appId", "app_pmp").getModel().getValue("use"));
		assertEquals("pur", Forms.behindOpen("plat_quotescheme").getModel().getValue("use"));
	}

	@Test
	void theQuoteBillPickerHidesTheOtherSidesBillsByAppNumber() {
		// The sales app's picker offers sm_salorder but not pm_purorderbill, and the purchase
		// app's picker offers the reverse.
		List<Object> sal = pks(Forms.behindOpen("plat_quotescheme", "appId", "app_pms").f7("quoteentity", -1).rows());
		List<Object> pur = pks(Forms.behindOpen("plat_quotescheme", "appId", "app_pmp").f7("quoteentity", -1).rows());
		assertTrue(sal.contains("sm_salorder") && !sal.contains("pm_purorderbill"));
		assertTrue(pur.contains("pm_purorderbill") && !pur.contains("sm_salorder"));
	}

	@Test
	void replacingThePriceSourceBillAsksThenRestoresOrClears() {
		FormView view = Forms.behindLoad("plat_quotescheme", 4001L);
		// Replacing the bill first asks for a confirm. Answering no restores sm_salorder in the
		// field and in ffiltergrid, which backs the formula editor.
		view.getModel().setValue("pricesourceentity", "pm_purorderbill");
		assertTrue(last(view).startsWith("confirm: 切换或清除【价格来源单据】字段将会清空"));
		view.answer(false);
		assertEquals("sm_salorder", pk(view, "pricesourceentity"));
		assertEquals("sm_salorder", ((FilterGrid) view.getControl("ffiltergrid")).getEntityNumber(), "the formula editor hears the answer too");

		// Answering yes clears the source sign of row 1, the sort sign of row 0, and the grid's
		// filter rows, and leaves one sort row. The grid switches to the new bill, and quotesign,
		// which belongs to the quote bill, is kept.
		view.getModel().setValue("pricesourceentity", "pm_purorderbill");
		view.answer(true);
		assertEquals("", view.getModel().getValue("sourcesign", 1));
		assertEquals("billentry.price", view.getModel().getValue("quotesign", 1));
		assertEquals("", view.getModel().getValue("sortsign", 0));
		assertEquals(1, view.getModel().getEntryRowCount("pricesortentity"));
		FilterGrid grid = view.getControl("filtergridap");
		assertEquals("pm_purorderbill", grid.getEntityNumber());
		assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
	}

	@Test
	void replacingTheQuoteBillAsksThenRestoresOrClearsTheQuoteFields() {
		FormView view = Forms.behindLoad("plat_quotescheme", 4001L);
		// Answering no restores the quote bill.
		view.getModel().setValue("quoteentity", "pm_purorderbill");
		view.answer(false);
		assertEquals("sm_salorder", pk(view, "quoteentity"));
		// Answering yes clears quotesign of row 1 and keeps sourcesign, the reverse of the
		// price-source case.
		view.getModel().setValue("quoteentity", "pm_purorderbill");
		view.answer(true);
		assertEquals("", view.getModel().getValue("quotesign", 1));
		assertEquals("billentry.price", view.getModel().getValue("sourcesign", 1));
	}

	@Test
	void fieldsArePickedFromTheBillTreesWithinTheirLimits() {
		FormView view = Forms.behindOpen("plat_quotescheme");
		// With no price source bill, clicking the field only shows a tip.
		view.model().createNewEntryRow("entryentity");
		view.click("sourcesignname");
		assertEquals("tip: 请先选择价格来源单据。", last(view));
		view.getModel().setValue("pricesourceentity", "sm_salorder");
		view.getModel().setValue("quoteentity", "sm_salorder");

		// The tree sent in treenodes includes price. The bare answer price is stored with its
		// entry prefix as billentry.price.
		view.click("sourcesignname");
		assertTrue(((String) lastOpened(view).getCustomParam("treenodes")).contains("\"id\":\"price\""));
		dialogReturns("price");
		assertEquals("billentry.price", view.getModel().getValue("sourcesign", 0));
		view.click("sourcesignname");
		// A five-level path is refused with an exception.
		assertEquals("请选择小于四级的字段。", assertThrows(KDBizException.class, () -> dialogReturns("a.b.c.d.e")).getMessage());

		// Under pattern B, the quote result must be a field of the quote bill itself, so
		// material.masterid is refused while priceandtax is accepted.
		view.getModel().setValue("quotepattern", "B", 0);
		view.click("quotesignname");
		assertEquals("作为取价结果请选择取价单据本身的字段。", assertThrows(KDBizException.class, () -> dialogReturns("material.masterid")).getMessage());
		view.click("quotesignname");
		dialogReturns("priceandtax");
		assertEquals("billentry.priceandtax", view.getModel().getValue("quotesign", 0));

		// The sort field picker works the same way, turning qty into billentry.qty.
		view.model().createNewEntryRow("pricesortentity");
		view.click("sortsignname");
		dialogReturns("qty");
		assertEquals("billentry.qty", view.getModel().getValue("sortsign", 0));
	}

	@Test
	void aMatchedMaterialOffersItsOwnFieldsButNumberNameAndId() {
		FormView view = Forms.behindLoad("plat_quotescheme", 4001L);
		// With enablematch on, the tree offers material.masterid but not material.number.
		view.getModel().setValue("enablematch", true);
		view.click("quotesignname");
		String nodes = (String) lastOpened(view).getCustomParam("treenodes");
		assertTrue(nodes.contains("\"id\":\"material.masterid\"") && !nodes.contains("\"id\":\"material.number\""), nodes);
	}

	@Test
	void theConditionDialogGetsTheLiveGridAndItsAnswerIsStored() {
		FormView view = Forms.behindLoad("plat_quotescheme", 4001L);
		// The condition dialog gets the live grid condition, which holds SO1. The returned JSON is
		// split: its filterCondition goes into quotesourceconditon and back into the grid, and its
		// expression goes into quoteconditon.
		view.click("sourcesetting");
		assertEquals("botp_condition", lastOpened(view).getFormId());
		assertTrue(((String) lastOpened(view).getCustomParam("formula")).contains("SO1"));
		dialogReturns("{\"expression\":\"qty > 1\",\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\",\"value\":[{\"value\":\"SO2\"}]}]}}");
		assertTrue(((String) view.getModel().getValue("quotesourceconditon")).contains("SO2"));
		assertTrue(((String) view.getModel().getValue("quoteconditon")).contains("qty > 1"));
		FilterGrid grid = view.getControl("filtergridap");
		assertEquals("SO2", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0).getValue());
	}

	@Test
	void autoMatchFillsOnlyEmptyQuoteFields() {
		FormView view = Forms.behindLoad("plat_quotescheme", 4001L);
		// Row 0 already has baseqty and keeps it. The empty row 2 gets qty together with its
		// caption.
		view.getModel().setValue("quotesign", "billentry.baseqty", 0);
		view.itemClick("btnautomatchfield", null);
		assertEquals("billentry.baseqty", view.getModel().getValue("quotesign", 0));
		assertEquals("billentry.qty", view.getModel().getValue("quotesign", 2));
		assertEquals("物料明细.数量", view.getModel().getValue("quotesignname", 2));
	}

	@Test
	void aQuotePatternChangeClearsTheQuoteFieldAndLocksMatchFlagForResults() {
		FormView view = Forms.behindLoad("plat_quotescheme", 4001L);
		// Pattern B clears quotesign and matchflag and disables matchflag. Going back to A
		// re-enables it and sets it to A.
		view.getModel().setValue("quotepattern", "B", 0);
		assertEquals("", view.getModel().getValue("quotesign", 0));
		assertNull(view.getModel().getValue("matchflag", 0));
		assertFalse(view.isEnabled("matchflag", 0));
		view.getModel().setValue("quotepattern", "A", 0);
		assertTrue(view.isEnabled("matchflag", 0));
		assertEquals("A", view.getModel().getValue("matchflag", 0));
	}

	@Test
	void theFormulaEditorEditsTheExpressionAndShowsItWithCaptions() {
		FormView view = Forms.behindOpen("plat_quotescheme");
		view.getModel().setValue("pricesourceentity", "sm_salorder");
		// A tree click inserts a field and the operator buttons append. Backspace removes the last
		// operator, so > becomes <=. ftranexpr repeats the expression with captions.
		view.treeNodeClick("tv_fields", "price");
		view.click("btnmorethen");
		view.click("backspace");
		view.click("btnlessequal");
		view.treeNodeClick("tv_fields", "customer.name");
		assertEquals("price <= customer.name", view.getModel().getValue("fexpression"));
		assertEquals("单价 <= 订货客户.名称", view.getModel().getValue("ftranexpr"));
		// After clr, a lone "(" gives the incomplete-expression text.
		view.click("clr");
		view.click("btnleft");
		assertEquals("(", view.getModel().getValue("fexpression"));
		assertEquals("表达式不完整", view.getModel().getValue("ftranexpr"));
	}

	@Test
	void saveStoresTheGridAndTheConditionUnlessTheExpressionIsWrong() {
		FormView view = Forms.behindLoad("plat_quotescheme", 4001L);
		// A missing right parenthesis stops the save with a syntax error, so the stored
		// quoteconditon stays empty.
		view.getModel().setValue("fexpression", "(price > 1");
		view.invokeOperation("save");
		assertTrue(view.shown().contains("error: 【其他条件】中表达式有语法错误：缺少右括号。"));
		assertEquals("", stored("plat_quotescheme", 4001).getString("quoteconditon"));

		((FilterGrid) view.getControl("filtergridap")).SetValue(SerializationUtils.fromJsonString(
				"{\"filterRow\":[{\"fieldName\":\"billno\",\"value\":[{\"value\":\"SO9\"}]}]}", FilterCondition.class));
		// A valid save stores the grid value in quotesourceconditon and a CRCondition in
		// quoteconditon, holding the expression and its captioned form.
		view.getModel().setValue("fexpression", "price > 1");
		view.invokeOperation("save");
		DynamicObject s1 = stored("plat_quotescheme", 4001);
		assertTrue(s1.getString("quotesourceconditon").contains("SO9"));
		CRCondition condition = SerializationUtils.fromJsonString(s1.getString("quoteconditon"), CRCondition.class);
		assertEquals("price > 1", condition.getExpression());
		assertEquals("单价 > 1", condition.getExprTran());
	}

	@Test
	void theListShowsTheSchemesOfTheAppsUseUnlessOpenedFromAStrategy() {
		// Schemes 4002 and 4004 are listed under both apps, 4001 only under pms and 4003 only
		// under pmp. fromstrategy lifts the filter, so all four are listed.
		assertEquals(Arrays.asList(4001L, 4002L, 4004L), pks(Forms.behindList("plat_quotescheme", "appId", "app_pms").rows()));
		assertEquals(Arrays.asList(4002L, 4003L, 4004L), pks(Forms.behindList("plat_quotescheme", "appId", "app_pmp").rows()));
		assertEquals(4, Forms.behindList("plat_quotescheme", "appId", "app_pmp", "fromstrategy", "1").rows().size());
	}

	@Test
	void theListsUpgradeFillsEmptyConditionsAndUseOnly() {
		// Running update twice still ends with 4002 as pur with a PO1 condition, 4004 as sal and
		// 4003 as pur, while 4001 keeps its SO1 condition.
		UpgradeQuoteSchemeHelper.update();
		UpgradeQuoteSchemeHelper.update();
		assertEquals("pur", stored("plat_quotescheme", 4002).getString("use"));
		assertTrue(stored("plat_quotescheme", 4002).getString("quotesourceconditon").contains("PO1"));
		assertEquals("sal", stored("plat_quotescheme", 4004).getString("use"));
		assertEquals("pur", stored("plat_quotescheme", 4003).getString("use"));
		assertTrue(stored("plat_quotescheme", 4001).getString("quotesourceconditon").contains("SO1"));
	}
}
