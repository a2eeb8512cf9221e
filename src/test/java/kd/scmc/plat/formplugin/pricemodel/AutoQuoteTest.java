package kd.scmc.plat.formplugin.pricemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.scmc.plat.formplugin.Forms;
import standin.Convert;
import standin.FormView;
import standin.Store;
import standin.Values;

class AutoQuoteTest {
	private static final String SCHEMES = "'plat_quotescheme': ["
			+ "{'id': 1, 'number': 'Q1', 'status': 'C', 'enable': '1', 'pricesourceentity': 'sm_pricelist', 'quoteentity': 'sm_salorder', 'entryentity': ["
			+ " {'sourcesign': 'entryentity.material', 'quotesign': 'billentry.material.masterid'}, {'sourcesign': 'entryentity.customer', 'quotesign': 'customer'},"
			+ " {'sourcesign': 'entryentity.price', 'quotesign': 'billentry.price', 'quotepattern': 'B'}, {'sourcesign': 'entryentity.priceandtax', 'quotesign': 'billentry.priceandtax', 'quotepattern': 'B'}]},"
			+ "{'id': 2, 'number': 'Q2', 'status': 'C', 'enable': '1', 'pricesourceentity': 'sm_pricelist', 'quoteentity': 'sm_salorder',"
			+ " 'quotesourceconditon': '{\\'filterRow\\':[{\\'fieldName\\':\\'entryentity.customer\\',\\'compareType\\':\\'is null\\'}]}', 'entryentity': ["
			+ " {'sourcesign': 'entryentity.material', 'quotesign': 'billentry.material.masterid'},"
			+ " {'sourcesign': 'entryentity.price', 'quotesign': 'billentry.price', 'quotepattern': 'B'}, {'sourcesign': 'entryentity.priceandtax', 'quotesign': 'billentry.priceandtax', 'quotepattern': 'B'}],"
			+ " 'pricesortentity': [{'sortsign': 'createtime', 'order': 'B'}]},"
			+ "{'id': 3, 'number': 'Q3', 'status': 'C', 'enable': '1', 'pricesourceentity': 'pm_purorderbill', 'quoteentity': 'pm_purorderbill',"
			+ " 'quotesourceconditon': '{\\'filterRow\\':[{\\'fieldName\\':\\'billstatus\\',\\'compareType\\':\\'=\\',\\'value\\':[{\\'value\\':\\'C\\'}]}]}', 'entryentity': ["
			+ " {'sourcesign': 'supplier', 'quotesign': 'supplier'}, {'sourcesign': 'currency', 'quotesign': 'currency', 'quotepattern': 'B'}],"
			+ " 'pricesortentity': [{'sortsign': 'bizdate', 'order': 'B'}]}],";

	private static final String DATA = "'context': {'userId': 1, 'orgId': 100},"
			+ "'bos_billtype': [{'id': 81, 'billformid': 'sm_salorder', 'isdefault': true}],"
			+ "'appparams': {'sm': {'100': {'isautoquote': true}, '101': {'isautoquote': false}}},"
			+ "'bos_org': [{'id': 100}, {'id': 101}, {'id': 102}], 'bd_customer': [{'id': 51}, {'id': 52}], 'bd_supplier': [{'id': 61}], 'bd_currency': [{'id': 71}, {'id': 72}],"
			+ "'bd_material': [{'id': 11}, {'id': 12}, {'id': 13}], 'bd_materialsalinfo': [{'id': 21, 'masterid': 11}, {'id': 22, 'masterid': 12}, {'id': 23, 'masterid': 13}],"
			+ "'sm_pricelist': [{'id': 31, 'createtime': '2026-01-01', 'entryentity': [{'material': 11, 'customer': 51, 'price': 9.5, 'priceandtax': 10.7},"
			+ "   {'material': 11, 'price': 10, 'priceandtax': 11.3}, {'material': 12, 'price': 20, 'priceandtax': 22.6}]},"
			+ " {'id': 32, 'createtime': '2026-06-01', 'entryentity': [{'material': 11, 'price': 10.2, 'priceandtax': 11.5}]}],"
			+ SCHEMES
			+ "'plat_quotestrategy': [{'id': 41, 'number': 'S1', 'status': 'C', 'enable': '1', 'createorg': 100, 'conditionentryentity': [{'quotebill': 'sm_salorder'}],"
			+ "  'entryentity': [{'quotescheme': 1, 'terminationsign': 'billentry.price'}, {'quotescheme': 2, 'terminationsign': 'billentry.price'}]},"
			+ " {'id': 42, 'number': 'S2', 'status': 'C', 'enable': '1', 'createorg': 101, 'conditionentryentity': [{'quotebill': 'sm_salorder'}], 'entryentity': [{'quotescheme': 1}]},"
			+ " {'id': 43, 'number': 'S3', 'status': 'C', 'enable': '1', 'createorg': 100, 'conditionentryentity': [{'quotebill': 'pm_purorderbill'}], 'entryentity': [{'quotescheme': 3}]}],"
			+ "'sm_salorder': [{'id': 1, 'org': 100, 'customer': 51, 'billentry': [{'material': 21}, {'material': 22, 'price': 8}, {'material': 23}]},"
			+ " {'id': 2, 'org': 100, 'customer': 52, 'billentry': [{'material': 21}]}, {'id': 3, 'org': 101, 'customer': 51, 'billentry': [{'material': 21}]}],"
			+ "'pm_purorderbill': [{'id': 4, 'org': 100, 'supplier': 61, 'billstatus': 'C', 'bizdate': '2026-10-01', 'currency': 71},"
			+ " {'id': 5, 'org': 100, 'supplier': 61, 'billstatus': 'C', 'bizdate': '2026-11-01', 'currency': 72},"
			+ " {'id': 6, 'org': 100, 'supplier': 61, 'billstatus': 'A', 'bizdate': '2026-12-01', 'currency': 71}]";

