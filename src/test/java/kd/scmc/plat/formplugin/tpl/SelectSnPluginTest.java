/*
 * Drives the serial-number selection dialog plat_selectsn through queries, finds and selections.
 * Each test loads materials, lots, suppliers, serial files and a move track, then opens the dialog
 * for one material with an expected count of 2 and snentry as the field to return to. The tests
 * check the listed numbers in grid order, the counters and the JSON handed back on OK.
 */
package kd.scmc.plat.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;

class SelectSnPluginTest {
	@BeforeEach
	void data() {
		// Material 1 has A001 and A002 on lot 1 with supplier 1, and A013 and A104 on lot 2 with
		// supplier 2, stored out of number order. B001 and B002 belong to material 2, and only
		// B002 has an aux property. The move track ties B001 (file 5) to bill 9.
		Forms.data("{'bd_material': [{'id': 1, 'number': 'M1'}, {'id': 2, 'number': 'M2'}],"
				+ "'bd_lot': [{'id': 1, 'number': 'L-01'}, {'id': 2, 'number': 'L-02'}, {'id': 3, 'number': 'L-03'}],"
				+ "'bd_supplier': [{'id': 1, 'number': 'S1'}, {'id': 2, 'number': 'S2'}], 'bd_auxproperty': [{'id': 1, 'number': 'RED'}],"
				+ "'bd_snmainfile': [{'id': 1, 'number': 'A001', 'material': 1, 'lot': 1, 'lotnumber': 'L-01', 'srcsupplier': 1},"
				+ "{'id': 4, 'number': 'A104', 'material': 1, 'lot': 2, 'lotnumber': 'L-02', 'srcsupplier': 2},"
				+ "{'id': 2, 'number': 'A002', 'material': 1, 'lot': 1, 'lotnumber': 'L-01', 'srcsupplier': 1},"
				+ "{'id': 3, 'number': 'A013', 'material': 1, 'lot': 2, 'lotnumber': 'L-02', 'srcsupplier': 2},"
				+ "{'id': 5, 'number': 'B001', 'material': 2}, {'id': 6, 'number': 'B002', 'material': 2, 'auxpty': 1}],"
				+ "'bd_snmovetrack': [{'id': 1, 'snmainfile': 5, 'billid': 9}]}");
	}

	private static FormView open(int material, Object... more) {
		// Extra arguments such as "pk", 9L are appended as further name and value pairs after
		// param and field.
		List<Object> params = new ArrayList<>(Arrays.asList("param", "{\"invacc\":\"I1\",\"material\":" + material + ",\"snsize\":2}", "field", "snentry"));
		params.addAll(Arrays.asList(more));
		return Forms.open("plat_selectsn", params.toArray());
	}

