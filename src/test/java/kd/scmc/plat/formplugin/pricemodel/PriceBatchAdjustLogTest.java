/*
 * Tests the price-adjust log list and the log form against seeded logs and adjustment bills. Each
 * test builds a view through Forms, drives selections or item clicks, and reads the opened list
 * through ids. The seed is rebuilt before every test, so selections and opened lists never carry
 * over.
 */
package kd.scmc.plat.formplugin.pricemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;

class PriceBatchAdjustLogTest {
	@BeforeEach
	void data() {
		// Logs 1 and 3 are type A in org 100 and log 2 is type B in org 101. Bill 14 and bill 22
		// carry batch P1 but sit in org 101, so a log's bills must match on both batch and org.
		Forms.data("{'context': {'userId': 1}, 'bos_org': [{'id': 100}, {'id': 101}],"
				+ "'plat_priceadjustlog': [{'id': 1, 'logtype': 'A', 'org': 100, 'batchadjnumber': 'P1'},"
				+ "{'id': 2, 'logtype': 'B', 'org': 101, 'batchadjnumber': 'P2'}, {'id': 3, 'logtype': 'A', 'org': 100, 'batchadjnumber': 'P3'}],"
				+ "'sm_salepriceadjust': [{'id': 11, 'org': 100, 'batchadjnumber': 'P1'}, {'id': 12, 'org': 100, 'batchadjnumber': 'P1'},"
				+ "{'id': 13, 'org': 101, 'batchadjnumber': 'P2'}, {'id': 14, 'org': 101, 'batchadjnumber': 'P1'}],"
				+ "'pm_purpriceadjust': [{'id': 21, 'org': 101, 'batchadjnumber': 'P2'}, {'id': 22, 'org': 101, 'batchadjnumber': 'P1'}]}");
	}

	/**
	 * Renders a list as its bill form id followed by its row keys in order, e.g.
	 * "plat_priceadjustlog[1, 3]"; a view that is not a ListView fails the cast.
	 */
	private static String ids(FormView list) {
		List<Object> out = new ArrayList<>();
		for (DynamicObject r : ((ListView) list).rows()) {
			out.add(r.getPkValue());
		}
		return ((ListView) list).getBillFormId() + out;
	}

	@Test
	void theListShowsTheLogsOfTheCallingApp() {
		// App name pms keeps the type A logs 1 and 3, pmp keeps type B log 2, and no app name
		// lists all three.
		assertEquals("plat_priceadjustlog[1, 3]", ids(Forms.list("plat_priceadjustlog", "appName", "pms")));
		assertEquals("plat_priceadjustlog[2]", ids(Forms.list("plat_priceadjustlog", "appName", "pmp")));
		assertEquals("plat_priceadjustlog[1, 2, 3]", ids(Forms.list("plat_priceadjustlog")));
	}

	@Test
	void theListOpensTheAdjustmentsOfOneSelectedLog() {
		ListView list = Forms.list("plat_priceadjustlog");
		// Clicking with no row and then with two rows gives the two tips in that order, and
		// neither click opens a list.
		list.itemClick("selectadjust", null);
		list.select(1, 2);
		list.itemClick("selectadjust", null);
		assertEquals("[tip: 请先选中一行进行查询。, tip: 请仅选中一行查询。]", list.shown().toString());

		// Type B log 2 opens purchase bills only, and only bill 21: bill 22 has batch P1 and bill
		// 13 is a sales bill. The log's org 101 goes into the custom parameter org.
		list.select(2);
		list.itemClick("selectadjust", null);
		assertEquals("pm_purpriceadjust[21]", ids(Session.current()));
		assertEquals(101L, list.opened().get(0).getCustomParams().get("org"));
	}

	@Test
	void theLogFormOpensTheAdjustmentsOfItsBatch() {
		// Log 1 opens the sales bills of batch P1 in org 100, 11 and 12, and leaves out bill 14 of
		// org 101.
		FormView log = Forms.load("plat_priceadjustlog", 1);
		log.itemClick("selectadjust", null);
		assertEquals("sm_salepriceadjust[11, 12]", ids(Session.current()));
		assertEquals(100L, log.opened().get(0).getCustomParams().get("org"));
	}
}
