// Stand-in machinery: a list of an entity's records (or a picker): setFilter on its list plug-ins, then the rows that pass.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Drives a list form over an entity's records: start reloads the rows, then fires each plug-in's
 * beforeBindData and afterBindData. refresh hands every list plug-in one shared SetFilterEvent,
 * then loads ids that match its filters, its custom filters and, for bills with an "org" custom
 * parameter, a main-org "in" filter. select maps ids to selected rows, and pick either writes them
 * to the parent's field (all keys when multi-select, else the first) or returns them to the
 * parent, then closes.
 */
public class ListView extends FormView implements IListView {
	private List<DynamicObject> rows = new ArrayList<>();
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	private String pickField;
	private int pickRow = -1;

	public ListView(ListShowParameter param) {
		super(param, param.getBillFormId());
	}

	@Override
	protected List<String> pluginClasses() {
		return Meta.list(entityId, "listPlugins");
	}

	public ListShowParameter getListShowParameter() {
		return (ListShowParameter) param;
	}

	@Override
	protected void start() {
		refresh();
		for (AbstractFormPlugin plugin : plugins) {
			plugin.beforeBindData(new EventObject(this));
		}
		for (AbstractFormPlugin plugin : plugins) {
			plugin.afterBindData(new EventObject(this));
		}
	}

	/** Reads the rows again: the list plug-ins set their filters first. */
	public void refresh() {
		QFilter mainOrg = mainOrgFilter();
		SetFilterEvent e = new SetFilterEvent(this, getListShowParameter().getListFilterParameter().getQFilters(), mainOrg);
		for (AbstractFormPlugin plugin : plugins) {
			if (plugin instanceof AbstractListPlugin) {
				((AbstractListPlugin) plugin).setFilter(e);
			}
		}
		List<QFilter> filters = new ArrayList<>(e.getQFilters());
		filters.addAll(e.getCustomQFilters());
		filters.add(mainOrg);
		rows = Query.load(entityId, filters.toArray(new QFilter[0]), "id");
	}

	/** The main-org filter of a bill list: the orgs of the custom parameter "org" (ids, comma separated); null without it. */
	private QFilter mainOrgFilter() {
		Object orgs = param.getCustomParams().get("org");
		if (orgs == null || !(Meta.type(entityId) instanceof BillEntityType)) {
			return null;
		}
		ArrayList<Long> ids = new ArrayList<>();
		for (String id : orgs.toString().split(",")) {
			ids.add(Long.valueOf(id.trim()));
		}
		return new QFilter(((BillEntityType) Meta.type(entityId)).getMainOrg(), "in", ids);
	}

	public List<DynamicObject> rows() {
		return rows;
	}

	/** Selects the rows with these ids; an id not in the list is an error. */
	public void select(Object... pks) {
		selected.clear();
		for (Object pk : pks) {
			DynamicObject row = row(pk);
			if (row == null) {
				throw new IllegalArgumentException(entityId + " list has no row " + pk);
			}
			ListSelectedRow r = new ListSelectedRow(row.getPkValue());
			r.setBillNo(text(row, Meta.type(entityId) instanceof BillEntityType ? ((BillEntityType) Meta.type(entityId)).getBillNo() : "billno"));
			r.setNumber(text(row, "number"));
			r.setName(text(row, "name"));
			selected.add(r);
		}
	}

	private static String text(DynamicObject row, String key) {
		return row.containsProperty(key) ? row.getString(key) : null;
	}

	private DynamicObject row(Object pk) {
		for (DynamicObject r : rows) {
			if (Values.same(r.getPkValue(), Values.pk(pk))) {
				return r;
			}
		}
		return null;
	}

	void pickFor(String field, int row) {
		this.pickField = field;
		this.pickRow = row;
	}

	/** Picks rows: a field's picker sets the field, any other list hands the rows back to its parent and closes. */
	public void pick(Object... pks) {
		select(pks);
		if (pickField != null) {
			FormView owner = parent;
			close();
			Object value = getListShowParameter().isMultiSelect() ? selected.getPrimaryKeyValues() : selected.get(0).getPrimaryKeyValue();
			if (pickRow >= 0) {
				owner.model().setValue(pickField, value, pickRow);
			} else {
				owner.model().setValue(pickField, value);
			}
		} else {
			ListSelectedRowCollection picked = new ListSelectedRowCollection();
			picked.addAll(selected);
			returnDataToParent(picked);
			close();
		}
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection copy = new ListSelectedRowCollection();
		copy.addAll(selected);
		return copy;
	}

	@Override
	protected ListSelectedRowCollection selectedRows() {
		return getSelectedRows();
	}

	public IListModel getListModel() {
		return () -> Meta.type(entityId);
	}

	public String getBillFormId() {
		return entityId;
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder(entityId + (pickField == null ? " list" : " picker for " + pickField) + ": " + rows.size() + " row(s)\n");
		for (DynamicObject r : rows) {
			sb.append("  ").append(row(r)).append('\n');
		}
		if (!selected.isEmpty()) {
			sb.append("  selected: ").append(selected).append('\n');
		}
		return sb.toString();
	}
}