	private static List<String> numbers(FormView view) {
		List<String> out = new ArrayList<>();
		// Numbers are read in grid order, so the assertions also check sorting.
		for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
			out.add(row.getString("sn.number"));
		}
		return out;
	}

	private static Object value(FormView view, String key) {
		return view.getModel().getValue(key);
	}

	@Test
	void listsTheMaterialsAndTrackedSerialsAndReturnsTheSelected() {
		FormView view = open(1, "pk", 9L);
		// With pk 9 the list holds material 1's serials sorted by number plus B001, which is
		// tracked on bill 9. B002 is left out, so no listed row has an aux property and that
		// column stays hidden.
		assertEquals(Arrays.asList("A001", "A002", "A013", "A104", "B001"), numbers(view));
		assertEquals(5, value(view, "allsize"));
		assertEquals(2, value(view, "billsnsize"));
		assertFalse(view.isVisible("auxpty"));

		// Rows 1 and 4 are A002 and B001.
		view.rowClick("entryentity", 1);
		view.rowClick("entryentity", 4);
		assertEquals(2, value(view, "choosesize"));
		view.click("btn_ok");

		// Each data item carries its serial as a JSON array text, so the first is A002 and the
		// second has id 5 (B001).
		JSONObject back = JSON.parseObject((String) view.returnData());
		assertEquals("snentry", back.getString("field"));
		JSONArray data = JSON.parseArray(back.getString("data"));
		assertEquals("A002", JSON.parseArray(data.getJSONObject(0).getString("sn")).getJSONObject(0).getString("number"));
		assertEquals(5, JSON.parseArray(data.getJSONObject(1).getString("sn")).getJSONObject(0).getIntValue("id"));
		assertTrue(view.isClosed());
	}

	@Test
	void queryNarrowsByNumberLotAndSupplierButKeepsTrackedSerials() {
		FormView view = open(1, "pk", 9L);
		view.getModel().setValue("startsn", "A002");
		view.getModel().setValue("endsn", "A013");
		view.click("btn_query");
		// The range keeps A002 and A013 by text order, leaving out A001 and A104. B001 stays
		// because it is tracked, and allsize follows the grid to 3.
		assertEquals(Arrays.asList("A002", "A013", "B001"), numbers(view));
		assertEquals(3, value(view, "allsize"));

		view.getModel().setValue("startsn", null);
		view.getModel().setValue("endsn", null);
		view.getModel().setValue("lotnumber", "02");
		view.click("btn_query");
		// "02" matches the lot text L-02, so only lot 2's serials remain, plus B001.
		assertEquals(Arrays.asList("A013", "A104", "B001"), numbers(view));

		view.getModel().setValue("lotnumber", null);
		view.getModel().setValue("supplier", 1L);
		view.click("btn_query");
		assertEquals(Arrays.asList("A001", "A002", "B001"), numbers(view));

		view.getModel().setValue("supplier", null);
		ListView lots = view.f7("lot", -1);
		// Row -1 addresses the header field; only two of the three lots are offered, and L-03 has
		// no serial file.
		assertEquals(2, lots.rows().size());
		lots.pick(2L);
		view.click("btn_query");
		assertEquals(Arrays.asList("A013", "A104", "B001"), numbers(view));
	}

	@Test
	void findHighlightsMatchesAndWithChooseCountsTheWholeSelection() {
		// Without a pk, B001 is not tracked on the bill, so the grid holds A001, A002, A013 and
		// A104; rows 0 and 3 are A001 and A104.
		FormView view = open(1);
		EntryGrid grid = view.getControl("entryentity");
		view.rowClick("entryentity", 0);
		view.rowClick("entryentity", 3);

		view.getModel().setValue("likesn", "A1");
		view.click("btn_fix");
		// "A1" matches only A104 (row 3), which is coloured; without choose, the selection stays
		// at 2.
		assertEquals("{3=#FFFBE4}", grid.getRowColors().toString());
		assertEquals(2, value(view, "choosesize"));

		view.getModel().setValue("choose", true);
		view.getModel().setValue("likesn", "01");
		view.click("btn_fix");
		// "01" matches A001 and A013 (rows 0 and 2); row 3 goes back to white. With choose on, the
		// matches join the earlier selection, giving rows 0, 2 and 3.
		assertEquals("{3=#ffffff, 0=#FFFBE4, 2=#FFFBE4}", grid.getRowColors().toString());
		assertEquals("[0, 2, 3]", Arrays.toString(Arrays.stream(grid.getSelectRows()).sorted().toArray()));
		assertEquals(3, value(view, "choosesize"));

		view.getModel().setValue("likesn", " ");
		view.click("btn_fix");
		// A blank find text changes neither the selection nor the colours.
		assertEquals(3, grid.getSelectRows().length);
		assertEquals("{3=#ffffff, 0=#FFFBE4, 2=#FFFBE4}", grid.getRowColors().toString());
	}

	@Test
	void auxColumnShowsWithAuxRowsAndEmptyResultsClearTheGrid() {
		FormView aux = open(2);
		// Material 2's list includes B002, which has an aux property, so the column is shown.
		assertTrue(aux.isVisible("auxpty"));
		aux.click("btn_ok");
		// OK with no selected row returns no data, yet still closes the dialog.
		assertNull(aux.returnData());
		assertTrue(aux.isClosed());

		FormView view = open(1);
		view.getModel().setValue("startsn", "Z");
		// "Z" sorts after every number, so the range matches nothing and the grid and allsize
		// empty.
		view.click("btn_query");
		assertTrue(numbers(view).isEmpty());
		assertEquals(0, value(view, "allsize"));
		view.click("btn_cancel");
		assertTrue(view.isClosed());
	}
}
