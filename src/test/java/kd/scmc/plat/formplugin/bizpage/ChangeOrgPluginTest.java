package kd.scmc.plat.formplugin.bizpage;

import static kd.scmc.plat.formplugin.tpl.BillTemplateInfoTest.ids;
import static kd.scmc.plat.formplugin.tpl.BillTemplateInfoTest.pk;
import static kd.scmc.plat.formplugin.tpl.BillTemplateInfoTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.Session;
import standin.Store;

class ChangeOrgPluginTest {
	private FormView bill;

	@BeforeEach
	void open() {
		Store.loadFile("src/test/resources/billinfo/data.json");
		bill = Forms.open("sm_salorder");
		bill.getModel().setValue("operator", 43L);
	}

	private FormView dialog() {
		bill.click("changeorg");
		return Session.current();
	}

	@Test
	void theDialogOpensPrefilledAndTheSameOrgWritesBack() {
		bill.getModel().setValue("dept", 22L);
		FormView dialog = dialog();
		assertEquals("plat_changeorg", dialog.getEntityId());
		assertEquals("切换销售组织", dialog.getFormShowParameter().getCaption());
		assertEquals("销售员", ((BasedataEdit) dialog.getControl("operator")).getCaption().getLocaleValue());
		assertEquals(43L, pk(dialog, "operator"));
		assertEquals(22L, pk(dialog, "dept"));
		assertTrue(dialog.isEnabled("org"));
		dialog.getModel().setValue("operator", 44L);
		dialog.click("btnok");
		assertTrue(dialog.isClosed());
		assertEquals(31L, pk(bill, "operatorgroup"));
		assertEquals(44L, pk(bill, "operator"));
		assertEquals(21L, pk(bill, "dept"));
	}

	private void switchTo101(boolean yes) {
		FormView dialog = dialog();
		dialog.getModel().setValue("org", 101L);
		assertNull(pk(dialog, "operator"));
		dialog.getModel().setValue("operator", 42L);
		dialog.click("btnok");
		bill.answer(yes);
	}

	@Test
	void anotherOrgRebuildsTheBillOnceConfirmed() {
		switchTo101(false);
		assertEquals(100L, pk(bill, "org"));
		switchTo101(true);
		assertEquals(101L, pk(bill, "org"));
		assertEquals(33L, pk(bill, "operatorgroup"));
		assertEquals(42L, pk(bill, "operator"));
		assertEquals(23L, pk(bill, "dept"));
		assertEquals(3L, pk(bill, "currency"));
		assertEquals(61L, pk(bill, "biztype"), "the rebuilt bill is bound again");
		assertEquals("138", ((Label) bill.getControl("operatorphone")).getText());
	}

	@Test
	void theOrgPickerOffersPermittedOrgsAndOkNeedsAnOrg() {
		FormView dialog = dialog();
		assertEquals(ids(100, 101), rows(dialog.f7("org", -1)));
		dialog.getModel().setValue("org", null);
		dialog.click("btnok");
		assertFalse(dialog.isClosed());
	}

	@Test
	void aPushedDownBillLocksTheOrg() {
		bill = Forms.load("sm_salorder", 206L);
		assertFalse(dialog().isEnabled("org"));
	}
}
