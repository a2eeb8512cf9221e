/*
 * Checks how material fields fill and filter on sales and purchase order bills. Each test opens a
 * bill without showing it and adds one entry row, then sets material fields on row 0. It then
 * checks the values filled in, the errors raised, or what the material, master and version pickers
 * offer.
 */
package kd.scmc.plat.formplugin.tpl;

import static kd.scmc.plat.formplugin.Forms.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Model;

class MaterialPluginTest {
	@BeforeEach
	void data() {
		// Each test starts from the data set that BillBizQtyPluginTest uses; material 201, master
		// 101 and bill types 501 and 502 refer to it.
		Forms.data(BillBizQtyPluginTest.DATA);
	}

	/**
	 * The entry row is needed because every entry-field call below addresses row 0.
	 */
	private static FormView bill(String formId) {
		FormView view = Forms.behindOpen(formId);
		view.model().createNewEntryRow("billentry");
		return view;
	}

	@Test
	void aMaterialFillsItsMasterNameAndTaxRate() {
		Model model = bill("sm_salorder").model();
		model.setValue("material", 201L, 0);
		// The expected text lists the asked fields in order, space-separated: material 201 brings
		// master 101, its name, tax rate id 11 and rate 13.
		assertEquals("101 螺丝 11 13", values(model, 0, "materialmasterid", "materialname", "taxrateid", "taxrate"));
	}

	@Test
	void aMasterFindsItsSalesInfoOnASalesBillAndItsPurchaseInfoOtherwise() {
		Model sales = bill("sm_salorder").model();
		sales.setValue("materialmasterid", 101L, 0);
		// The same master 101 resolves to material 201 on a sales order but to 301 on a purchase
		// order.
		assertEquals("201 螺丝 11", values(sales, 0, "material", "materialname", "taxrateid"));

		Model purchase = bill("pm_purorderbill").model();
		purchase.setValue("materialmasterid", 101L, 0);
		assertEquals("301 螺丝 11", values(purchase, 0, "material", "materialname", "taxrateid"));
		// a master without purchase info leaves no material, which the quantity rules then ask for
		KDBizException e = assertThrows(KDBizException.class, () -> purchase.setValue("materialmasterid", 102L, 0));
		assertEquals("请先选择物料信息。", e.getMessage());
		// The failed set leaves row 0 without a material, read back as an empty text.
		assertEquals("", values(purchase, 0, "material"));
	}

	@Test
	void clearingTheMasterClearsTheMaterialAndName() {
		Model model = bill("sm_salorder").model();
		model.setValue("material", 201L, 0);
		model.setValue("materialmasterid", null, 0);
		// Both fields are empty, so the expected text is just the separator.
		assertEquals(" ", values(model, 0, "material", "materialname"));
	}

	@Test
	void thePickersFollowTheBillTypesCategory() {
		FormView view = bill("sm_salorder");
		view.model().setValue("org", 100L);
		view.model().setValue("billtype", null);
		// Without a bill type, the material picker does not open (null) and a tip is the first
		// shown message.
		assertNull(view.f7("material", 0));
		assertEquals("tip: 请录入单据类型。", view.shown().get(0));

		view.model().setValue("billtype", 502L);
		// Bill type 502 narrows the material picker to one row and the master picker to master
		// 102; 501 gives two rows.
		assertEquals(1, view.f7("material", 0).rows().size());
		assertEquals(102L, view.f7("materialmasterid", 0).rows().get(0).getPkValue());
		view.model().setValue("billtype", 501L);
		assertEquals(2, view.f7("material", 0).rows().size());
	}

	@Test
	void theVersionPickerPassesTheMasterMaterial() {
		FormView view = bill("sm_salorder");
		// Without a material on the row, the version picker does not open.
		assertNull(view.f7("materialversion", 0));
		assertEquals("tip: 请先选择物料信息。", view.shown().get(0));

		view.model().setValue("material", 201L, 0);
		ListView versions = view.f7("materialversion", 0);
		// The picker gets the master id 101, not the material id 201; the Object cast picks
		// String.valueOf(Object), so the value is compared as text.
		assertEquals("101", String.valueOf((Object) versions.getListShowParameter().getCustomParam("material")));
	}
}
