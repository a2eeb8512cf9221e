/*
 * Tests that choosing a price list entity on the price check form refills the entryentity grid
 * with that entity's checkable fields. Each field is listed as its sign id and its localized
 * caption, in grid order.
 */
package kd.scmc.plat.formplugin.pricemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.plat.formplugin.Forms;

class PriceCheckPluginTest {
	/**
	 * Reads each entry row as "signid:caption", taking the caption from the locale value of
	 * signname.
	 */
	private static List<String> signs(IDataModel m) {
		List<String> out = new ArrayList<>();
		for (DynamicObject row : m.getEntryEntity("entryentity")) {
			out.add(row.getString("signid") + ":" + ((ILocaleString) row.get("signname")).getLocaleValue());
		}
		return out;
	}

	@Test
	void listsTheCheckableFieldsOfTheChosenPriceList() {
		Forms.data("{'context': {'userId': 1}}");
		IDataModel m = Forms.open("plat_pricecheck").getModel();
		m.setValue("pricelistentity", "sm_pricelist");
		assertEquals("[currency:币别, material:物料, unit:计量单位, priceandtax:含税单价, pricefloor:最低售价, customer:客户]",
				signs(m).toString());

		m.setValue("pricelistentity", "sm_salepriceadjust");
		assertEquals("[billno:单据编号, org:调价组织, batchadjnumber:批量调价单号]", signs(m).toString());
		// Clearing the entity leaves the three rows of the previous choice in the grid.
		m.setValue("pricelistentity", null);
		assertEquals(3, signs(m).size());
	}
}
