// Stand-in for the sales and purchase apps: their bills' quote operation ("quoteop"). It asks this app's price service (FetchPriceHelper) for the bill's main org and sets every price it answers on the bill.
package standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.scmc.plat.business.helper.pricemodel.helper.FetchPriceHelper;

public class QuoteOperation implements Operations.Operation {
	@Override
	public void run(FormView view, OperateOption option, OperationResult result) {
		Model model = view.model();
		BillEntityType type = (BillEntityType) model.getDataEntityType();
		DynamicObject bill = model.getDataEntity();
		DynamicObject org = bill.getDynamicObject(type.getMainOrg());
		Long orgId = org == null ? null : (Long) org.getPkValue();
		Map<Long, Map<String, Object>> keys = FetchPriceHelper.fetchPriceConditonKey(Collections.singleton(orgId), type.getName());
		if (!keys.containsKey(orgId)) {
			result.setSuccess(false);
			result.setMessage("no quote strategy for this org and bill");
			return;
		}
		// the price keys start with the bill id, so a new bill gets its ids now
		Store.get().assignIds(bill);
		Map<String, Object> prices = FetchPriceHelper.fetchPrice(type.getName(),
				FetchPriceHelper.buildMap4Entry(keys, Collections.singletonMap(orgId, Collections.singletonList(bill))), new HashMap<>()).get(orgId);
		prices.forEach((key, value) -> {
			String[] parts = key.split("\\$\\$");
			if (parts.length == 2) {
				model.setValue(parts[1], value);
			} else if (parts.length == 4) {
				model.setValue(parts[3], value, Integer.parseInt(parts[2]) - 1);
			}
		});
	}
}
