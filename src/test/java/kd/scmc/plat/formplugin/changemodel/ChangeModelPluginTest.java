package kd.scmc.plat.formplugin.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;
import standin.Store;

class ChangeModelPluginTest {
	static final String DATA = "src/test/resources/changemodel/data.json";

	@BeforeEach
	void data() {
		Store.loadFile(DATA);
	}

	static String last(FormView view) {
		return view.shown().get(view.shown().size() - 1);
	}

	static int row(IDataModel model, String target) {
		for (int i = 0; i < model.getEntryRowCount("mappingentity"); i++) {
			if (target.equals(model.getValue("targetfield", i))) {
				return i;
			}
		}
		return -1;
	}

	/** The dialog the view opened last answers with this data and closes. */
	static void answer(Object data) {
		FormView dialog = Session.current();
		dialog.returnDataToParent(data);
		dialog.close();
	}

	private static FormView newModel() {
		FormView view = Forms.open("plat_changemodel");
		view.getModel().setValue("srcbill", "sm_salorder");
		view.getModel().setValue("xbill", "sm_xsalorder");
		return view;
	}

	@Test
	void picksTheBillsAndBuildsTheMappingWithRestrictedRowsLocked() {
		FormView view = Forms.open("plat_changemodel");
		assertNull(view.f7("xbill", -1));
		assertEquals("tip: 选择变更单前，请先选择源单。", view.shown().get(0));
		view.getModel().setValue("xbill", "sm_xsalorder");
		assertEquals(0, view.getModel().getEntryRowCount("mappingentity"));

		view.getModel().setValue("srcbill", "sm_salorder");
		assertEquals("sm_salorder", ((FilterGrid) view.getControl("areafilter")).getEntityNumber());
		ListView list = view.f7("xbill", -1);
		assertEquals(1, list.rows().size());
		list.pick("sm_xsalorder");
		IDataModel model = view.getModel();
		assertEquals("单据头.订货客户", model.getValue("targetfieldname", row(model, "customer")));
		assertFalse(view.isEnabled("canenable", row(model, "customer")));
		assertFalse(view.isEnabled("canwriteback", row(model, "billentrysrcid")));
		assertTrue(view.isEnabled("canenable", row(model, "qty")));

		model.setValue("srcbill", "pm_purorderbill");
		assertNull(model.getValue("xbill"));
		assertEquals(0, model.getEntryRowCount("mappingentity"));
		assertEquals("pm_xpurorderbill", view.f7("xbill", -1).rows().get(0).getPkValue());
	}

	@Test
	void choosesClearsAndAutoMatchesSourceFields() {
		FormView view = newModel();
		IDataModel model = view.getModel();
		int qty = row(model, "qty");
		view.rowClick("mappingentity", qty);
		view.click("sourcefieldname");
		answer("billentry.material.name");
		assertEquals("tip: 选择的属性层级不能超过3级。", last(view));
		view.click("sourcefieldname");
		answer("qty");
		assertEquals("billentry.qty", model.getValue("sourcefield", qty));
		assertEquals("数量", model.getValue("sourcefieldname", qty));

		view.hyperLink("clearsourcefield", qty);
		assertEquals("", model.getValue("sourcefield", qty));
		view.itemClick("btn_automatchfield", null);
		assertEquals("qty", model.getValue("sourcefield", qty));
		assertEquals("customer", model.getValue("sourcefield", row(model, "customer")));
		assertEquals("", model.getValue("sourcefield", row(model, "changebillno")));
	}

	@Test
	void addsAndModifiesPluginsAndValidationRules() {
		FormView view = newModel();
		IDataModel model = view.getModel();
		Map<String, Object> plugin = new HashMap<>();
		plugin.put("ClassName", "demo.APlugin");
		plugin.put("Enabled", true);
		view.itemClick("baraddplugin", null);
		answer(plugin);
		plugin.put("ClassName", "demo.BPlugin");
		view.itemClick("barmodifyplugin", null);
		answer(plugin);
		assertEquals("demo.BPlugin", model.getValue("classname", 0));
		assertTrue(((String) model.getValue("pluginjson", 0)).contains("demo.BPlugin"));

		view.itemClick("btnadd", null);
		FormView editor = Session.current();
		assertEquals("plat_validationedit", editor.getEntityId());
		editor.getModel().setValue("desc", "数量大于0");
		FormView condition = Session.views().get(Session.views().size() - 1);
		condition.getModel().setValue("condition", "qty >");
		editor.click("buttonok");
		assertEquals("tip: 表达式不完整", last(editor));
		condition.getModel().setValue("condition", "qty > 0");
		editor.click("buttonok");
		assertEquals("数量大于0", model.getValue("desc", 0));
		assertTrue(((String) model.getValue("validconditionjson_tag", 0)).contains("\"Condition\":\"qty > 0\",\"Description\":\"数量大于0\",\"Enabled\":true"));

		view.rowClick("validentity", 0);
		view.itemClick("btnedit", null);
		Session.current().getModel().setValue("desc", "");
		Session.current().click("buttonok");
		assertEquals("反写条件", model.getValue("desc", 0));
		model.setValue("isenable", false, 0);
		assertTrue(((String) model.getValue("validconditionjson_tag", 0)).contains("\"Enabled\":false"));
	}

	@Test
	void editingARuleKeepsTheSwitchOfItsOwnRow() {
		FormView view = Forms.load("plat_changemodel", 5);
		((EntryGrid) view.getControl("validentity")).selectRows(1);
		view.itemClick("btnedit", null);
		Session.current().click("buttonok");
		String json = (String) view.getModel().getValue("validconditionjson_tag", 1);
		assertTrue(json.contains("\"Enabled\":false") && json.contains("\"Id\":\"R2\"") && json.contains("qty > 1000"), json);
	}

	@Test
	void enableWantsASavedModelAndASavedModelShowsItsAreaRulesAndLocks() {
		FormView view = newModel();
		view.itemClick("barenable", "enable");
		assertEquals("tip: 请先保存数据。", last(view));
		view.invokeOperation("save");
		assertEquals("{\"filterRow\":[]}", view.getModel().getValue("areaconditionjson_tag"));

		view = Forms.load("plat_changemodel", 5);
		IDataModel model = view.getModel();
		assertEquals(1, ((FilterGrid) view.getControl("areafilter")).getFilterGridState().getFilterCondition().getFilterRow().size());
		assertEquals(false, model.getValue("isenable", 1));
		assertEquals("规则二", model.getValue("desc", 1));
		assertFalse(view.isEnabled("canenable", row(model, "org")));
		assertTrue(view.isEnabled("canenable", row(model, "bizdate")));
		view.itemClick("bardisable", "disable");
		assertEquals("0", Store.get().find("plat_changemodel", 5).getString("enable"));
	}

	@Test
	void aSourceBillOutsideTheRestrictedMapAndAMissingChangeBillAreHandled() {
		FormView view = Forms.load("plat_changemodel", 6);
		assertTrue(view.enabledStates().isEmpty());
		view.click("sourcefieldname");
		assertEquals("tip: 请先选择源单、变更单和变更单字段。", last(view));
	}
}
