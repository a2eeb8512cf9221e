package kd.scmc.plat.formplugin.devtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;

class SQLExportPluginTest {
	private FormView view;

	@BeforeEach
	void open() {
		Forms.data("{'context': {'userId': 1, 'userName': 'tester'},"
				+ "'sm_salorder': [{'id': 1, 'billno': 'SO1', 'billentry': [{'id': 11, 'qty': 2, 'billentry_lk': [{'id': 111, 'sbillid': 9}]}]},"
				+ "{'id': 2, 'billno': 'SO2', 'billentry': [{'qty': 3}]}, {'id': 3, 'billno': 'SO3', 'billentry': [{'qty': 4}]}],"
				+ "'sm_salorder_tc': [{'id': 501, 'ftbillid': 1}, {'id': 503, 'ftbillid': 3}],"
				+ "'botp_billtracker': [{'id': 601, 'ftbillid': 2}, {'id': 603, 'ftbillid': 3}]}");
		view = Forms.open("plat_sqlexport");
	}

	@Test
	void choosingABillListsItsTablesAndColumns() {
		view.getModel().setValue("targetobj", "sm_salorder");
		List<String> rows = rows();
		assertTrue(rows.contains("T_SM_SALORDER.FBILLNO"));
		assertTrue(rows.contains("T_SM_SALORDERENTRY.FENTRYID"));
		assertTrue(rows.contains("T_SM_SALORDERENTRY.FID"), "an entry table lists its parent's key");
		assertTrue(rows.contains("T_SM_SALORDERENTRY_LK.FENTRYID"));
		assertTrue(rows.contains("T_SM_SALORDER_TC.FTBILLID"));
		assertFalse(rows.contains("T_SM_SALORDER.FBILLENTRY"), "an entry is no column");
	}

	@Test
	void pickingRecordsFillsTheirIdsAndNumbers() {
		pick();
		assertEquals("[1,2]", view.getModel().getValue("targetobjid"));
		assertEquals("[\"SO1\",\"SO2\"]", view.getModel().getValue("targetobjname"));
	}

	@Test
	void executeWritesTheInsertsOfTheChosenRecordsPerTable() {
		pick();
		select("T_SM_SALORDER.FID", "T_SM_SALORDER.FBILLNO", "T_SM_SALORDERENTRY.FENTRYID", "T_SM_SALORDERENTRY.FQTY",
				"T_SM_SALORDERENTRY_LK.FSBILLID", "T_SM_SALORDER_TC.FID");
		view.click("execute");

		String sql = ((CodeEdit) view.getControl("sqlcodeeditap")).getText();
		assertTrue(sql.contains("INSERT INTO T_SM_SALORDER (FID,FBILLNO) VALUES (1,'SO1');"), sql);
		assertTrue(sql.contains("VALUES (2,'SO2');"));
		assertFalse(sql.contains("'SO3'"), "only the chosen records");
		assertTrue(sql.matches("(?s).*INSERT INTO T_SM_SALORDERENTRY \\(FENTRYID,FQTY\\) VALUES \\([1-9]\\d*,3\\);.*") && !sql.contains(",4);"),
				"loaded rows have ids of their own: " + sql);
		assertTrue(sql.contains("INSERT INTO T_SM_SALORDERENTRY_LK (FSBILLID) VALUES (9);"), "link rows by their entry rows");
		assertTrue(sql.contains("INSERT INTO T_SM_SALORDER_TC (FID) VALUES (501);") && !sql.contains("503"), "tracker rows by target bill");
		assertTrue(sql.contains("T_BOTP_BILLTRACKER") && sql.contains("601") && !sql.contains("603"));
		String java = ((CodeEdit) view.getControl("javacodeeditap")).getText();
		assertTrue(java.contains("public static DynamicObject prepareData(){") && java.contains("作者：tester")
				&& java.contains("loadSingle(1L, \"sm_salorder\")"));
		assertEquals("success: 生成成功。", last());
	}

	@Test
	void executeWithoutRowsOrTargetStops() {
		assertThrows(KDBizException.class, () -> view.click("execute"));
		pick();
		view.click("execute");
		assertEquals("tip: 请选择需要的字段。", last());
	}

	private void pick() {
		view.getModel().setValue("targetobj", "sm_salorder");
		view.click("targetobjid");
		((ListView) Session.current()).pick(1L, 2L);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < view.getModel().getEntryRowCount("datainfo"); i++) {
			rows.add(view.getModel().getValue("tablename", i) + "." + view.getModel().getValue("tablecolumn", i));
		}
		return rows;
	}

	private void select(String... columns) {
		List<String> rows = rows();
		int[] indexes = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			indexes[i] = rows.indexOf(columns[i]);
		}
		((EntryGrid) view.getControl("datainfo")).selectRows(indexes, 0);
	}

	private String last() {
		return view.shown().get(view.shown().size() - 1);
	}
}
