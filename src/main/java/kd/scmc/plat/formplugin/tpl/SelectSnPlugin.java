/*
 * Runs a serial-number picker dialog that lists serial-number master files matching the caller's
 * material and the user's query fields, lets the user highlight and select rows, and returns the
 * chosen serials to the parent. afterCreateNewData reads the caller's JSON parameter, stores
 * material and invacc in the page cache and does the first refreshEntry, which the material filter
 * depends on. The page cache carries state across requests: the material, the lot ids of the first
 * non-empty result (used to limit the lot list), whether any loaded serial had an aux property
 * (read by afterBindData), and the currently highlighted rows. Button clicks route to query,
 * match-and-highlight, cancel or confirm.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * 序列号F7列表查询插件
 *
 */
@Deprecated
public class SelectSnPlugin
        extends AbstractFormPlugin
        implements RowClickEventListener, SelectRowsEventListener, BeforeF7SelectListener {

	/**
	 * These keys name page-cache entries; KEY_SNSIZE is also a key of the caller's parameter map.
	 */
	private static final String KEY_MATERIAL = "material";
	private static final String KEY_SNSIZE = "snsize";
	private static final String KEY_INVACC = "invacc";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All four buttons are handled in click.
		addClickListeners(new String[]{"btn_query", "btn_fix", "btn_cancel", "btn_ok"});
		EntryGrid eg = (EntryGrid) getControl("entryentity");
		// Row clicks keep the choosesize field equal to the number of selected grid rows.
		eg.addRowClickListener(this);
		eg.addSelectRowsListener(this);
		BasedataEdit edit = (BasedataEdit) this.getControl("lot");
		if (edit != null) {
			edit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		Control ctl = (Control) evt.getSource();
		if (ctl instanceof EntryGrid) {
			EntryGrid eg = (EntryGrid) ctl;
			int[] rows = eg.getSelectRows();
			this.getModel().setValue("choosesize", rows.length);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String value = (String) this.getView().getFormShowParameter().getCustomParam("param");
		// The "param" custom parameter is a JSON map expected to hold invacc, material and snsize.
		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(value, Map.class);
		getPageCache().put(KEY_INVACC, SerializationUtils.toJsonString(paramMap.get("invacc")));
		// Stored JSON-encoded; getSnMainFileByQfilter compares the material field against this
		// stored string.
		getPageCache().put(KEY_MATERIAL, SerializationUtils.toJsonString(paramMap.get("material")));

		this.getModel().setValue("billsnsize", paramMap.get(KEY_SNSIZE));
		// Fills the grid once when the dialog opens, using the material just cached.
		refreshEntry();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// refreshEntry writes this flag; when it is absent the auxpty column keeps the form's
		// default visibility.
		String value = getPageCache().get("isVisible");
		if (StringUtils.isNotEmpty(value)) {
			boolean isVisible = (boolean) SerializationUtils.fromJsonString(value, boolean.class);
			this.getView().setVisible(isVisible, new String[]{"auxpty"});
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		switch (fieldKey) {
			case "lot":
				// Holds the lot ids found in the first non-empty result; when present and
				// non-empty the lot list shows only those ids.
				String value = getPageCache().get("lot");
				if (value != null) {
					List<Object> lotPks = (List<Object>) SerializationUtils.fromJsonString(value, List.class);
					if (lotPks.size() > 0) {
						QFilter filter = new QFilter("id", "in", lotPks.toArray());
						ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
						showParameter.getListFilterParameter().getQFilters().add(filter);
					}
				}
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control btn = (Control) evt.getSource();
		switch (btn.getKey()) {
			case "btn_query":
				refreshEntry();
				break;
			case "btn_fix":
				setFixData();
				break;
			case "btn_cancel":
				this.getView().close();
				break;
			case "btn_ok":
				returnData();
				break;
		}
	}

	/**
	 * Each selected row becomes a map whose "sn" entry is the serialized serial record; the parent
	 * gets a JSON map with "data" (that list) and "field" (the caller's field parameter), and
	 * nothing is returned when no row is selected, though the dialog still closes.
	 */
	private void returnData() {
		int[] rows = getSelectRows();
		List<Map<String, String>> arrays = new ArrayList<>(rows.length);
		for (int index : rows) {
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", index);
			Map<String, String> map = new HashMap<>();
			DynamicObject sn = row.getDynamicObject("sn");
			// Assumes every selected row has a serial set.
			map.put("sn", DynamicObjectSerializeUtil.serialize(new Object[]{sn}, sn.getDynamicObjectType()));
			arrays.add(map);
		}
		if (arrays.size() > 0) {
			Map<String, String> map = new HashMap<>();
			String value = (String) this.getView().getFormShowParameter().getCustomParam("field");
			map.put("data", SerializationUtils.toJsonString(arrays));
			map.put("field", value);

			this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
		}
		this.getView().close();
	}

	// 获取序列号分录已选择的记录行
	private int[] getSelectRows() {
		EntryGrid eg = (EntryGrid) getControl("entryentity");
		return eg.getSelectRows();
	}

	private void setFixData() {
		DynamicObject entity = this.getModel().getDataEntity(true);
		// The likesn text is a case-sensitive substring to match against serial numbers; a blank
		// value does nothing.
		String key = entity.getString("likesn");

		if (key == null || StringUtils.isBlank(key.trim())) {
			return;
		}
		boolean isSelect = entity.getBoolean("choose");
		List<Integer> rows = new ArrayList<>();
		for (DynamicObject row : entity.getDynamicObjectCollection("entryentity")) {
			if (row.getString("sn.number").indexOf(key) >= 0) {
				// Grid index is seq minus one, so seq is taken as 1-based and consecutive; e.g.
				// numbers SN001, SN002, XX003 with fragment "SN" give indexes 0 and 1.
				rows.add(row.getInt("seq") - 1);
			}
		}

		if (rows.size() > 0) {
			int[] indexs = new int[rows.size()];
			int index = 0;
			for (int row : rows) {
				indexs[index++] = row;
			}
			setEntryRowBackGround(indexs);
			// Matching rows are always highlighted, and are also added to the selection only when
			// the choose checkbox is on.
			if (isSelect) {
				setEntrySelect(indexs);
			}
		}
	}

	// 选中数据
	private void setEntrySelect(int[] indexs) {
		EntryGrid eg = (EntryGrid) getControl("entryentity");
		int[] oldIndexs = this.getSelectRows();
		// The new selection is the matched rows followed by those already selected, e.g. matched
		// [0,1] and earlier [4] give [0,1,4]; indexs[0] is passed as the focus row, which the
		// caller's non-empty check makes safe to read.
		int[] newIndexs = new int[indexs.length + oldIndexs.length];
		int i = indexs.length;
		System.arraycopy(indexs, 0, newIndexs, 0, indexs.length);
		for (int j = 0; j < oldIndexs.length; j++) {
			newIndexs[i + j] = oldIndexs[j];
		}
		eg.selectRows(newIndexs, indexs[0]);
		// choosesize is re-read from the grid after the selection is applied.
		this.getModel().setValue("choosesize", eg.getSelectRows().length);
	}

	private DynamicObject[] getSnMainFileByQfilter() {
		// The always-true "1 = 1" condition is a neutral start so each optional condition can be
		// and-ed on.
		QFilter filters = new QFilter("1", "=", "1");
		// An optional JSON list of serial ids from the caller limits the result to those ids.
		String value = (String) this.getView().getFormShowParameter().getCustomParam("snPks");
		if (value != null && !StringUtils.isBlank(value.trim())) {
			List<Object> snPks = (List<Object>) SerializationUtils.fromJsonString(value, List.class);
			filters.and(new QFilter("id", "in", snPks.toArray()));
		}

		filters.and(new QFilter("material", "=", getPageCache().get(KEY_MATERIAL)));

		value = this.getModel().getDataEntity().getString("startsn");
		if (value != null && StringUtils.isNotBlank(value.trim())) {
			// startsn and endsn give an inclusive range on number, compared as strings.
			filters.and(new QFilter("number", ">=", value));
		}

		value = this.getModel().getDataEntity().getString("endsn");
		if (value != null && StringUtils.isNotBlank(value.trim())) {
			filters.and(new QFilter("number", "<=", value));
		}

		DynamicObjectCollection lots = this.getModel().getDataEntity().getDynamicObjectCollection("lot");
		if (lots != null && lots.size() > 0) {
			List<Object> lotPks = new ArrayList<>();

			lots.forEach(p -> {
				// Lot and supplier are multi-select fields; fbasedataid_id holds each selected
				// record's id.
				lotPks.add(p.get("fbasedataid_id"));
			});

			filters.and(new QFilter("lot", "in", lotPks.toArray()));
		}

		String lotnumber = this.getModel().getDataEntity().getString("lotnumber");
		if (StringUtils.isNotEmpty(lotnumber)) {
			// Lot number matches as a contains search.
			filters.and(new QFilter("lotnumber", "like", "%" + lotnumber + "%"));
		}

		DynamicObjectCollection suppliers = this.getModel().getDataEntity().getDynamicObjectCollection("supplier");
		if (suppliers != null && suppliers.size() > 0) {
			List<Object> supplierPks = new ArrayList<>();
			suppliers.forEach(p->{
				supplierPks.add(p.get("fbasedataid_id"));
			});
			filters.and(new QFilter("srcsupplier", "in", supplierPks.toArray()));
		}
		
		// Serials recorded in bd_snmovetrack against the caller's pk are joined with or by id to
		// the conditions built above.
		Object pk = this.getView().getFormShowParameter().getCustomParam("pk");
		QFilter filter1 = new QFilter("billid", "=", pk);
		DynamicObjectCollection dcs = QueryServiceHelper.query("bd_snmovetrack", "id,snmainfile", new QFilter[] {filter1});
		Set<Object> pks = new HashSet<>();
		dcs.forEach(p->{
			pks.add(p.get("snmainfile"));
		});
		if(pks.size() > 0) {
			filters.or(new QFilter("id", "in", pks.toArray()));
		}
		
		// Results are sorted by number and load only the fields listed in getSelectors.
		return BusinessDataServiceHelper.load("bd_snmainfile", getSelectors(), new QFilter[]{filters}, "number");
	}

	private String getSelectors() {
		return "id,number,material,lot,lotnumber,auxpty";
	}

	private void setEntryRowBackGround(int[] rowIndexes) {
		// The last highlighted rows are kept base64-serialized; they are reset to white first so
		// only the newest match set stays highlighted.
		String value = getPageCache().get("color");
		EntryGrid eg = (EntryGrid) getControl("entryentity");
		if (value != null) {
			int[] oldRows = (int[]) SerializationUtils.deSerializeFromBase64(value);
			eg.setRowBackcolor("#ffffff", oldRows);
		}
		eg.setRowBackcolor("#FFFBE4", rowIndexes);
		getPageCache().put("color", SerializationUtils.serializeToBase64(rowIndexes));
	}

	/**
	 * 设置序列号分录总记录数
	 */
	private void setAllEntrySize() {
		// allsize shows the total number of grid rows after a refresh.
		int size = this.getModel().getEntryRowCount("entryentity");
		this.getModel().setValue("allsize", size);
	}

	/**
	 * 刷新序列号分录
	 */
	private void refreshEntry() {
		// The query runs first, then every existing row is removed, so a refresh always replaces
		// the grid.
		DynamicObject[] files = getSnMainFileByQfilter();
		this.getModel().deleteEntryData("entryentity");
		if (files.length == 0) {
			setAllEntrySize();
			this.getModel().setValue("choosesize", 0);
			return;
		}
		// Lot ids are cached from the first non-empty result only; later refreshes leave that set
		// unchanged.
		cacheLotPks(files);
		int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", files.length);
		int index = 0;
		boolean isVisible = false;
		for (DynamicObject sn : files) {
			this.getModel().setValue("sn", sn.get("id"), rows[index]);
			this.getModel().setValue("material", sn.get("material_id"), rows[index]);
			if (sn.get("auxpty") != null) {
				this.getModel().setValue("auxpty", sn.get("auxpty"), rows[index]);
				// The aux property column is marked visible if any loaded serial has an aux
				// property.
				isVisible = true;
			}
			index++;
		}
		getPageCache().put("isVisible", SerializationUtils.toJsonString(isVisible));
		setAllEntrySize();
		// Rows were recreated, so the selection count is reset to zero.
		this.getModel().setValue("choosesize", 0);

	}

	/**
	 * 缓存批号基础资料主键
	 *
	 * @param files 序列号主档
	 */
	private void cacheLotPks(DynamicObject[] files) {
		// The lot entry is written only while it is absent or empty, even when the list written
		// holds no ids.
		if (StringUtils.isEmpty(getPageCache().get("lot"))) {
			List<Object> arrays = new ArrayList();
			for (DynamicObject dd : files) {
				Object value = dd.get("lot_id");
				if (value != null) {
					arrays.add(value);
				}
			}
			getPageCache().put("lot", SerializationUtils.toJsonString(arrays));
		}
	}
}
