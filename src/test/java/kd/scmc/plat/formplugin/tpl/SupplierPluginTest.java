/*
 * Checks supplier handling on purchase bills, with data loaded from a JSON file before each test.
 * Picking a supplier fills the role suppliers, contact, address, terms and entry tax rates, and
 * clearing the provider clears its contact fields. The role pickers need a supplier and a bill
 * type and narrow by bill type. An add-supplier dialog writes its choice back to the bill. The
 * helpers ids, rows and v come from CustomerPluginTest.
 */
package kd.scmc.plat.formplugin.tpl;

import static kd.scmc.plat.formplugin.tpl.CustomerPluginTest.ids;
import static kd.scmc.plat.formplugin.tpl.CustomerPluginTest.rows;
import static kd.scmc.plat.formplugin.tpl.CustomerPluginTest.v;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.Session;
import standin.Store;

class SupplierPluginTest {
	@BeforeEach
	void data() {
		// Suppliers 301 to 303, linkmen 211 and 212, and bill types 601 and 602 refer to this
		// file.
		Store.loadFile("src/test/resources/partner/data.json");
	}

	@Test
	void pickingASupplierFillsItsPartnersTermsAndTaxRates() {
		FormView bill = Forms.open("pm_purorderbill");
		bill.model().createNewEntryRow("billentry");
		bill.getModel().setValue("supplier", 301);
		// The ids follow the order of the split keys: provider 301 with linkman 212 and address
		// P1, invoice 302, receive 301, pay condition 401, settle type 22 and currency 11.
		assertEquals(ids(301L, 212L, "P1", 302L, 301L, 401L, 22L, 11L),
				Arrays.stream("providersupplier providerlinkman provideraddress invoicesupplier receivesupplier paycondition settletype settlecurrency".split(" "))
						.map(k -> v(bill, k)).collect(Collectors.toList()));
		assertEquals(2L, v(bill, "taxrateid", 0));
		bill.model().createNewEntryRow("billentry");
		// A row added after the supplier is picked also gets tax rate 2.
		assertEquals(2L, v(bill, "taxrateid", 1));

		bill.getModel().setValue("providersupplier", null);
		// Clearing the provider leaves the linkman null and the address empty, and its picker then
		// refuses with a tip.
		assertEquals(ids(null, ""), ids(v(bill, "providerlinkman"), v(bill, "provideraddress")));
		assertNull(bill.f7("providerlinkman", -1));
		assertEquals("tip: 请先选择供货供应商。", bill.shown().get(0));
	}

	@Test
	void aBillWithoutSettlementTypeOrProviderContactFieldsSkipsThem() {
		FormView bill = Forms.open("pm_purapplybill");
		// pm_purapplybill still fills and clears the provider supplier.
		bill.getModel().setValue("supplier", 303);
		assertEquals(303L, v(bill, "providersupplier"));
		bill.getModel().setValue("providersupplier", null);
		assertNull(v(bill, "providersupplier"));
	}

	@Test
	void supplierRolePickersNeedASupplierAndABillTypeAndFollowVmi() {
		FormView bill = Forms.open("pm_purorderbill");
		bill.getModel().setValue("billtype", null);
		assertNull(bill.f7("invoicesupplier", -1));
		bill.getModel().setValue("supplier", 301);
		assertNull(bill.f7("receivesupplier", -1));
		// The two tips are the first and third shown messages.
		assertEquals(ids("tip: 请先选择供应商。", "tip: 请先选择单据类型。"), ids(bill.shown().get(0), bill.shown().get(2)));

		bill.getModel().setValue("billtype", 601);
		// Bill type 601 offers all three suppliers, and 602 narrows the choice to 302.
		assertEquals(ids(301L, 302L, 303L), rows(bill.f7("providersupplier", -1)));
		bill.getModel().setValue("billtype", 602);
		assertEquals(ids(302L), rows(bill.f7("providersupplier", -1)));
		assertEquals(ids(211L, 212L), rows(bill.f7("providerlinkman", -1)));
	}

	@Test
	void theDialogRoundTripBringsTheSupplierWithItsContactAndAddress() {
		FormView bill = Forms.open("pm_purorderbill");
		bill.getModel().setValue("billtype", 602);
		bill.click("addsupplierlb");
		// The button opens the dialog as the current session form, and its supplier picker follows
		// bill type 602.
		FormView dialog = Session.current();
		assertEquals(ids(302L), rows(dialog.f7("supplier", -1)));

		dialog.getModel().setValue("supplier", 301);
		// Supplier 301 brings default linkman 212 and address S6 into the dialog.
		assertEquals(ids(212L, "S6"), ids(v(dialog, "linkman"), v(dialog, "address")));
		assertEquals(ids(211L, 212L), rows(dialog.f7("linkman", -1)));
		dialog.getModel().setValue("linkman", 211);
		dialog.click("btnok");

		// OK copies supplier, chosen linkman 211 and address to the bill, while providerlinkman
		// keeps 301's default 212.
		assertEquals(ids(301L, 211L, "S6", 212L), ids(v(bill, "supplier"), v(bill, "linkman"), v(bill, "address"), v(bill, "providerlinkman")));
		assertFalse(bill.isVisible("addsupplierpanel"));

		bill.click("changesupplier");
		dialog = Session.current();
		// The change button reopens the dialog with the bill's current values.
		assertEquals(ids(301L, 211L, "S6"), ids(v(dialog, "supplier"), v(dialog, "linkman"), v(dialog, "address")));
		dialog.getModel().setValue("supplier", 302);
		// Supplier 302 has no linkman here, so it gives null with address S7.
		assertEquals(ids(null, "S7"), ids(v(dialog, "linkman"), v(dialog, "address")));
		dialog.getModel().setValue("supplier", 301);
		dialog.getModel().setValue("supplier", 303);
		assertEquals(ids(null, ""), ids(v(dialog, "linkman"), v(dialog, "address")), "a supplier without an address clears the last one's");
		dialog.click("btnok");
		// OK carries 303 with no linkman and an empty address back to the bill.
		assertEquals(ids(303L, null, ""), ids(v(bill, "supplier"), v(bill, "linkman"), v(bill, "address")));
	}
}
