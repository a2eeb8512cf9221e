/*
 * Tests the sales order's quantity and unit handling. A material sets the base, sales and pricing
 * units with their rates, and qty or a unit change recomputes base qty and pricing qty, rounded to
 * each unit's precision. The unit picker offers only the material's units, and changing qty with
 * no material throws an exception. DATA is shared with BillBizAmountPluginTest, and each test
 * starts with one empty billentry row.
 */
package kd.scmc.plat.formplugin.tpl;

import static kd.scmc.plat.formplugin.Forms.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.plat.formplugin.Forms;
import standin.FormView;
import standin.Model;

class BillBizQtyPluginTest {
	/** Units 1 PCS (base), 2 BOX = 24 PCS, 3 DOZ = 12 PCS (2 decimals), 4 KG; material 101 sells in BOX, priced in DOZ. */
	static final String DATA = "{'context': {'userId': 1, 'orgId': 100}, 'bos_org': [{'id': 100}],"
			+ "'bd_measureunits': [{'id': 1, 'precision': 0}, {'id': 2}, {'id': 3, 'precision': 2}, {'id': 4}],"
			+ "'bd_taxrate': [{'id': 11, 'taxrate': 13}],"
			+ "'bd_currency': [{'id': 21, 'amtprecision': 2, 'priceprecision': 4}, {'id': 22, 'amtprecision': 0, 'priceprecision': 2}],"
			+ "'bd_material': [{'id': 101, 'name': '螺丝', 'masterid': 101, 'baseunit': 1, 'taxrate': 11},"
			+ " {'id': 102, 'name': '钢材', 'masterid': 102, 'baseunit': 1, 'isvmi': true}],"
			+ "'bd_materialsalinfo': [{'id': 201, 'masterid': 101, 'salesunit': 2, 'salespriceunit': 3}, {'id': 202, 'masterid': 102}],"
			+ "'bd_materialpurchaseinfo': [{'id': 301, 'masterid': 101}],"
			+ "'bd_multimeasureunit': [{'id': 401, 'materialid': 101, 'measureunitid': 2, 'desmuid': 1, 'numerator': 24, 'denominator': 1},"
			+ " {'id': 402, 'materialid': 101, 'measureunitid': 3, 'desmuid': 1, 'numerator': 12, 'denominator': 1}],"
			+ "'bos_billtype': [{'id': 501, 'billformid': 'sm_salorder', 'isdefault': true}, {'id': 502, 'billformid': 'sm_salorder'}, {'id': 503, 'billformid': 'pm_purorderbill'}],"
			+ "'bos_billtypeparameter': [{'id': 601, 'formid': 'sm_salorder', 'billtype': 501, 'bizcategory': 'A'},"
			+ " {'id': 602, 'formid': 'sm_salorder', 'billtype': 502, 'bizcategory': 'B'}]}";

	private FormView view;
	private Model model;

	@BeforeEach
	void open() {
		Forms.data(DATA);
		view = Forms.behindOpen("sm_salorder");
		model = view.model();
		model.createNewEntryRow("billentry");
	}

	@Test
	void aMaterialSetsItsUnitsAndQtyOrUnitRecomputeBaseAndPricingQty() {
		// Value 201 is the sales info record whose masterid is 101. It gives base unit 1, sales
		// unit 2 at rate 24 and pricing unit 3 at rate 12.
		model.setValue("material", 201L, 0);
		assertEquals("1 2 24 3 12", values(model, 0, "baseunit", "unit", "unitrate", "priceunit", "priceunitrate"));

		model.setValue("qty", 5, 0);
		// 5 BOX gives 5 × 24 = 120 PCS of base qty and 120 / 12 = 10 DOZ of pricing qty.
		assertEquals("120 10", values(model, 0, "baseqty", "priceqty"));
		model.setValue("unit", 3L, 0);
		// Selling in DOZ instead gives rate 12, base qty 5 × 12 = 60 and pricing qty 60 / 12 = 5.
		assertEquals("12 60 5", values(model, 0, "unitrate", "baseqty", "priceqty"));
	}

	@Test
	void quantitiesAreRoundedByTheirUnitsPrecision() {
		model.setValue("material", 201L, 0);
		model.setValue("unit", 3L, 0);
		model.setValue("qty", "1.3", 0);
		// 1.3 × 12 = 15.6 rounds to 16 at PCS precision 0. The pricing qty is then taken from the
		// rounded base, 16 / 12 = 1.333, which rounds to 1.33 at DOZ precision 2.
		assertEquals("16 1.33", values(model, 0, "baseqty", "priceqty"));
		// Pricing in PCS makes the rate 1 and the pricing qty equal to the base 16.
		model.setValue("priceunit", 1L, 0);
		assertEquals("1 16", values(model, 0, "priceunitrate", "priceqty"));
	}

	@Test
	void theUnitPickerOffersTheMaterialsUnitsOnly() {
		// Without a material, the unit picker is refused with a tip.
		assertNull(view.f7("unit", 0));
		assertEquals("tip: 请先选择物料信息。", view.shown().get(0));

		model.setValue("material", 201L, 0);
		List<Object> units = view.f7("unit", 0).rows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
		// Only the base unit and the two multi-measure units of material 101 are offered, and unit
		// 4 is left out.
		assertEquals("[1, 2, 3]", units.toString());
	}

	@Test
	void changingQtyWithoutAMaterialIsRefused() {
		// Unlike the pickers, a qty change with no material is refused by throwing KDBizException
		// instead of showing a tip.
		KDBizException e = assertThrows(KDBizException.class, () -> model.setValue("qty", 2, 0));
		assertEquals("请先选择物料信息。", e.getMessage());
	}
}
