package kd.scmc.plat.formplugin.changemodel;

import static kd.scmc.plat.formplugin.changemodel.ChangeModelPluginTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;
import standin.Store;
import standin.Values;

class XBillBizValidTest {
	@BeforeEach
	void data() {
		Store.loadFile(ChangeModelPluginTest.DATA);
	}

	/** A change bill of SO1 with row 0's qty and price changed (the rows have no material, so the quantity plug-ins stay out). */
	private static FormView changed(int qty) {
		FormView xbill = SrcBillChangeTest.change(Forms.load("sm_salorder", 1));
		xbill.getModel().beginInit();
		xbill.getModel().setValue("qty", qty, 0);
		xbill.getModel().setValue("price", 3, 0);
		return xbill;
	}

	private static String rows() {
		StringJoiner rows = new StringJoiner(" ");
		for (DynamicObject row : Store.get().find("sm_salorder", 1L).getDynamicObjectCollection("billentry")) {
			rows.add((row.getLong("id") > 100 ? "new" : row.getLong("id")) + ":" + Values.text(row.get("qty")) + " " + Values.text(row.get("price")));
		}
		return rows.toString();
	}

	private static String log(FormView xbill) {
		DynamicObject log = QueryServiceHelper.queryOne("plat_xbilllog", "xmdjson_tag", new QFilter[] { new QFilter("xbillid", "=", xbill.model().getDataEntity().getPkValue()) });
		return log == null ? null : log.getString("xmdjson_tag");
	}

	@Test
	void auditOnAnAutoModelWritesBackUpdatedCancelledAndAddedRowsOfTheWriteBackFieldsAndLogsIt() {
		FormView xbill = changed(150);
		IDataModel model = xbill.getModel();
		model.deleteEntryRows("billentry", new int[] { 1 });
		int added = model.createNewEntryRow("billentry");
		model.setValue("qty", 5, added);
		model.endInit();
		xbill.invokeOperation("audit");
		assertEquals("operation: bizvalid done", last(xbill));
		assertEquals("11:150 2.5 new:5 0", rows());
		assertTrue(log(xbill).endsWith("|\n| 1 | 修改 | 数量 | 100 | 150 |\n| 2 | 取消 | | | |\n| 3 | 新增 | 数量 | 0 | 5 |\n"), log(xbill));
	}

	@Test
	void aRowBreakingAnEnabledConditionStopsItAndNothingIsWritten() {
		FormView xbill = changed(0);
		xbill.invokeOperation("audit");
		assertEquals("operation: bizvalid failed: 规则一", last(xbill));
		assertEquals("11:100 2.5 12:200 0.8", rows());
		assertNull(log(xbill));
	}

	@Test
	void onAManualModelOnlyBizvalidOnAnAuditedBillTakesEffectAndOnlyOnce() {
		Store.get().find("plat_changemodel", 5).set("updatetype", "manual");
		FormView xbill = changed(150);
		xbill.invokeOperation("bizvalid");
		assertEquals("operation: bizvalid failed: 变更单未审核或没有可用的变更模型，不能生效。", last(xbill));
		xbill.invokeOperation("audit");
		assertEquals("operation: audit done", last(xbill));
		assertEquals("11:100 2.5 12:200 0.8", rows());
		xbill.invokeOperation("bizvalid");
		assertEquals("11:150 2.5 12:200 0.8", rows());
		xbill.invokeOperation("bizvalid");
		assertEquals("operation: bizvalid failed: 变更单已生效。", last(xbill));
	}

	@Test
	void theSourceBillsLogsListOnlyTheirOwn() {
		FormView source = Forms.load("sm_salorder", 1);
		source.invokeOperation("bizchangelog");
		assertEquals(40L, ((ListView) Session.view(source.opened().get(0).getPageId())).rows().get(0).getPkValue());
		ListView list = Forms.list("sm_salorder");
		list.invokeOperation("bizchangelog");
		assertTrue(list.opened().isEmpty());
		list.select(1L, 2L);
		list.invokeOperation("bizchangelog");
		assertEquals(2, ((ListView) Session.current()).rows().size());
	}
}
