// Stand-in machinery: the host's operations on the store: save, submit, audit, unaudit, delete, enable, disable; operations of other apps that a form's metadata names ("operations": key -> class); the operation plug-ins it registers ("opPlugins": key -> classes) run on the bills first; other keys do nothing (on a list they succeed for the selected rows).
package standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;

public final class Operations {
	/** An operation of another app that a stand-in in stubs provides. */
	public interface Operation {
		void run(FormView view, OperateOption option, OperationResult result);
	}

	private Operations() {
	}

	static void run(FormView view, String key, OperateOption option, OperationResult result) {
		JSONObject others = Meta.exists(view.getEntityId()) ? Meta.form(view.getEntityId()).getJSONObject("operations") : null;
		if (others != null && others.containsKey(key)) {
			try {
				((Operation) Class.forName(others.getString(key)).newInstance()).run(view, option, result);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		// Statuses are set with no check of the current one, so an unsubmitted bill can be audited
		// here, which the host's standard audit rejects.
		String status = "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "unaudit".equals(key) ? "A" : null;
		String enable = "enable".equals(key) ? "1" : "disable".equals(key) ? "0" : null;
		boolean store = status != null || enable != null || "save".equals(key) || "delete".equals(key);
		JSONObject opPlugins = Meta.exists(view.getEntityId()) ? Meta.form(view.getEntityId()).getJSONObject("opPlugins") : null;
		JSONArray plugins = opPlugins == null ? null : opPlugins.getJSONArray(key);
		if (!store && plugins == null || !Meta.exists(view.getEntityId())) {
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
		if (plugins != null && !runPlugins(plugins, targets, result)) {
			return;
		}
		for (DynamicObject o : targets) {
			if ("delete".equals(key)) {
				Store.get().delete(view.getEntityId(), o.getPkValue());
			} else if (store) {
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

	private static boolean runPlugins(JSONArray names, List<DynamicObject> targets, OperationResult result) {
		try {
			for (Object name : names) {
				AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.toString()).newInstance();
				// Only beginOperationTransaction is called; the host also runs the other operation
				// plug-in events, such as onAddValidators and afterExecuteOperationTransaction,
				// around it.
				plugin.beginOperationTransaction(new BeginOperationTransactionArgs(targets.toArray(new DynamicObject[0])));
			}
			return true;
		} catch (KDBizException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			return false;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
