// Stand-in machinery: a form view that drives its plug-ins like the host does and records what it showed.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;

public class FormView implements IFormView {
	protected final FormShowParameter param;
	protected final String entityId;
	protected final JSONObject meta;
	protected final Model model;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final PageCache pageCache = new PageCache();
	protected FormView parent;
	private Object returnData;
	private boolean closed;
	private final List<String> shown = new ArrayList<>();
	private final Map<String, Boolean> enabled = new TreeMap<>();
	private final Map<String, Boolean> visible = new TreeMap<>();
	private ConfirmCallBackListener pendingConfirm;
	private final List<FormShowParameter> opened = new ArrayList<>();

	public FormView(FormShowParameter param, String entityId) {
		this.param = param;
		this.entityId = entityId;
		this.meta = Meta.form(entityId);
		MainEntityType type = Meta.type(entityId);
		if (type == null) {
			type = new MainEntityType();
			type.setName(entityId);
		}
		this.model = new Model(this, type);
		for (String className : pluginClasses()) {
			try {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
				plugin.setView(this);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create plug-in " + className + " of " + entityId, e);
			}
		}
	}

	protected List<String> pluginClasses() {
		return Meta.list(entityId, "plugins");
	}

	public static FormView of(IFormView view) {
		return (FormView) view;
	}

	public List<AbstractFormPlugin> plugins() {
		return plugins;
	}

	/** Creates the data: a record loaded by pk, or new data; then binds it. */
	protected void start() {
		Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
		if (!Values.isEmptyId(pk)) {
			DynamicObject record = Store.get().load(entityId, pk);
			if (record == null) {
				throw new IllegalArgumentException(entityId + " has no record " + pk);
			}
			model.setDataEntity(record);
			param.setStatus(param.getStatus() == OperationStatus.ADDNEW ? OperationStatus.EDIT : param.getStatus());
			for (AbstractFormPlugin plugin : plugins) {
				plugin.afterLoadData(new EventObject(this));
			}
		} else {
			model.createNewData();
		}
		bind();
	}