	@BeforeEach
	void data() {
		Forms.data("{" + DATA + "}");
	}

	private static List<String> prices(DynamicObject bill) {
		return bill.getDynamicObjectCollection("billentry").stream()
				.map(r -> Values.text(r.get("price")) + "/" + Values.text(r.get("priceandtax"))).collect(Collectors.toList());
	}

	private static List<String> logs() {
		return Store.get().all("plat_quotelog").stream().map(l -> l.getString("logtype") + " " + l.getString("logjson_tag").replace("\n", " ").trim())
				.collect(Collectors.toList());
	}

	@Test
	void pushDownPricesTheRowsWithoutAPriceAndLogsEachRow() {
		List<DynamicObject> bills = Convert.push("sm_salorder", "sm_salorder", Arrays.asList(1, 2, 3));

		assertEquals(Arrays.asList("9.5/10.7", "8/0", "0/0"), prices(bills.get(0)));
		assertEquals(Arrays.asList("10.2/11.5"), prices(bills.get(1)));
		assertEquals(Arrays.asList("0/0"), prices(bills.get(2)));
		List<String> logs = logs();
		assertEquals(4, logs.size());
		assertEquals("A ### 取价方案 Q1 - sm_pricelist 31：billentry.price 9.5 billentry.priceandtax 10.7", logs.get(0));
		assertEquals("B ### 取价方案 Q1 - 无匹配价格 ### 取价方案 Q2 - 无匹配价格", logs.get(2));
		assertEquals(bills.get(0).getDynamicObjectCollection("billentry").get(2).getPkValue(), Store.get().all("plat_quotelog").get(2).get("quotebillentryid"));
	}

	@Test
	void headerSchemeFillsTheBillsHeaderFromTheLatestAuditedRecord() {
		DynamicObject bill = Convert.push("pm_purorderbill", "pm_purorderbill", Arrays.asList(6)).get(0);

		assertEquals(72L, Values.plain(bill.get("currency")));
		assertEquals(Arrays.asList("A ### 取价方案 Q3 - pm_purorderbill 5：currency 72"), logs());
	}

	@Test
	void changingTheCustomerOrMaterialQuotesTheBill() {
		FormView bill = Forms.open("sm_salorder", "appId", "sm");
		bill.getModel().setValue("customer", 52);
		bill.model().createNewEntryRow("billentry");
		bill.getModel().setValue("material", 21, 0);

		assertEquals("10.2", Forms.values(bill.getModel(), 0, "price"));
	}

	@Test
	void quoteOnChangeIsSkippedForCreatedBillsStopOtherAppsAndOrgsWithoutTheParameter() {
		FormView bill = Forms.open("sm_salorder", "appId", "sm");
		bill.model().createNewEntryRow("billentry");
		for (String[] cache : new String[][] { { "billcretype", "1" }, { "billcretype", "2" }, { "stop", "stop" } }) {
			bill.getService(IPageCache.class).put(cache[0], cache[1]);
			bill.getModel().setValue("material", 21, 0);
			assertEquals("0", Forms.values(bill.getModel(), 0, "price"), cache[0]);
			bill.getModel().setValue("material", null, 0);
			bill.getService(IPageCache.class).remove(cache[0]);
		}
		for (Object org : new Object[] { null, 101, 102 }) {
			bill.getModel().setValue("org", org);
			bill.getModel().setValue("material", 21, 0);
			assertEquals("0", Forms.values(bill.getModel(), 0, "price"), String.valueOf(org));
			bill.getModel().setValue("material", null, 0);
		}
		FormView other = Forms.open("sm_salorder");
		other.model().createNewEntryRow("billentry");
		other.getModel().setValue("material", 21, 0);
		assertEquals("0", Forms.values(other.getModel(), 0, "price"));
		assertTrue(Store.get().all("plat_quotelog").isEmpty());
	}

