// Stand-in machinery: the host's operations on the store: save, submit, audit, unaudit, delete, enable, disable; other keys do nothing (on a list they succeed for the selected rows).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
	/** Operations of other apps that stand-ins in stubs provide, by key. */
	public interface Operation {
		void run(FormView view, OperateOption option, OperationResult result);
	}

	private static final Map<String, Operation> OTHERS = new HashMap<>();

	private Operations() {
	}

	public static void register(String key, Operation op) {
		OTHERS.put(key, op);
	}

	static void run(FormView view, String key, OperateOption option, OperationResult result) {
		if (OTHERS.containsKey(key)) {
			OTHERS.get(key).run(view, option, result);
			return;
		}
		String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "unaudit".equals(key) ? "A" : null;
		String enable = "enable".equals(key) ? "1" : "disable".equals(key) ? "0" : null;
		boolean store = status != null || enable != null || "save".equals(key) || "delete".equals(key);
		if (!store || !Meta.exists(view.getEntityId())) {
			if (view instanceof ListView) {
				((ListView) view).getSelectedRows().forEach(r -> result.getSuccessPkIds().add(r.getPrimaryKeyValue()));
			}
			return;
		}
		List<DynamicObject> targets = new ArrayList<>();
		if (view instanceof ListView) {
			for (ListSelectedRow r : ((ListView) view).getSelectedRows()) {
				targets.add(Store.get().load(view.getEntityId(), r.getPrimaryKeyValue()));
			}
		} else {
			targets.add(view.model().getDataEntity());
		}
		for (DynamicObject o : targets) {
			if ("delete".equals(key)) {
				Store.get().delete(view.getEntityId(), o.getPkValue());
			} else {
				for (String field : new String[] { "billstatus", "status" }) {
					if (status != null && o.containsProperty(field)) {
						o.set(field, status);
					}
				}
				if (enable != null && o.containsProperty("enable")) {
					o.set("enable", enable);
				}
				Store.get().save(o);
			}
			result.getSuccessPkIds().add(o.getPkValue());
		}
		if (view instanceof ListView) {
			((ListView) view).refresh();
		}
	}
}
