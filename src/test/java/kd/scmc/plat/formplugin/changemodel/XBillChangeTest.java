package kd.scmc.plat.formplugin.changemodel;

import static kd.scmc.plat.formplugin.changemodel.ChangeModelPluginTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;
import standin.Store;

class XBillChangeTest {
	@BeforeEach
	void data() {
		Store.loadFile(ChangeModelPluginTest.DATA);
	}

	@Test
	void newRowsAreAddedDeletedCopiesCancelledAndModifyRestoresThem() {
		FormView xbill = SrcBillChangeTest.change(Forms.load("sm_salorder", 1));
		IDataModel model = xbill.getModel();
		model.createNewEntryRow("billentry");
		assertEquals("A", model.getValue("billentrychangetype", 2));
		model.deleteEntryRows("billentry", new int[] { 0, 2 });
		assertEquals(3, model.getEntryRowCount("billentry"));
		assertEquals("C", model.getValue("billentrychangetype", 0));
		assertFalse(xbill.isEnabled("qty", 0));
		model.deleteEntryRows("billentry", new int[] { 2 });
		assertEquals(2, model.getEntryRowCount("billentry"));

		xbill.itemClick("modifyrow", null);
		assertEquals("message: 请先选择分录行。", last(xbill));
		EntryGrid grid = xbill.getControl("billentry");
		grid.selectRows(1);
		xbill.itemClick("modifyrow", null);
		assertEquals("message: 请选择变更方式为“取消”状态的分录行进行修改操作。", last(xbill));
		grid.selectRows(0);
		xbill.itemClick("modifyrow", null);
		assertEquals("B", model.getValue("billentrychangetype", 0));
		assertTrue(xbill.isEnabled("qty", 0));
		assertFalse(xbill.isEnabled("materialname", 0));
	}

	@Test
	void theListAuditsOneBillAtATimeWhenTheModelSaysAutoAndOpensTheLogs() {
		ListView list = Forms.list("sm_xsalorder");
		list.select(20L, 21L);
		list.invokeOperation("audit");
		assertEquals("operation: audit cancelled", last(list));
		assertEquals("tip: 当前变更单据使用的变更模型设置为“审核即生效”，只能选择一条记录进行审核，请重新选择。", list.shown().get(0));
		list.invokeOperation("bizchangelog");
		assertEquals("20,21", list.opened().get(0).getCustomParam("xbillid"));
		assertEquals(1, ((ListView) Session.view(list.opened().get(0).getPageId())).rows().size());
		assertEquals(1, list.opened().size());

		list.select(20L);
		list.invokeOperation("bizchangelog");
		Markdown log = Session.view(list.opened().get(1).getPageId()).getControl("markdownap");
		assertEquals("| 1 | 修改 | 数量 | 100 | 120 |", log.getText());
		list.select(21L);
		list.invokeOperation("audit");
		assertEquals("operation: bizvalid done", last(list));
		assertEquals(2L, QueryServiceHelper.queryOne("plat_xbilllog", "srcbillid", new QFilter[] { new QFilter("xbillid", "=", 21L) }).getLong("srcbillid"));
	}

	@Test
	void withoutAModelTheBillEntryStillStampsNewRows() {
		Store.get().find("plat_changemodel", 5).set("enable", "0");
		FormView xbill = Forms.open("sm_xsalorder");
		xbill.getModel().createNewEntryRow("billentry");
		assertEquals("A", xbill.getModel().getValue("billentrychangetype", 0));
	}
}
