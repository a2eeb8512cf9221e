package kd.scmc.plat.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 金额与汇率
 */
public class AmountHelper {

	/**
	 * 币别、结算币别、汇率表或汇率日期变化后重取汇率：两币别相同时为1；否则取汇率表中结算币别兑本位币、
	 * 汇率日期（未录入时不限）前最近生效的汇率，取不到时清空
	 */
	public static void setExChangeRate(IDataModel model, String changedField, Object newValue) {
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		if (currency == null || settleCurrency == null) {
			return;
		}
		BigDecimal rate = BigDecimal.ONE;
		if (!currency.getPkValue().equals(settleCurrency.getPkValue())) {
			DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
			rate = exRateTable == null ? null
					: getExChangeRate(exRateTable.getPkValue(), settleCurrency.getPkValue(), currency.getPkValue(), (Date) model.getValue("exratedate"));
		}
		model.setValue("exchangerate", rate);
	}

	private static BigDecimal getExChangeRate(Object exRateTableId, Object fromCurrencyId, Object toCurrencyId, Date date) {
		QFilter filter = new QFilter("id", "=", exRateTableId).and(new QFilter("rates.currency", "=", fromCurrencyId))
				.and(new QFilter("rates.tocurrency", "=", toCurrencyId));
		if (date != null) {
			filter = filter.and(new QFilter("rates.effectdate", "<=", date));
		}
		DynamicObjectCollection rates = QueryServiceHelper.query("bd_exratetable", "rates.rate rate, rates.effectdate effectdate",
				filter.toArray(), "effectdate desc");
		return rates.isEmpty() ? null : (BigDecimal) rates.get(0).get("rate");
	}
}
