// Stand-in machinery: the open views of one user, in the order they opened, and what they showed since the last print.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public final class Session {
	private static Map<String, FormView> views = new LinkedHashMap<>();
	private static List<String> log = new ArrayList<>();

	private Session() {
	}

	static void reset() {
		views = new LinkedHashMap<>();
		log = new ArrayList<>();
	}

	/**
	 * Opens a form like the host: plug-ins from the metadata, preOpenForm (a cancel shows its message and
	 * stops), initialize, registerListener, then the data and its binding. Returns null when cancelled.
	 */
	public static FormView open(FormShowParameter param, FormView parent) {
		FormView view = create(param);
		view.parent = parent;
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
		for (AbstractFormPlugin plugin : view.plugins()) {
			plugin.preOpenForm(pre);
		}
		if (pre.isCancel()) {
			log(parent, "open cancelled: " + view.getEntityId() + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
			if (parent != null) {
				parent.shown().add("open cancelled: " + pre.getCancelMessage());
			}
			return null;
		}
		return begin(view);
	}

	/** Creates the view of a show parameter without opening it (tests begin behind the open check with it); a custom param appId is the app it opens in. */
	public static FormView create(FormShowParameter param) {
		if (param.getCustomParams().containsKey("appId")) {
			param.setAppId(String.valueOf(param.getCustomParams().remove("appId")));
		}
		if (param instanceof ListShowParameter) {
			return new ListView((ListShowParameter) param);
		}
		if (Meta.form(param.getFormId()) != null && "report".equals(Meta.form(param.getFormId()).getString("kind"))) {
			return new ReportView(param);
		}
		return new FormView(param, param.getFormId());
	}

	/** The rest of the open sequence after preOpenForm: initialize, registerListener, data, binding. */
	public static FormView begin(FormView view) {
		views.put(view.getPageId(), view);
		log(view, "opened " + view.getEntityId());
		for (AbstractFormPlugin plugin : view.plugins()) {
			plugin.initialize();
		}
		for (AbstractFormPlugin plugin : view.plugins()) {
			plugin.registerListener(new EventObject(view));
		}
		view.start();
		return view;
	}

	static void closed(FormView view) {
		views.remove(view.getPageId());
		Object r = view.returnData();
		Object shown = r instanceof String ? r : com.alibaba.fastjson.JSON.toJSONString(r, (com.alibaba.fastjson.serializer.ValueFilter) (o, k, v) -> v instanceof kd.bos.dataentity.entity.DynamicObject ? Values.display(v) : v,
				com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
		log(view, "closed " + view.getEntityId() + (r == null ? "" : ", returned " + shown));
	}

	public static FormView view(String pageId) {
		return views.get(pageId);
	}

	/** The view opened last that is still open (forms shown inside another form's container left out). */
	public static FormView current() {
		FormView last = null;
		for (FormView v : views.values()) {
			last = v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer ? last : v;
		}
		return last;
	}

	public static List<FormView> views() {
		return new ArrayList<>(views.values());
	}

	static void log(FormView view, String line) {
		log.add((view == null ? "" : "[" + view.getEntityId() + "] ") + line);
	}

	/** What was shown since the last call, then forgotten. */
	public static List<String> drain() {
		List<String> out = log;
		log = new ArrayList<>();
		return out;
	}
}
