/*
 * Tests the quote log query report against seeded orgs, quote schemes, materials, sales and
 * purchase orders, and quote logs. Only the permitted orgs of user 1 vary: data rebuilds the whole
 * seed with a given org list, and seed uses orgs 100 and 101 before every test. report opens the
 * query with both scheme bills and May 2024 as the bill date range. query runs it and returns the
 * log ids in report order. The tests cover defaults, pickers, the checks that stop a query, row
 * order, filters, row clicks, and filters emptied by org changes.
 */
package kd.scmc.plat.formplugin.pricemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.Markdown;
import kd.bos.report.ReportList;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.ReportView;
import standin.Store;

class QuoteLogViewPluginTest {
	/**
	 * Schemes 1 and 2 have status C and point at the sales and purchase orders, while scheme 3 has
	 * status A. Sales order S1 has two entries, S2 has one, and purchase order P3 has one. Logs
	 * 101 to 105 are in org 100 and log 106 in org 101; log 104 is the only type B log.
	 */
	private static final String BASE = "'context': {'userId': 1, 'orgId': 100},"
			+ "'bos_org': [{'id': 100}, {'id': 101}, {'id': 102}],"
			+ "'plat_quotescheme': [{'id': 1, 'status': 'C', 'enable': '1', 'quoteentity': 'sm_salorder'},"
			+ " {'id': 2, 'status': 'C', 'enable': '1', 'quoteentity': 'pm_purorderbill'}, {'id': 3, 'status': 'A', 'enable': '1', 'quoteentity': 'bd_material'}],"
			+ "'bd_material': [{'id': 11, 'masterid': 11}, {'id': 12, 'masterid': 12}],"
			+ "'bd_materialsalinfo': [{'id': 21, 'masterid': 11}, {'id': 22, 'masterid': 12}],"
			+ "'bd_materialpurchaseinfo': [{'id': 31, 'masterid': 11}],"
			+ "'sm_salorder': [{'id': 1, 'billno': 'S1', 'bizdate': '2024-05-10', 'billentry': [{'id': 11, 'material': 21}, {'id': 12, 'material': 22}]},"
			+ " {'id': 2, 'billno': 'S2', 'bizdate': '2024-05-20', 'billentry': [{'id': 21, 'material': 21}]}],"
			+ "'pm_purorderbill': [{'id': 3, 'billno': 'P3', 'bizdate': '2024-05-12', 'billentry': [{'id': 31, 'material': 31}]}],"
			+ "'plat_quotelog': [" + log(101, 100, "sm_salorder", 1, 11, "A", "05-10 09:00") + log(102, 100, "sm_salorder", 1, 12, "A", "05-10 09:00")
			+ log(103, 100, "sm_salorder", 2, 21, "A", "05-20 14:00") + log(104, 100, "sm_salorder", 2, 21, "B", "05-20 14:05")
			+ log(105, 100, "pm_purorderbill", 3, 31, "A", "05-12 10:30") + log(106, 101, "sm_salorder", 1, 11, "A", "05-10 09:00") + "]";

	/**
	 * Builds one log object and omits the leading comma only for id 101, so 101 must be listed
	 * first. The log text checked in the detail panel is "L" plus the id.
	 */
	private static String log(int id, int org, String bill, int billId, int entryId, String type, String start) {
		return (id == 101 ? "" : ",") + "{'id': " + id + ", 'quoteorg': " + org + ", 'quotebill': '" + bill + "', 'quotebillid': " + billId
				+ ", 'quotebillentryid': " + entryId + ", 'logtype': '" + type + "', 'quotestarttime': '2024-" + start + "', 'logjson_tag': 'L" + id + "'}";
	}

	/**
	 * Inserts the org list as raw JSON, so callers pass "[100, 101]", "[]" or "'all'".
	 */
	private static void data(String orgs) {
		Forms.data("{" + BASE + ", 'permissions': {'1': {'orgs': " + orgs + "}}}");
	}

	@BeforeEach
	void seed() {
		data("[100, 101]");
	}

	/**
	 * Bills and the bill date range are set so that every required check passes and a plain query
	 * returns rows.
	 */
	private static ReportView report() {
		ReportView view = (ReportView) Forms.open("plat_quotelogquery");
		view.getModel().setValue("quotebillfield", new Object[] { "sm_salorder", "pm_purorderbill" });
		view.getModel().setValue("quotedatefield_startdate", "2024-05-01");
		view.getModel().setValue("quotedatefield_enddate", "2024-05-31");
		return view;
	}

