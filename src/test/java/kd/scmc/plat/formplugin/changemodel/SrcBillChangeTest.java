package kd.scmc.plat.formplugin.changemodel;

import static kd.scmc.plat.formplugin.changemodel.ChangeModelPluginTest.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;
import standin.Store;

class SrcBillChangeTest {
	@BeforeEach
	void data() {
		Store.loadFile(ChangeModelPluginTest.DATA);
	}

	/** Runs bizchange on the source bill and answers the confirm box; the change bill opened, or null. */
	static FormView change(FormView source) {
		source.invokeOperation("bizchange");
		source.answer(true);
		FormView current = Session.current();
		return current == source ? null : current;
	}

	@Test
	void bizchangeConfirmsThenOpensTheChangeBillCopiedAlongTheMapping() {
		FormView source = Forms.load("sm_salorder", 1);
		source.invokeOperation("bizchange");
		assertEquals("confirm: 是否确认要对当前单据进行变更？ (answer yes|no)", source.shown().get(0));
		source.answer(false);
		assertTrue(source.opened().isEmpty());

		FormView xbill = change(source);
		assertEquals("sm_xsalorder", xbill.getEntityId());
		IDataModel model = xbill.getModel();
		assertEquals("SO1", model.getValue("billno"));
		assertEquals(7L, xbill.model().getDataEntity().getLong("customer"));
		assertEquals(0L, xbill.model().getDataEntity().getLong("org"));
		assertEquals(2, model.getEntryRowCount("billentry"));
		assertEquals("B", model.getValue("billentrychangetype", 1));
		assertEquals(12L, model.getValue("billentrysrcid", 1));
		assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("qty", 1)));
		assertEquals(0, new BigDecimal("0.8").compareTo((BigDecimal) model.getValue("price", 1)));
		assertEquals("华东百货", model.getValue("materialname", 1));
		assertEquals(0L, xbill.model().getDataEntity().getLong("id"));

		assertTrue(xbill.isEnabled("qty", 0) && xbill.isEnabled("price", 1) && xbill.isEnabled("bizdate"));
		assertFalse(xbill.isEnabled("materialname", 0) || xbill.isEnabled("billentrysrcid", 1) || xbill.isEnabled("customer"));
	}

	@Test
	void theListChangesOneBillAtATimeAndOpensTheLog() {
		ListView list = Forms.list("sm_salorder");
		list.select(1L, 2L);
		list.invokeOperation("bizchange");
		assertEquals("tip: 仅支持单张单据变更，请选择1张单据。", list.shown().get(0));

		list.select(1L);
		assertEquals("sm_xsalorder", change(list).getEntityId());
		list.invokeOperation("bizchangelog");
		ListShowParameter log = (ListShowParameter) list.opened().get(list.opened().size() - 1);
		assertEquals("plat_xbilllog", log.getBillFormId());
		assertEquals("1", log.getCustomParam("srcbillid"));
	}

	@Test
	void withoutAnEnabledModelNoChangeBillIsMade() {
		Store.get().find("plat_changemodel", 5).set("enable", "0");
		FormView source = Forms.load("sm_salorder", 1);
		assertEquals(null, change(source));
		assertEquals("tip: 变更单未生成，请检查源单据为：sm_salorder的变更模型是否定义正确。", last(source));

		source.invokeOperation("bizchangelog");
		assertEquals("1", source.opened().get(0).getCustomParam("srcbillid"));
	}

	@Test
	void aSourceBillOutsideTheModelsRangeGetsNoChangeBill() {
		FormView source = Forms.load("sm_salorder", 2);
		assertEquals(null, change(source));
		assertEquals("tip: 变更单未生成，请检查源单据为：sm_salorder的变更模型是否定义正确。", last(source));
	}

	/** A conversion plug-in of the model: it marks the change bills it hears of. */
	public static class MarkPlugin extends AbstractConvertPlugIn {
		@Override
		public void afterConvert(AfterConvertEventArgs e) {
			e.getTargetExtDataEntitySet().FindByEntityKey("sm_xsalorder")[0].getDataEntity().set("changebillno", "P");
		}
	}

	@Test
	void generationRunsTheModelsEnabledPluginsAndMakesNoChangeBillWhenOneIsNoConvertPlugin() {
		DynamicObject plugin = Store.get().find("plat_changemodel", 5).getDynamicObjectCollection("pluginentity").addNew();
		plugin.set("classname", MarkPlugin.class.getName());
		plugin.set("pluginenable", true);
		assertEquals("P", change(Forms.load("sm_salorder", 1)).getModel().getValue("changebillno"));
		plugin.set("pluginenable", false);
		assertEquals("", change(Forms.load("sm_salorder", 1)).getModel().getValue("changebillno"));

		plugin.set("classname", XBillLogShowPlugin.class.getName());
		plugin.set("pluginenable", true);
		FormView source = Forms.load("sm_salorder", 1);
		assertEquals(null, change(source));
		assertEquals("tip: 变更单未生成，请检查源单据为：sm_salorder的变更模型是否定义正确。", last(source));
	}
}
