/*
 * Tests customer-driven behaviour on the sales order and the change-customer dialog against the
 * partner data file. Picking a customer fills its partner fields, settlement terms and row tax
 * rates. Other tests cover the dialog round trip, pickers without a customer, a receiving customer
 * picked directly, customers without their own terms, and the dialog for drawn bills. The v
 * helpers flatten field values through Values.plain so they compare directly with ids and strings.
 */
package kd.scmc.plat.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;
import standin.Store;
import standin.Values;

class CustomerPluginTest {
	@BeforeEach
	void data() {
		Store.loadFile("src/test/resources/partner/data.json");
	}

	static Object v(FormView view, String key) {
		return Values.plain(view.getModel().getValue(key));
	}

	static Object v(FormView view, String key, int row) {
		return Values.plain(view.getModel().getValue(key, row));
	}

	static List<Object> rows(ListView list) {
		// The picker is closed before its rows are read, and the rows can still be read
		// afterwards.
		list.close();
		return list.rows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
	}

	static List<Object> ids(Object... ids) {
		return Arrays.asList(ids);
	}

	@Test
	void pickingACustomerFillsItsPartnersTermsAndTaxRates() {
		FormView bill = Forms.open("sm_salorder");
		assertEquals(21L, v(bill, "settletype"));
		bill.model().batchCreateNewEntryRow("billentry", 2);
		// Row 1 gets tax rate 2 before the customer is picked. The customer's rate 1 then fills
		// only row 0, row 1 keeps 2, and a later new row also takes 1.
		bill.getModel().setValue("taxrateid", 2, 1);

		// The expected values follow the order of the split keys, from linkman to settlecurrency.
		bill.getModel().setValue("customer", 101);
		assertEquals(ids(203L, "A2", 102L, 204L, "A3", 103L, 101L, 22L, 11L),
				Arrays.stream("linkman address reccustomer reclinkman receiveaddress payingcustomer settlecustomer settletype settlecurrency".split(" "))
						.map(k -> v(bill, k)).collect(Collectors.toList()));
		assertEquals(1L, v(bill, "taxrateid", 0));
		assertEquals(2L, v(bill, "taxrateid", 1));
		bill.model().createNewEntryRow("billentry");
		assertEquals(1L, v(bill, "taxrateid", 2));
	}

	@Test
	void theDialogRoundTripKeepsTheContactAndAddressChosenThere() {
		FormView bill = Forms.open("sm_salorder");
		// addcustomer opens plat_changecustomer as the current session form, with its own caption
		// on the customer field.
		bill.click("addcustomer");
		FormView dialog = Session.current();
		assertEquals("plat_changecustomer", dialog.getEntityId());
		assertEquals("订货客户", ((BasedataEdit) dialog.getControl("customer")).getCaption().getLocaleValue());
		assertEquals(ids(101L, 102L), rows(dialog.f7("customer", -1)));

		// Customer 101 defaults the contact to 203, and the contact picker offers 201 and 203.
		dialog.getModel().setValue("customer", 101);
		assertEquals(203L, v(dialog, "linkman"));
		assertEquals(ids(201L, 203L), rows(dialog.f7("linkman", -1)));
		dialog.getModel().setValue("linkman", 201);
		dialog.getModel().setValue("address", "X");
		dialog.click("btnok");

		// OK copies the customer, contact and address chosen in the dialog. The receiving contact
		// 204 still comes from the customer's defaults, and the add panel gives way to the change
		// panel.
		assertEquals(ids(101L, 201L, "X", 204L), ids(v(bill, "customer"), v(bill, "linkman"), v(bill, "address"), v(bill, "reclinkman")));
		assertFalse(bill.isVisible("addcustomerpanel"));
		assertTrue(bill.isVisible("changecustomerpanel"));

		// Reopening the dialog through changecustomer shows the bill's current values.
		bill.click("changecustomer");
		dialog = Session.current();
		assertEquals(ids(101L, 201L, "X"), ids(v(dialog, "customer"), v(dialog, "linkman"), v(dialog, "address")));
	}

	@Test
	void pickersWithoutACustomerOfferNothing() {
		FormView bill = Forms.open("sm_salorder");
		// The contact picker opens but is empty. Each of the next four pickers is refused with a
		// tip followed by a cancel message, so the receiving contact's tip lands at index 6.
		assertEquals(ids(), rows(bill.f7("linkman", -1)));
		for (String key : new String[] { "reccustomer", "settlecustomer", "payingcustomer" }) {
			assertNull(bill.f7(key, -1));
		}
		assertNull(bill.f7("reclinkman", -1));
		assertEquals(ids("tip: 请先选择客户。", "f7: reccustomer cancelled"), bill.shown().subList(0, 2));
		assertEquals("tip: 请先选择收货客户。", bill.shown().get(6));
	}

	@Test
	void theReceivingCustomerPickedDirectlyBringsItsContactAndAddress() {
		FormView bill = Forms.open("sm_salorder");
		bill.getModel().setValue("customer", 101);
		bill.getModel().setValue("reccustomer", null);
		// Picking receiving customer 104 directly leaves no receiving contact, takes address A4
		// and leaves the contact picker empty.
		bill.f7("reccustomer", -1).pick(104);
		assertEquals(104L, v(bill, "reccustomer"));
		assertNull(v(bill, "reclinkman"));
		assertEquals("A4", v(bill, "receiveaddress"));
		assertEquals(ids(), rows(bill.f7("reclinkman", -1)));
	}

	@Test
	void aCustomerWithoutOwnTermsFallsBackToItselfAndTheDefaults() {
		FormView bill = Forms.open("sm_salorder");
		// Customer 104 has no terms of its own, so it becomes its own receiving, paying and
		// settling customer. The settlement type returns to the default 21 over the 22 set here,
		// and the contact and currency stay empty.
		bill.getModel().setValue("settletype", 22);
		bill.getModel().setValue("customer", 104);
		assertEquals(ids(null, "A4", 104L, 104L, 104L, 21L, null),
				ids(v(bill, "linkman"), v(bill, "address"), v(bill, "reccustomer"), v(bill, "payingcustomer"), v(bill, "settlecustomer"),
						v(bill, "settletype"), v(bill, "settlecurrency")));
	}

	@Test
	void theDialogLocksTheCustomerOfADrawnBillAndWantsOneForOk() {
		// isdraw locks the customer field, and OK with no customer leaves the dialog open.
		FormView dialog = Forms.open("plat_changecustomer", "isdraw", true);
		assertFalse(dialog.isEnabled("customer"));
		dialog.click("btnok");
		assertFalse(dialog.isClosed());
	}
}