	protected void bind() {
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeBindData(new EventObject(this));
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterBindData(new EventObject(this));
		}
		for (String entry : model.entries()) {
			bindGrid(entry);
		}
	}

	private void bindGrid(String entry) {
		Control c = getControl(entry);
		if (c instanceof EntryGrid && !((EntryGrid) c).getDataBindListeners().isEmpty()) {
			List<RowDataEntity> rows = new ArrayList<>();
			for (int i = 0; i < model.getEntryRowCount(entry); i++) {
				rows.add(new RowDataEntity(i, model.getEntryRowEntity(entry, i)));
			}
			for (EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) c).getDataBindListeners())) {
				l.entryGridBindData(new EntryGridBindDataEvent(c, rows));
			}
		}
	}

	public String getPageId() {
		return param.getPageId();
	}

	public String getEntityId() {
		return entityId;
	}

	public IDataModel getModel() {
		return model;
	}

	public Model model() {
		return model;
	}

	public FormShowParameter getFormShowParameter() {
		return param;
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		if (key == null) {
			return null;
		}
		Control c = controls.get(key);
		if (c == null) {
			c = createControl(key);
			if (c == null) {
				return null;
			}
			c.setKey(key);
			c.setView(this);
			controls.put(key, c);
		}
		return (T) c;
	}

	private Control createControl(String key) {
		JSONObject cs = meta == null ? null : meta.getJSONObject("controls");
		if (cs != null && cs.containsKey(key)) {
			switch (cs.getString(key)) {
			case "button":
				return new Button();
			case "label":
				return new Label();
			case "toolbar":
				return new Toolbar();
			case "filtergrid":
				return new FilterGrid();
			case "tree":
				return new TreeView();
			case "codeedit":
				return new CodeEdit();
			case "container":
				return new Container();
			case "markdown":
				return new Markdown();
			case "reportlist":
				return new ReportList();
			case "entrygrid":
				return new EntryGrid();
			default:
				return new Control();
			}
		}
		DynamicProperty p = model.property(key);
		if (p == null) {
			return null;
		}
		FieldEdit edit;
		if (p instanceof EntryProp) {
			return new EntryGrid();
		} else if (p instanceof OrgProp) {
			edit = new OrgEdit();
		} else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
			edit = new BasedataEdit();
		} else if ("combo".equals(p.getType()) || "mulcombo".equals(p.getType())) {
			edit = new ComboEdit();
		} else if ("text".equals(p.getType()) || "muliLangText".equals(p.getType())) {
			edit = new TextEdit();
		} else {
			edit = new FieldEdit();
		}
		edit.setProperty(p);
		return edit;
	}

	public IFormView getView(String pageId) {
		return Session.view(pageId);
	}

	public IFormView getParentView() {
		return parent;
	}

	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		if (type == IPageCache.class) {
			return (T) pageCache;
		}
		if (type == IClientViewProxy.class) {
			return (T) (IClientViewProxy) (action, p) -> record("client action", action + (p == null ? "" : " " + p));
		}
		if (type == FormViewPluginProxy.class) {
			return (T) new FormViewPluginProxy(plugins);
		}
		return null;
	}

	/** Records what the view showed; the console prints it. */
	public void record(String kind, String text) {
		shown.add(kind + ": " + text);
		Session.log(this, kind + ": " + text);
	}

	/** Everything the view showed, in order, as "kind: text". */
	public List<String> shown() {
		return shown;
	}

	/**
	 * Notifications and messages are only recorded as lines for the console in this stub; the host
	 * shows them on the client.
	 */
	public void showTipNotification(String msg) {
		record("tip", msg);
	}

	public void showErrorNotification(String msg) {
		record("error", msg);
	}

	public void showSuccessNotification(String msg) {
		record("success", msg);
	}

	public void showMessage(String msg) {
		record("message", msg);
	}

	/**
	 * The options argument here, and the confirm type in the overload below, are ignored. Only the
	 * text is recorded, and the listener is kept until answer is called, while the host uses them
	 * to shape the message box on the client.
	 */
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		pendingConfirm = listener;
		record("confirm", msg + " (answer yes|no)");
	}

	public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
		showConfirm(msg, options, listener);
	}

	public boolean hasPendingConfirm() {
		return pendingConfirm != null;
	}

	/** Answers the open confirm box: the affirmative button gives Yes, the other No. */
	public void answer(boolean yes) {
		ConfirmCallBackListener l = pendingConfirm;
		if (l == null) {
			throw new IllegalStateException("no confirm box is open on " + entityId);
		}
		pendingConfirm = null;
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
		List<AbstractFormPlugin> heard = target(l.getPlugin());
		plugins.stream().filter(p -> !heard.contains(p)).forEach(heard::add);
		for (AbstractFormPlugin plugin : heard) {
			plugin.confirmCallBack(e);
		}
	}

	private List<AbstractFormPlugin> target(Object plugin) {
		List<AbstractFormPlugin> out = new ArrayList<>();
		for (AbstractFormPlugin p : plugins) {
			if (p == plugin) {
				out.add(p);
			}
		}
		if (out.isEmpty()) {
			for (AbstractFormPlugin p : plugins) {
				if (plugin == null || p.getClass() == plugin.getClass()) {
					out.add(p);
				}
			}
		}
		return out;
	}

	public void showForm(FormShowParameter parameter) {
		parameter.setParentPageId(getPageId());
		Map<String, Object> params = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : parameter.getCustomParams().entrySet()) {
			Object v = e.getValue();
			boolean plain = v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Map || v instanceof List;
			params.put(e.getKey(), plain ? v : JSON.toJSON(v));
		}
		parameter.setCustomParams(params);
		opened.add(parameter);
		String target = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
		record("show form", target + (params.isEmpty() ? "" : " " + JSON.toJSONString(params)));
		Session.open(parameter, this);
	}

	/** The show parameters of the forms this view opened, in order. */
	public List<FormShowParameter> opened() {
		return opened;
	}

	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enabled.put(key + "[" + row + "]", enable);
		}
	}

	/** Forgets the grid selection and the row locks of an entry whose rows are gone. */
	void clearRowStates(String entry) {
		if (controls.get(entry) instanceof EntryGrid) {
			((EntryGrid) controls.get(entry)).selectRows(new int[0], -1);
		}
		enabled.keySet().removeIf(k -> k.endsWith("]") && entry.equals(model.entryOf(k.substring(0, k.indexOf('[')))));
	}

	public void setVisible(Boolean visibleFlag, String... keys) {
		for (String key : keys) {
			visible.put(key, visibleFlag);
		}
	}

	/** Whether the field or control is enabled: false once locked, for the header or the row. */
	public boolean isEnabled(String key, int row) {
		Boolean r = enabled.get(key + "[" + row + "]");
		return r != null ? r : isEnabled(key);
	}

	public boolean isEnabled(String key) {
		Boolean h = enabled.get(key);
		return h == null || h;
	}

	public boolean isVisible(String key) {
		Boolean v = visible.get(key);
		return v == null || v;
	}

	public Map<String, Boolean> enabledStates() {
		return enabled;
	}

	public Map<String, Boolean> visibleStates() {
		return visible;
	}

	/** Shows the model again: the plug-ins bind it anew. */
	public void updateView() {
		bind();
	}

	public void updateView(String key) {
		// For a key that is not an entry, nothing happens in this stub, whereas the host sends
		// that field's current value to the client again.
		if (model.property(key) instanceof EntryProp) {
			bindGrid(key);
		}
	}

	/**
	 * This has an empty body in this stub; the host sends the field's value on that row to the
	 * client again.
	 */
	public void updateView(String key, int row) {
	}

	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		FormOperate op = "save".equals(operateKey) ? new Save() : "submit".equals(operateKey) ? new Submit() : "audit".equals(operateKey) ? new Audit() : new FormOperate();
		op.setOperateKey(operateKey);
		op.setEntityId(entityId);
		op.setOption(option);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeDoOperation(before);
		}
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			record("operation", operateKey + " cancelled");
			return result;
		}
		Operations.run(this, operateKey, option, result);
		record("operation", operateKey + (result.isSuccess() ? " done" : " failed") + (result.getMessage() == null ? "" : ": " + result.getMessage()));
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterDoOperation(after);
		}
		return result;
	}

	/** The rows an operation acts on (lists); null on a form. */
	protected ListSelectedRowCollection selectedRows() {
		return null;
	}

	public void returnDataToParent(Object data) {
		returnData = data;
	}

	public Object returnData() {
		return returnData;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		if (closed) {
			return;
		}
		// Unlike the host, this stub fires no beforeClosed on the closing view's own plug-ins. It
		// only tells the session and then the parent plug-ins chosen for the close callback.
		closed = true;
		Session.closed(this);
		if (parent != null && param.getCloseCallBack() != null) {
			ClosedCallBackEvent e = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(), returnData);
			for (AbstractFormPlugin plugin : parent.target(param.getCloseCallBack().getPlugin())) {
				plugin.closedCallBack(e);
			}
		}
	}

	/** A click on a control: its click listeners hear it. */
	public void click(String key) {
		Control c = getControl(key);
		if (c == null) {
			throw new IllegalArgumentException(entityId + " has no control " + key);
		}
		for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
			l.click(new EventObject(c));
		}
	}

	/** A toolbar item click: every plug-in hears it, then the operation (if any) runs. */
	public void itemClick(String itemKey, String operationKey) {
		BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeItemClick(before);
			if (before.isCancel()) {
				return;
			}
		}
		ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.itemClick(e);
		}
		if (operationKey != null) {
			invokeOperation(operationKey);
		}
	}

	/** Opens the picker of a base data field: beforeF7Select, then the referenced entity's list. */
	public ListView f7(String field, int row) {
		DynamicProperty p = model.property(field);
		if (!(p instanceof BasedataProp) && !(p instanceof MulBasedataProp)) {
			throw new IllegalArgumentException(field + " is not a base data field of " + entityId);
		}
		String entry = model.entryOf(field);
		if (entry != null && row >= 0) {
			model.setEntryCurrentRowIndex(entry, row);
		}
		String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
				: ((BasedataProp) ((MulBasedataProp) p).getItemType().getProperty("fbasedataid")).getBaseEntityId();
		ListShowParameter lp = new ListShowParameter();
		lp.setFormId("bos_listf7");
		lp.setBillFormId(ref);
		lp.setLookUp(true);
		lp.setMultiSelect(p instanceof MulBasedataProp);
		BasedataEdit edit = getControl(field);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, entry == null ? -1 : model.getEntryCurrentRowIndex(entry), lp);
		for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
			l.beforeF7Select(e);
			if (e.isCancel()) {
				record("f7", field + " cancelled");
				return null;
			}
		}
		lp.setParentPageId(getPageId());
		ListView list = (ListView) Session.open(lp, this);
		if (list != null) {
			list.pickFor(field, entry == null ? -1 : model.getEntryCurrentRowIndex(entry));
		}
		return list;
	}

	/** A click on a tree node: the tree's node click listeners hear it. */
	public void treeNodeClick(String key, String nodeId) {
		TreeView tree = getControl(key);
		if (tree == null) {
			throw new IllegalArgumentException(entityId + " has no tree " + key);
		}
		for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
			l.treeNodeClick(new TreeNodeEvent(tree, nodeId));
		}
	}

	/** A click on an entry grid row: it toggles the row's selection and focuses it; row click listeners hear it. */
	public void rowClick(String entry, int row) {
		Control c = getControl(entry);
		if (c instanceof EntryGrid) {
			EntryGrid grid = (EntryGrid) c;
			List<Integer> rows = new ArrayList<>();
			for (int r : grid.getSelectRows()) {
				rows.add(r);
			}
			if (!rows.remove((Integer) row)) {
				rows.add(row);
			}
			int[] sel = new int[rows.size()];
			for (int i = 0; i < sel.length; i++) {
				sel[i] = rows.get(i);
			}
			grid.selectRows(sel, row);
			if (model.property(entry) instanceof EntryProp) {
				model.setEntryCurrentRowIndex(entry, row);
			}
			for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
				l.entryRowClick(new RowClickEvent(grid, row));
			}
		} else if (c instanceof ReportList) {
			((ReportList) c).rowClick(row);
		} else {
			throw new IllegalArgumentException(entityId + " has no grid " + entry);
		}
	}

	/** A click on a hyperlink cell: the grid's hyperlink listeners hear it. */
	public void hyperLink(String field, int row) {
		String entry = model.entryOf(field);
		EntryGrid grid = getControl(entry);
		if (grid == null) {
			throw new IllegalArgumentException(field + " is not in an entry of " + entityId);
		}
		model.setEntryCurrentRowIndex(entry, row);
		for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
			l.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
		}
	}

	/** The view's state as the console prints it. */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append(entityId).append(meta == null ? " (host dialog)" : "").append('\n');
		DynamicObject data = model.getDataEntity();
		for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				int n = model.getEntryRowCount(p.getName());
				sb.append("  ").append(p.getName()).append(": ").append(n).append(" row(s)\n");
				for (int i = 0; i < n; i++) {
					sb.append("    [").append(i).append("] ").append(row(model.getEntryRowEntity(p.getName(), i))).append('\n');
				}
			} else if (!"id".equals(p.getName()) || !Values.isEmptyId(data.getPkValue())) {
				String v = Values.display(data.get(p.getName()));
				if (!v.isEmpty() && !"0".equals(v) && !"false".equals(v)) {
					sb.append("  ").append(p.getName()).append(" = ").append(v).append('\n');
				}
			}
		}
		for (Map.Entry<String, Control> c : controls.entrySet()) {
			String d = c.getValue().describe();
			if (d != null) {
				sb.append("  [").append(c.getKey()).append("] ").append(d).append('\n');
			}
		}
		if (!enabled.isEmpty()) {
			sb.append("  locked: ");
			enabled.forEach((k, v) -> sb.append(v ? "" : k + " "));
			sb.append('\n');
		}
		if (!visible.isEmpty()) {
			sb.append("  hidden: ");
			visible.forEach((k, v) -> sb.append(v ? "" : k + " "));
			sb.append('\n');
		}
		return sb.toString();
	}

	static String row(DynamicObject row) {
		StringBuilder sb = new StringBuilder();
		for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
			if ("seq".equals(p.getName())) {
				continue;
			}
			String v = Values.display(row.get(p.getName()));
			if (!v.isEmpty() && !"0".equals(v) && !"false".equals(v) && !"[]".equals(v)) {
				sb.append(p.getName()).append('=').append(v).append(' ');
			}
		}
		return sb.toString().trim();
	}
}
