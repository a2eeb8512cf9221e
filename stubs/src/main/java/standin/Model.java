// Stand-in machinery: the data model of a form view; setting a value fires propertyChanged on the view's plug-ins.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model implements IDataModel {
	private final FormView view;
	private final MainEntityType type;
	private DynamicObject data;
	/** field or entry key -> the entry that holds it (null: the header). */
	private final Map<String, String> owner = new HashMap<>();
	/** entry key -> its parent entry (null: the header). */
	private final Map<String, String> parentEntry = new HashMap<>();
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final Map<String, Object> contextVariables = new HashMap<>();
	private int initDepth;
	private boolean dataChanged;

	public Model(FormView view, MainEntityType type) {
		this.view = view;
		this.type = type;
		index(type, null);
		this.data = new DynamicObject(type);
	}

	private void index(EntityType t, String entry) {
		for (IDataEntityProperty p : t.getProperties()) {
			if (!owner.containsKey(p.getName()) || entry == null) {
				owner.put(p.getName(), entry);
			}
			if (p instanceof EntryProp) {
				parentEntry.put(p.getName(), entry);
				index(((EntryProp) p).getItemType(), p.getName());
			}
		}
	}

	public DynamicProperty property(String key) {
		IDataEntityProperty p = type.findProperty(key);
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}

	/** The entry holding a field, or null for a header field. */
	public String entryOf(String key) {
		return owner.get(key);
	}

	public MainEntityType getDataEntityType() {
		return type;
	}

	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * The includeEntry argument is ignored in this stub, which returns the same data object either
	 * way, whereas the platform's model uses the flag to decide whether entry rows are included.
	 */
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	/** Replaces the data (a loaded record or a plug-in's new data). */
	public void setDataEntity(DynamicObject data) {
		this.data = data;
		currentRows.clear();
	}

	public Object getValue(String key) {
		String entry = owner.get(key);
		return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
	}

	public Object getValue(String key, int row) {
		String entry = owner.get(key);
		if (entry == null) {
			return data.get(key);
		}
		DynamicObject r = getEntryRowEntity(entry, row);
		return r == null ? null : r.get(key);
	}

	public void setValue(String key, Object value) {
		String entry = owner.get(key);
		setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
	}

	public void setValue(String key, Object value, int row) {
		String entry = owner.get(key);
		DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
		if (target == null) {
			throw new IllegalArgumentException(view.getEntityId() + ": no row " + row + " in " + entry + " for " + key);
		}
		DynamicProperty p = property(key);
		if (p == null) {
			throw new IllegalArgumentException(view.getEntityId() + ": no field " + key);
		}
		Object old = target.get(key);
		if (p instanceof MulBasedataProp) {
			DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
			rows.clear();
			for (Object pk : Query.items(value instanceof String ? ((String) value).split(",") : value)) {
				DynamicObject item = pk instanceof DynamicObject && ((DynamicObject) pk).containsProperty("fbasedataid") ? (DynamicObject) pk : null;
				if (item == null) {
					item = new DynamicObject(rows.getDynamicObjectType());
					item.set("fbasedataid", resolve(p, pk));
				}
				rows.add(item);
			}
			old = null;
		} else if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			target.set(key, resolve(p, value));
		} else {
			target.set(key, value);
		}
		Object now = target.get(key);
		if (old != null && Values.same(old, now) || old == null && now == null) {
			return;
		}
		dataChanged = true;
		Session.log(view, "  " + key + (entry == null ? "" : "[" + row + "]") + " = " + Values.display(now));
		if (initDepth == 0) {
			PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] { new ChangeData(Math.max(row, 0), target, old, now) });
			for (AbstractFormPlugin plugin : view.plugins()) {
				plugin.propertyChanged(args);
			}
		}
	}

	private static DynamicObject resolve(DynamicProperty p, Object pk) {
		String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : ((BasedataProp) ((MulBasedataProp) p).getItemType().getProperty("fbasedataid")).getBaseEntityId();
		if (pk instanceof DynamicObject) {
			return (DynamicObject) pk;
		}
		return Values.isEmptyId(pk) ? null : Store.get().find(ref, pk);
	}

	public void createNewData() {
		DynamicObject d = new DynamicObject(type);
		setDataEntity(d);
		beginInit();
		try {
			applyDefaults(null, d);
			newBillDefaults(d);
		} finally {
			endInit();
		}
		BizDataEventArgs args = new BizDataEventArgs();
		for (AbstractFormPlugin plugin : view.plugins()) {
			plugin.createNewData(args);
		}
		if (args.getDataEntity() instanceof DynamicObject) {
			setDataEntity((DynamicObject) args.getDataEntity());
		}
		for (AbstractFormPlugin plugin : view.plugins()) {
			plugin.afterCreateNewData(new EventObject(this));
		}
		dataChanged = false;
	}

	/** A new bill's main org (the user's org, or the new org while it is switched) and the bill type it was opened with. */
	private void newBillDefaults(DynamicObject d) {
		if (!(type instanceof BillEntityType)) {
			return;
		}
		BillEntityType bill = (BillEntityType) type;
		boolean switching = "true".equals(contextVariables.get("isChangingMainOrg"));
		String org = switching ? (String) contextVariables.get("mainOrgProName") : bill.getMainOrg();
		if (property(org) instanceof BasedataProp) {
			d.set(org, resolve(property(org), switching ? contextVariables.get("newOrgValue") : RequestContext.get().getOrgId()));
		}
		FormShowParameter p = view.getFormShowParameter();
		if (p instanceof BillShowParameter && ((BillShowParameter) p).getBillTypeId() != null && property(bill.getBillType()) instanceof BasedataProp) {
			d.set(bill.getBillType(), resolve(property(bill.getBillType()), ((BillShowParameter) p).getBillTypeId()));
		}
	}

	/** Sets the "default" values that the metadata gives the fields of the header or an entry. */
	private void applyDefaults(String entry, DynamicObject target) {
		JSONObject form = Meta.form(view.getEntityId());
		if (form == null) {
			return;
		}
		JSONObject fields = entry == null ? form.getJSONObject("fields") : entryMeta(form, entry).getJSONObject("fields");
		if (fields == null) {
			return;
		}
		for (String key : fields.keySet()) {
			Object def = fields.get(key);
			if (def instanceof JSONObject && ((JSONObject) def).containsKey("default")) {
				DynamicProperty p = property(key);
				Object v = ((JSONObject) def).get("default");
				target.set(key, p instanceof BasedataProp ? resolve(p, v) : v);
			}
		}
	}

	private static JSONObject entryMeta(JSONObject form, String entry) {
		JSONObject entries = form.getJSONObject("entries");
		if (entries == null) {
			return new JSONObject();
		}
		if (entries.containsKey(entry)) {
			return entries.getJSONObject(entry);
		}
		for (String key : entries.keySet()) {
			JSONObject found = entryMeta(entries.getJSONObject(key), entry);
			if (!found.isEmpty()) {
				return found;
			}
		}
		return new JSONObject();
	}

	public void beginInit() {
		initDepth++;
	}

	public void endInit() {
		initDepth = Math.max(0, initDepth - 1);
	}

	public boolean isInit() {
		return initDepth > 0;
	}

	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	public boolean getDataChanged() {
		return dataChanged;
	}

	public DynamicObjectCollection getEntryEntity(String entryKey) {
		String parent = parentEntry.get(entryKey);
		if (parent == null) {
			return data.getDynamicObjectCollection(entryKey);
		}
		DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
		return parentRow == null ? new DynamicObjectCollection(((EntryProp) property(entryKey)).getItemType(), null) : parentRow.getDynamicObjectCollection(entryKey);
	}

	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey);
		int count = getEntryRowCount(entryKey);
		if (row == null || row >= count) {
			return count > 0 ? 0 : -1;
		}
		return row;
	}

	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	public int createNewEntryRow(String entryKey) {
		return batchCreateNewEntryRow(entryKey, 1)[0];
	}

	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] indexes = new int[count];
		RowDataEntity[] added = new RowDataEntity[count];
		for (int i = 0; i < count; i++) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			applyDefaults(entryKey, row);
			rows.add(row);
			row.set("seq", rows.size());
			indexes[i] = rows.size() - 1;
			added[i] = new RowDataEntity(indexes[i], row);
		}
		if (count > 0) {
			currentRows.put(entryKey, indexes[count - 1]);
			AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) property(entryKey), added);
			for (AbstractFormPlugin plugin : view.plugins()) {
				plugin.afterAddRow(args);
			}
		}
		return indexes;
	}

	/** Deletes all rows of an entry; its grid keeps no selection and its rows no locks. */
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey);
		view.clearRowStates(entryKey);
	}

	public void deleteEntryRows(String entryKey, int[] rows) {
		BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs((EntryProp) property(entryKey), rows);
		for (AbstractFormPlugin plugin : view.plugins()) {
			plugin.beforeDeleteRow(args);
		}
		if (args.isCancel()) {
			return;
		}
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		DynamicObjectCollection all = getEntryEntity(entryKey);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < all.size()) {
				all.remove(sorted[i]);
			}
		}
		for (int i = 0; i < all.size(); i++) {
			all.get(i).set("seq", i + 1);
		}
		Session.log(view, "  deleted " + entryKey + " rows " + Arrays.toString(rows));
	}

	public Object getContextVariable(String key) {
		return contextVariables.get(key);
	}

	public void putContextVariable(String key, Object value) {
		contextVariables.put(key, value);
	}

	public void removeContextVariable(String key) {
		contextVariables.remove(key);
	}

	public <T> T getService(Class<T> type) {
		return null;
	}

	/** The entry keys of the form, header entries first. */
	public List<String> entries() {
		return new ArrayList<>(parentEntry.keySet());
	}
}