	/**
	 * Runs the query and then maps the report list rows to their id values.
	 */
	private static List<Object> query(ReportView view) {
		view.query();
		return ((ReportList) view.getControl("reportlistap")).getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
	}

	/**
	 * Gives the key of the chosen quote org, or null when none is set.
	 */
	private static Object orgOf(FormView view) {
		DynamicObject org = (DynamicObject) view.getModel().getValue("quoteorgfield");
		return org == null ? null : org.getPkValue();
	}

	@Test
	void openDefaultsToThePermittedCurrentOrgAndTheLastSevenDays() {
		FormView view = Forms.open("plat_quotelogquery");
		// The current org 100 is permitted and becomes the default. The bill dates span today
		// minus seven days to today, and the detail panel starts hidden.
		assertEquals(100L, orgOf(view));
		LocalDate today = LocalDate.now();
		assertEquals(today.minusDays(7), day(view.getModel().getValue("quotedatefield_startdate")));
		assertEquals(today, day(view.getModel().getValue("quotedatefield_enddate")));
		assertFalse(view.isVisible("logdetails_flex"));
	}

	/**
	 * Converts to a local date in the system zone, so only the day is compared.
	 */
	private static LocalDate day(Object date) {
		return new Date(((Date) date).getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	@Test
	void theDefaultOrgFollowsThePermissions() {
		// Without org 100 permitted, org 101 is chosen. With no permitted orgs the field stays
		// empty, and with 'all' the current org 100 is used.
		data("[101, 102]");
		assertEquals(101L, orgOf(Forms.open("plat_quotelogquery")));
		data("[]");
		assertNull(orgOf(Forms.open("plat_quotelogquery")));
		data("'all'");
		assertEquals(100L, orgOf(Forms.open("plat_quotelogquery")));
	}

	@Test
	void pickersOfferPermittedOrgsAndSchemeBillsAndNeedAnOrg() {
		FormView view = Forms.open("plat_quotelogquery");
		// The org picker lists only the two permitted orgs. The bill picker lists two bills,
		// because scheme 3 with status A is not offered.
		assertEquals(2, view.f7("quoteorgfield", -1).rows().size());
		view.f7("quoteorgfield", -1).close();
		ListView bills = view.f7("quotebillfield", -1);
		assertEquals(2, bills.rows().size());
		bills.pick("sm_salorder", "pm_purorderbill");
		assertEquals(2, view.getModel().getDataEntity().getDynamicObjectCollection("quotebillfield").size());

		// Without an org, both the bill picker and the material picker return null, each after the
		// org tip and a cancel entry.
		view.getModel().setValue("quoteorgfield", null);
		assertNull(view.f7("quotebillfield", -1));
		assertNull(view.f7("materialfield", -1));
		assertEquals(Arrays.asList("tip: 请选择取价组织。", "f7: quotebillfield cancelled", "tip: 请选择取价组织。", "f7: materialfield cancelled"), view.shown());

		data("[]");
		// Empty permissions leave the org picker with no rows.
		assertEquals(0, Forms.open("plat_quotelogquery").f7("quoteorgfield", -1).rows().size());
	}

	@Test
	void eachCheckStopsTheQueryWithItsTip() {
		// The checks run in a fixed order: org, then bill, then bill date range, then start-time
		// order. Each break made later is one checked earlier, so every query shows only the
		// newest tip, followed by "query: stopped".
		ReportView view = report();
		view.getModel().setValue("quotestarttimefield_start", "2024-05-12 00:00:00");
		view.getModel().setValue("quotestarttimefield_end", "2024-05-11 00:00:00");
		assertTrue(query(view).isEmpty());
		view.getModel().setValue("quotedatefield_enddate", null);
		query(view);
		// plat_quotesignsetting is refused with the tip for a bill with no entity table or one
		// that is a dynamic form.
		view.getModel().setValue("quotebillfield", "plat_quotesignsetting");
		query(view);
		view.getModel().setValue("quotebillfield", null);
		query(view);
		view.getModel().setValue("quoteorgfield", null);
		assertTrue(query(view).isEmpty());
		assertEquals(Arrays.asList("tip: 【取价开始时间从】不能晚于【取价开始时间至】。", "query: stopped", "tip: 请选择取价单据日期范围。", "query: stopped",
				"tip: 【终止取价标识设置】没有对应的实体表或其是动态表单，不支持取价日志查询。", "query: stopped", "tip: 请选择取价单据。", "query: stopped",
				"tip: 请选择取价组织。", "query: stopped"), view.shown());
	}

	@Test
	void queryGivesNormalLogsWithTheirBillRowsAndExceptionLogsInOrder() {
		ReportView view = report();
		// Row indexes are one-based. Row 1 is log 105 on P3, and row 3 is log 102 on the second
		// entry of S1, so its seq is 2. Log 106 is absent because it belongs to org 101. After a
		// query, the panel shows the first row's log text.
		assertEquals(Arrays.asList(105L, 101L, 102L, 104L, 103L), query(view));
		ReportList list = view.getControl("reportlistap");
		assertEquals("P3", list.getValue(1, "quotebillno"));
		assertEquals(2, list.getValue(3, "quotebillseq"));
		assertEquals("L105", ((Markdown) view.getControl("logdetails")).getText());
		assertTrue(view.isVisible("logdetails_flex"));
	}

	@Test
	void filtersNarrowTheRows() {
		ReportView view = report();
		// Bill numbers are split on both ASCII and full-width commas. X matches nothing, and S2
		// and P3 keep logs 105, 104 and 103.
		view.getModel().setValue("quotebillnofield", "X,S2，P3");
		assertEquals(Arrays.asList(105L, 104L, 103L), query(view));
		view.getModel().setValue("quotebillnofield", null);

		// Ending on 15 May drops log 103 of S2, dated 20 May. Type B log 104 stays, but row 2 has
		// no bill number.
		view.getModel().setValue("quotedatefield_enddate", "2024-05-15");
		assertEquals(Arrays.asList(105L, 104L, 101L, 102L), query(view));
		assertNull(((ReportList) view.getControl("reportlistap")).getValue(2, "quotebillno"));
		view.getModel().setValue("quotedatefield_enddate", "2024-05-31");

		// Material 12 reaches log 102 through sales info 22 on entry 12 of S1; type B log 104
		// stays listed as well.
		view.getModel().setValue("materialfield", new Object[] { 12L });
		assertEquals(Arrays.asList(104L, 102L), query(view));
		view.getModel().setValue("materialfield", null);

		// A start time from 12 May drops logs 101 and 102 of 10 May and keeps 105, 104 and 103.
		view.getModel().setValue("quotestarttimefield_start", "2024-05-12 00:00:00");
		assertEquals(Arrays.asList(105L, 104L, 103L), query(view));
	}

	@Test
	void rowClicksShowTheLogOrHideThePanel() {
		ReportView view = report();
		query(view);
		// Row 3 is log 102, so its text is shown. Row 4, type B log 104, hides the panel.
		view.rowClick("reportlistap", 3);
		assertEquals("L102", ((Markdown) view.getControl("logdetails")).getText());
		assertTrue(view.isVisible("logdetails_flex"));
		view.rowClick("reportlistap", 4);
		assertFalse(view.isVisible("logdetails_flex"));

		view.rowClick("reportlistap", 3);
		// After log 102 is deleted from the store, clicking its row shows the deleted tip and
		// hides the panel.
		Store.get().delete("plat_quotelog", 102L);
		view.rowClick("reportlistap", 3);
		assertEquals("tip: 当前选中的取价日志记录已经被删除，请重新查询。", view.shown().get(view.shown().size() - 1));
		assertFalse(view.isVisible("logdetails_flex"));
	}

	@Test
	void clearingOrChangingTheOrgEmptiesTheDependentFilters() {
		ReportView view = report();
		// Switching to org 101 empties the bill list and sets the bill number filter to an empty
		// string.
		view.getModel().setValue("quotebillnofield", "S1");
		view.getModel().setValue("quoteorgfield", 101L);
		assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("quotebillfield").isEmpty());
		assertEquals("", view.getModel().getValue("quotebillnofield"));

		// Setting an org from empty keeps the chosen material, and clearing the org empties it.
		view.getModel().setValue("quoteorgfield", null);
		view.getModel().setValue("materialfield", new Object[] { 11L });
		view.getModel().setValue("quoteorgfield", 100L);
		assertEquals(1, view.getModel().getDataEntity().getDynamicObjectCollection("materialfield").size());
		view.getModel().setValue("quoteorgfield", null);
		assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("materialfield").isEmpty());
	}
}