	@Test
	void priceServiceSkipsUnauditedSchemesAndStrategiesAndLogsQueryErrors() {
		Forms.data(("{" + DATA + "}").replace("'id': 1, 'number': 'Q1', 'status': 'C'", "'id': 1, 'number': 'Q1', 'status': 'A'"));
		assertEquals(Arrays.asList("10.2/11.5"), prices(Convert.push("sm_salorder", "sm_salorder", Arrays.asList(2)).get(0)));
		assertEquals(Arrays.asList("A ### 取价方案 Q2 - sm_pricelist 32：billentry.price 10.2 billentry.priceandtax 11.5"), logs());

		Forms.data(("{" + DATA + "}").replace("'number': 'S1', 'status': 'C'", "'number': 'S1', 'status': 'A'"));
		assertEquals(Arrays.asList("0/0"), prices(Convert.push("sm_salorder", "sm_salorder", Arrays.asList(2)).get(0)));
		assertTrue(logs().isEmpty());

		Forms.data(("{" + DATA + "}").replace("'sm_pricelist', 'quoteentity': 'sm_salorder', 'entryentity'", "'sm_nosuchlist', 'quoteentity': 'sm_salorder', 'entryentity'"));
		assertEquals(Arrays.asList("0/0"), prices(Convert.push("sm_salorder", "sm_salorder", Arrays.asList(2)).get(0)));
		assertEquals("B", Store.get().all("plat_quotelog").get(0).getString("logtype"));
		assertEquals("取价异常：no metadata for sm_nosuchlist", Store.get().all("plat_quotelog").get(0).getString("logresult"));
	}

	@Test
	void aSchemeRowWhosePreconditionTheBillFailsIsSkippedWithItsReasonLogged() {
		Forms.data(("{" + DATA + "}").replace("{'quotescheme': 1, 'terminationsign': 'billentry.price'}", "{'quotescheme': 1, 'terminationsign': 'billentry.price',"
				+ " 'preconditionjson_tag': '{\\'filterCondition\\':{\\'filterRow\\':[{\\'fieldName\\':\\'customer\\',\\'value\\':[{\\'value\\':\\'52\\'}]}]}}'}"));
		assertEquals("10.2/11.5", prices(Convert.push("sm_salorder", "sm_salorder", Arrays.asList(1)).get(0)).get(0));
		assertEquals("A ### 取价方案 Q1 - 不满足前置条件，跳过 ### 取价方案 Q2 - sm_pricelist 32：billentry.price 10.2 billentry.priceandtax 11.5", logs().get(0));
	}

	@Test
	void anEntryPathInAPreconditionsExpressionReadsTheRowBeingPriced() {
		Forms.data(("{" + DATA + "}").replace("{'quotescheme': 1, 'terminationsign': 'billentry.price'}", "{'quotescheme': 1, 'terminationsign': 'billentry.price',"
				+ " 'preconditionjson_tag': '{\\'expression\\':\\'billentry.qty >= 100\\'}'}")
				.replace("{'id': 2, 'org': 100, 'customer': 52, 'billentry': [{'material': 21}]}", "{'id': 2, 'org': 100, 'customer': 51, 'billentry': [{'material': 21, 'qty': 3}, {'material': 21, 'qty': 150}]}"));
		assertEquals(Arrays.asList("10.2/11.5", "9.5/10.7"), prices(Convert.push("sm_salorder", "sm_salorder", Arrays.asList(2)).get(0)));
	}

	@Test
	void aBillOutsideTheStrategysBillConditionIsNotPriced() {
		// 旧的单据条件字段（标签为空时）
		Forms.data(("{" + DATA + "}").replace("'createorg': 100, 'conditionentryentity': [{'quotebill': 'sm_salorder'", "'createorg': 100, 'conditionentryentity': [{'quotebill': 'sm_salorder',"
				+ " 'qs_precondition': '{\\'expression\\':\\'customer = 52\\'}'"));
		List<DynamicObject> bills = Convert.push("sm_salorder", "sm_salorder", Arrays.asList(1, 2));

		assertEquals(Arrays.asList("0/0", "8/0", "0/0"), prices(bills.get(0)));
		assertEquals(Arrays.asList("10.2/11.5"), prices(bills.get(1)));
		assertEquals("B ### 取价策略 S1 - 单据不满足单据条件，不取价", logs().get(0));
	}

	@Test
	void priceSourceRecordsFailingTheSchemesExpressionAreNotUsed() {
		Forms.data(("{" + DATA + "}").replace("'pricesortentity': [{'sortsign': 'createtime'", "'quoteconditon': '{\\'expression\\':\\'price * 1.13 <= priceandtax\\'}',"
				+ " 'pricesortentity': [{'sortsign': 'createtime'"));
		assertEquals(Arrays.asList("10/11.3"), prices(Convert.push("sm_salorder", "sm_salorder", Arrays.asList(2)).get(0)));
	}
}
