/*
 * Tests the serial number choice dialog. It is opened with a size, a rule, a material and field
 * names, shows an example and length built from the rule's entries, lets a picker swap the rule,
 * and on OK returns every parameter. A rule entry of type '1' contributes its value as it stands,
 * and one of type '3' contributes a number zero-padded to its length. In the traced examples, a
 * type '3' entry with no value yields 1.
 */
package kd.scmc.plat.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.ListView;

class ChooseSnCodePluginTest {
	@BeforeEach
	void data() {
		Forms.data("{'bd_material': [{'id': 1, 'number': 'M1'}], 'bd_lotcoderule': ["
				+ "{'id': 1, 'number': 'R1', 'useinserial': true, 'entryentity': [{'attrtype': '1', 'value': 'SN-'}, {'attrtype': '3', 'value': '7', 'length': 3}]},"
				+ "{'id': 2, 'number': 'R2', 'useinserial': true, 'entryentity': [{'attrtype': '1', 'value': 'A'}, {'attrtype': '3', 'length': 8}]},"
				+ "{'id': 3, 'number': 'L1', 'useinserial': false, 'entryentity': []}]}");
	}

	@Test
	void showsTheRuleExampleAndReturnsTheChoice() {
		FormView view = Forms.open("plat_choosesncode", "size", 5, "snrule", 1L, "material", 1L, "blanksize", 2, "entryfield", "billentry", "snentryfield", "snentry", "sn", "snno");
		// Rule 1 gives SN- plus 7 padded to 3 digits, so the example is SN-007 with length 6.
		assertEquals("SN-007", view.getModel().getValue("example"));
		assertEquals(6, view.getModel().getValue("length"));

		ListView picker = view.f7("snrule", -1);
		// Only rules with useinserial set are offered, so R1 and R2 appear and L1 does not.
		assertEquals(2, picker.rows().size());
		picker.pick(2L);
		// Rule 2 gives A plus 1 padded to 8 digits, so the example is A00000001 with length 9.
		assertEquals("A00000001", view.getModel().getValue("example"));
		assertEquals(9, view.getModel().getValue("length"));

		view.click("btnok");
		Map<?, ?> back = (Map<?, ?>) view.returnData();
		assertEquals(2L, ((DynamicObject) back.get("snrule")).getPkValue());
		assertEquals(1L, ((DynamicObject) back.get("material")).getPkValue());
		// Size, blank size and the three field names come back as they were passed in.
		assertEquals(5, back.get("size"));
		assertEquals(2, back.get("blanksize"));
		assertEquals("billentry", back.get("entryfield"));
		assertEquals("snentry", back.get("snentryfield"));
		assertEquals("snno", back.get("sn"));
		assertTrue(view.isClosed());
	}

	@Test
	void okWithoutARuleShowsTheTipAndStaysOpen() {
		FormView view = Forms.open("plat_choosesncode", "size", 3, "material", 1L);
		// With no rule, OK shows a tip, returns nothing and leaves the dialog open.
		view.click("btnok");
		assertEquals("tip: 序列号规则为空，请选择序列号规则。", view.shown().get(view.shown().size() - 1));
		assertNull(view.returnData());
		assertFalse(view.isClosed());
	}

	@Test
	void sizeZeroSaysEnoughAndMinusOneIsStoredAsZero() {
		FormView full = Forms.open("plat_choosesncode", "size", 0, "material", 1L);
		// Size 0 shows a tip on opening, but the dialog stays open.
		assertEquals("tip: 已经录入了足够数量的序列号，不需要再生成。", full.shown().get(0));
		assertFalse(full.isClosed());

		// Size -1 is stored as 0 and shows no tip.
		FormView unknown = Forms.open("plat_choosesncode", "size", -1, "snrule", 1L);
		assertEquals(0, unknown.getModel().getValue("size"));
		assertTrue(unknown.shown().isEmpty());
	}
}
