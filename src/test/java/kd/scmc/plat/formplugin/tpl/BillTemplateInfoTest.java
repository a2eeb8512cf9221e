/*
 * Tests the header behaviour of the sales order template against the billinfo data file. It covers
 * the default bill type and locked biz type, the bill type number parameter, and operator, group
 * and dept defaults and pickers. It also covers exchange rate lookup, the material pickers, group
 * isolation on save and list filtering per org. The appparams section of the store switches on the
 * stricter behaviour, and tests clear it to check the looser case. The static helpers are public
 * so other tests can reuse them.
 */
package kd.scmc.plat.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;
import standin.Session;
import standin.Store;

public class BillTemplateInfoTest {
	@BeforeEach
	void data() {
		Store.loadFile("src/test/resources/billinfo/data.json");
	}

	/**
	 * Returns the pk of a basedata header value, or null when the field is empty.
	 */
	public static Object pk(FormView view, String key) {
		Object v = view.getModel().getValue(key);
		return v == null ? null : ((DynamicObject) v).getPkValue();
	}

	/**
	 * A null list, meaning the picker was refused, maps to null, so assertions can tell a refusal
	 * from an empty picker.
	 */
	public static List<Object> rows(ListView list) {
		return list == null ? null : list.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	/**
	 * Boxes each id to Long so the list equals the pks of the rows.
	 */
	public static List<Object> ids(long... ids) {
		return Arrays.stream(ids).boxed().collect(Collectors.toList());
	}

	@Test
	void aNewBillTakesTheDefaultBillTypeAndItsLockedBizType() {
		FormView view = Forms.open("sm_salorder");
		assertEquals(51L, pk(view, "billtype"));
		assertEquals(61L, pk(view, "biztype"));
		assertFalse(view.isEnabled("biztype"));
		// Row -1 addresses a header field. The biz type picker offers only the locked type 61.
		assertEquals(ids(61), rows(view.f7("biztype", -1)));
	}

	@Test
	void aBillTypeNumberChoosesTheTypeOrCancelsOpening() {
		FormView vmi = Forms.open("sm_salorder", "billtypenumber", "XSDD02");
		assertEquals(52L, pk(vmi, "billtype"));
		assertEquals(62L, pk(vmi, "biztype"));
		// An unknown bill type number cancels opening, so open returns null.
		assertNull(Forms.open("sm_salorder", "billtypenumber", "NONE"));
		// Drains the messages left so far, so the next drain starts with the purchase order's
		// cancellation.
		Session.drain();
		// Opening a purchase order is cancelled with a message because it has no usable bill type.
		assertNull(Forms.open("pm_purorderbill"));
		assertEquals("open cancelled: pm_purorderbill: 单据采购订单没有可用的单据类型，请联系系统管理员增加单据类型。", Session.drain().get(0));
	}

	@Test
	void aNewBillTakesTheUsersOperatorAndTheDeptTheyShare() {
		FormView view = Forms.open("sm_salorder");
		assertEquals(41L, pk(view, "operator"));
		assertEquals(31L, pk(view, "operatorgroup"));
		assertEquals(22L, pk(view, "dept"));
		assertEquals(1L, pk(view, "bizuser"));
		assertEquals("138", ((Label) view.getControl("operatorphone")).getText());
	}

	@Test
	void pickersFollowTheOrgTheUserAndTheOperator() {
		FormView view = Forms.open("sm_salorder");
		assertEquals(ids(41, 44), rows(view.f7("operator", -1)));
		assertEquals(ids(31), rows(view.f7("operatorgroup", -1)));
		assertEquals(ids(22), rows(view.f7("dept", -1)));
		// Clearing appparams widens the operator picker to include 43.
		Store.get().section("appparams").clear();
		assertEquals(ids(41, 43, 44), rows(view.f7("operator", -1)));
		// With no operator, the group picker is empty and the dept picker offers 21 and 22.
		view.getModel().setValue("operator", null);
		assertEquals(ids(), rows(view.f7("operatorgroup", -1)));
		assertEquals(ids(21, 22), rows(view.f7("dept", -1)));
	}

	@Test
	void theOperatorSetsGroupDeptAndPhoneAndClearingItClearsThem() {
		FormView view = Forms.open("sm_salorder");
		// Operator 43 brings group 32, dept 21 and phone 139.
		view.getModel().setValue("operator", 43L);
		assertEquals(32L, pk(view, "operatorgroup"));
		assertEquals(21L, pk(view, "dept"));
		assertEquals("139", ((Label) view.getControl("operatorphone")).getText());
		// Clearing the operator clears group and dept and disables the group field.
		view.getModel().setValue("operator", null);
		assertNull(pk(view, "operatorgroup"));
		assertNull(pk(view, "dept"));
		assertFalse(view.isEnabled("operatorgroup"));
	}

	@Test
	void clearingTheGroupClearsTheOperator() {
		FormView view = Forms.open("sm_salorder");
		view.getModel().setValue("operatorgroup", null);
		assertNull(pk(view, "operator"));
	}

	@Test
	void theRateComesFromTheTableAndIsLockedWhenOne() {
		FormView view = Forms.open("sm_salorder");
		assertEquals(1L, pk(view, "currency"));
		assertEquals(1L, pk(view, "settlecurrency"));
		assertEquals(11L, pk(view, "exratetable"));
		assertFalse(view.isEnabled("exchangerate"));
		view.getModel().setValue("settlecurrency", 2L);
		// compareTo ignores scale, so a rate stored as 7.20 still matches 7.2. Settlement currency
		// 2 takes 7.2 from table 11.
		assertEquals(0, new BigDecimal("7.2").compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
		// A new rate date picks the table's other rate, 7.1, and the field becomes editable.
		view.getModel().setValue("exratedate", "2024-03-01");
		assertEquals(0, new BigDecimal("7.1").compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
		assertTrue(view.isEnabled("exchangerate"));
		// Currency 3 has no rate, so the rate becomes zero.
		view.getModel().setValue("settlecurrency", 3L);
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("exchangerate")));
		// Settling in the bill's own currency locks the rate field again.
		view.getModel().setValue("settlecurrency", 1L);
		assertFalse(view.isEnabled("exchangerate"));
	}

	@Test
	void materialPickersFollowTheBillTypeAndTheRowsMaterial() {
		FormView view = Forms.open("sm_salorder");
		view.getModel().createNewEntryRow("billentry");
		// Both the unit and version pickers need the row's material and are refused until it is
		// set.
		assertNull(view.f7("unit", 0));
		assertNull(view.f7("materialversion", 0));
		assertEquals("tip: 请先选择物料信息。", view.shown().get(0));
		assertEquals(ids(81, 82), rows(view.f7("material", 0)));
		view.getModel().setValue("material", 81L, 0);
		view.getModel().setValue("baseunit", 91L, 0);
		assertEquals(ids(91, 92), rows(view.f7("unit", 0)));
		assertEquals(ids(95), rows(view.f7("materialversion", 0)));
		// Bill type 52 narrows the material picker to 82 and the master id picker to 72.
		view.getModel().setValue("billtype", 52L);
		assertEquals(ids(82), rows(view.f7("material", 0)));
		assertEquals(ids(72), rows(view.f7("materialmasterid", 0)));
		// With no bill type, the material picker is refused.
		view.getModel().setValue("billtype", null);
		assertNull(view.f7("material", 0));
		// The tip is second to last because one more message follows it.
		assertEquals("tip: 请录入单据类型。", view.shown().get(view.shown().size() - 2));
	}

	@Test
	void groupIsolationRequiresGroupThenOperatorOnSave() {
		FormView view = Forms.open("sm_salorder");
		view.getModel().setValue("operatorgroup", null);
		// Group isolation is on, so saving with no group fails with a tip.
		assertFalse(view.invokeOperation("save").isSuccess());
		assertTrue(view.shown().contains("tip: 当前组织启用了业务组隔离，业务组不能为空。"));
		view.getModel().setValue("operatorgroup", 31L);
		// Clearing the group also cleared the operator, so submit still fails and names the
		// operator.
		assertFalse(view.invokeOperation("submit").isSuccess());
		assertTrue(view.shown().contains("tip: 当前组织启用了业务组隔离，业务员不能为空。"));
		// Without appparams, isolation is off and save succeeds.
		Store.get().section("appparams").clear();
		assertTrue(view.invokeOperation("save").isSuccess());
	}

	@Test
	void theListKeepsTheAllowedRowsOfEachOrg() {
		// With isolation, orgs 100 and 101 keep rows 201, 202, 205 and 206.
		assertEquals(ids(201, 202, 205, 206), rows(Forms.list("sm_salorder", "org", "100,101")));
		Store.get().section("appparams").clear();
		// Without it, org 100 keeps 201, 203, 204 and 206.
		assertEquals(ids(201, 203, 204, 206), rows(Forms.list("sm_salorder", "org", "100")));
	}
}
