/*
 * Builds and maintains a change bill ("XBill") form: it loads the bill data from a page cache or
 * generates it from a source bill, flags every entry and sub-entry row as business-changed, and
 * enables or disables fields per row according to each row's change-type value. getXBillEntryAndOp
 * supplies, per entry key, the names of that entry's toolbar, buttons and change-type field, and
 * nearly every handler calls it before reading the change-type column. registerListener attaches
 * this plugin to each mapped entry grid found on the view, which is what lets entryGridBindData
 * and entryRowClick run at all. Row add, row delete and toolbar handlers then change the change
 * type and reapply the matching enable state. After a successful audit, a change model whose
 * update type is "auto" triggers the "bizvalid" operation.
 */
package kd.scmc.plat.formplugin.changemodel;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;
import kd.scmc.plat.common.consts.changemodel.ChangeTypeEnum;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * XBill变更单
 */
public class XBillChangePlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener{
    
    /**
     * Shared static logger; most messages carry the "BizChangePerformance" prefix and time how
     * long the enable-state passes take.
     */
    public static Log logger = LogFactory.getLog(XBillChangePlugin.class);
    
	/**
	 * Returns a map keyed by entry name whose inner map holds the keys "entity", "entry_toolbar",
	 * "btn_add", "btn_delete", "btn_modify", "changetype" and "srcid". The map is rebuilt from the
	 * change model helper on every call, so callers that invoke it more than once get separate
	 * maps.
	 */
	protected Map<String, Map<String, String>> getXBillEntryAndOp() {
		Map<String, Map<String, String>> result = new HashMap();
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(getModel().getDataEntityType().getName());
		result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
		// When the change model yields no mapping, one default mapping is returned for entry
		// "billentry", with its toolbar, buttons and fields.
		if (result.size() != 0)
			return result;
		Map<String, String> value = new HashMap();
		value.put("entity", "billentry");
		value.put("entry_toolbar", "tbmainentry");
		value.put("btn_add", "addrow");
		value.put("btn_delete", "deleterow");
		value.put("btn_modify", "modifyrow");
		value.put("changetype", "billentrychangetype");
		value.put("srcid", "billentrysrcid");
		// The outer key repeats the inner "entity" value, so lookups by grid key such as
		// "billentry" find this mapping.
		result.put(value.get("entity"), value);
		
		return result;
	}

	/**
	 * Reads three custom parameters from the show parameter: the cache page id, the source bill
	 * entity and the source bill id. When data is found, it replaces the default new data that
	 * super created.
	 */
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);

		BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
		String pageId = (String) bsp.getCustomParam("cacheXPageId");
		String srcBillEntiy = (String) bsp.getCustomParam("srcBillEntiy");
        Long srcBillId = (Long) bsp.getCustomParam("srcBillID");
		// A blank page id or source entity leaves the default new data untouched; the values are
		// only logged.
		if (StringUtils.isBlank(pageId) || StringUtils.isBlank(srcBillEntiy)) {
		    logger.info("BizChangePerformance----pageId: " + pageId);
		    logger.info("BizChangePerformance----srcBillEntiy: " + srcBillEntiy);
			return;
		}

		logger.info("BizChangePerformance----GetParamInstanceID: " + Instance.getInstanceId());
		DynamicObject dataEntity = XBillDoHelper.getXBillDo(pageId, srcBillEntiy);
		// A cache miss falls back to generating the bill from the source entity and id. Without an
		// id, the default data is kept.
		if (dataEntity == null) {
		    if (srcBillId == null) {
		        return;
		    }
		    dataEntity = ChangeModelHelper.generateXBilll(srcBillEntiy, srcBillId);
		}
		e.setDataEntity(dataEntity);

		// Clearing the page id and the cache entry means a later createNewData on this view sees a
		// blank id and returns early, instead of reloading the same cached object.
		bsp.setCustomParam("cacheXPageId", null);
		XBillDoHelper.removeCacheXBillDo(pageId, srcBillEntiy);
	}

	//二开：分录表绑定数据
	public void entryGridBindData(EntryGridBindDataEvent e) {
    	// Only the rows in this bind event are styled, so with a paged grid each page gets its
    	// state as it is bound. Empty events, an empty mapping or a grid key that is not mapped
    	// end the method without changes.
    	List<RowDataEntity> rows = e.getRows();
    	if (rows == null || rows.size() == 0) {
    		return;
    	}

		Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
		if (xBillEntrys==null||xBillEntrys.isEmpty()){
			return;
		}
    	EntryGrid entryGrid = (EntryGrid)e.getSource();
    	String entryEntity = entryGrid.getKey();
		if (!xBillEntrys.containsKey(entryEntity)) {
			return;
		}
    	Map<String, String> xBillEntry = xBillEntrys.get(entryEntity);

		//基本界面的数据模型
		IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
		//获取基本单据分录不可编辑字段
		String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt, entryEntity);
		//获取基本单据分录可编辑字段
		String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt, entryEntity);
    	// Example: a row whose change type equals UPDATE keeps the locked fields disabled and
    	// opens the change-allowed ones, while a CANCEL row has both sets disabled. Any other
    	// value, such as ADDNEW, is left as the grid already has it.
    	for (RowDataEntity row : rows) {
			int index = row.getRowIndex();
			//判断当前行的变更类型
			String changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), index);//获取changtype字段的值
			if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
				//分录行不可编辑属性
				 getView().setEnable(Boolean.FALSE, index, unEnableEntryPropertys);
				 getView().setEnable(Boolean.TRUE, index, enableEntryProperrtys); //设置当前行的非xbill不可编辑字段可以进行编辑
			} else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
				//分录行不可编辑属性
				getView().setEnable(Boolean.FALSE, index, unEnableEntryPropertys);
				getView().setEnable(Boolean.FALSE, index, enableEntryProperrtys);
			}
		}
	}

	/**
	 * The entity type is switched before binding, so the bill number shown is taken from
	 * "changebillno". Entity types that are not BillEntityType are left unchanged.
	 */
	public void beforeBindData(EventObject e) {
		// 变更单使用变更单号作为单据编号字段
		MainEntityType entityType = getModel().getDataEntityType();
		if (entityType instanceof BillEntityType) {
			((BillEntityType) entityType).setBillNo("changebillno");
		}
	}

	/**
	 * Walks only top-level entry properties and, inside each entry row, its sub-entry properties.
	 * It marks each row dirty and business-changed, so rows copied from the source count as
	 * changed even though no user edit happened. It then sets header-level enable states.
	 */
	public void afterCreateNewData(EventObject e) {
		IDataModel bill = this.getModel();
        long afterCreateNewDataTime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterCreateNewData)BeginTime:" + new Date(afterCreateNewDataTime));
		// 把所有分录及子分录都标记为已变更
		for (IDataEntityProperty entityProperty : bill.getDataEntityType().getProperties()) {
			// Sub-entry properties are skipped at header level because they are reached through
			// each parent row in the inner loop.
			if (!(entityProperty instanceof SubEntryProp)) {
				if (entityProperty instanceof EntryProp) {
					DynamicObjectCollection entrys = (DynamicObjectCollection) bill
							.getValue(entityProperty.getName());
					for (DynamicObject entry : entrys) {
						//设置分录的状态值
						entry.getDataEntityState().setDirty(true);
						entry.getDataEntityState().setBizChanged(true);
						// The flags are copied after setDirty(true), so the business-change flags
						// mirror the dirty flags that call just produced.
						entry.getDataEntityState().setBizChangeFlags(
								entry.getDataEntityState().getDirtyFlags());

						for (IDataEntityProperty subEntityProperty : entry
								.getDataEntityType().getProperties()) {
							if (subEntityProperty instanceof SubEntryProp) {
								DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(subEntityProperty.getName());
								for (DynamicObject subEntry : subEntrys) {
									subEntry.getDataEntityState().setDirty(true);
									subEntry.getDataEntityState().setBizChanged(true);
									subEntry.getDataEntityState().setBizChangeFlags(subEntry.getDataEntityState().getDirtyFlags());
								}
							}
						}
					}
				}
			}
		}
		
		long seteditbegintime = System.currentTimeMillis();
		logger.info("BizChangePerformance----Function(afterCreateNewData)BillEditedSetBegin："+new Date(seteditbegintime));

		 //基本界面的数据模型
		 IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		 // Disable runs before enable, so a field listed in both arrays ends enabled. Null arrays
		 // are skipped through CommonUtils.isNull.
		 String[] unEnablePropertys = ChangeModelHelper.getUnEnableProperty(dt);
		 String[] enablePropertys = ChangeModelHelper.getEnableProperty(dt);
		 if(!CommonUtils.isNull(unEnablePropertys)) {
			 getView().setEnable(Boolean.FALSE, unEnablePropertys);
		 }

		 if(!CommonUtils.isNull(enablePropertys)) {
			 getView().setEnable(Boolean.TRUE, enablePropertys);
		 }
		 
		 long seteditendtime = System.currentTimeMillis();
		 logger.info("BizChangePerformance----Function(afterCreateNewData)BillEditedSetEnd" + new Date(seteditendtime));
		 logger.info("BizChangePerformance----Function(afterCreateNewData)BillEditedSetUseTime ：" + (seteditendtime - seteditbegintime)+" ms");
	}
	
	
	
	/**
	 * Repeats the header enable pass from afterCreateNewData, then walks each mapped entry and
	 * applies the same UPDATE/CANCEL row rule used in entryGridBindData, covering only the rows
	 * the grid currently holds.
	 */
	public void afterBindData(EventObject e) { //该方法主要处理页面值渲染完后的业务逻辑，如对某些字段进行锁定/解锁等

		long begintime = System.currentTimeMillis();
		
		logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetBegin："+new Date(begintime));

		 //基本界面的数据模型
		 IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		 String[] unEnablePropertys = ChangeModelHelper.getUnEnableProperty(dt);
		 String[] enablePropertys = ChangeModelHelper.getEnableProperty(dt);
		 if(!CommonUtils.isNull(unEnablePropertys)) {
			 getView().setEnable(Boolean.FALSE, unEnablePropertys);
		 }

		 if(!CommonUtils.isNull(enablePropertys)) {
			 getView().setEnable(Boolean.TRUE, enablePropertys);
		 }
		 
			Map<String, Map<String, String>> result = getXBillEntryAndOp();
			for (Entry<String, Map<String, String>> entry : result.entrySet()) {
			    String entryEntity = entry.getKey();//分录name
			    Map<String, String> xBillEntry = result.get(entryEntity);
			    //XBill分录不可编辑字段
			    String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt, entryEntity);
			    //XBill分录可编辑字段
			    String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt, entryEntity);
			    // An entry with no grid control or no entry data is logged and skipped; the loop
			    // continues with the other entries.
			    EntryGrid entrygrid = (EntryGrid)getControl(entryEntity);
			    if(entrygrid==null||entrygrid.getEntryData()==null) {
			      	logger.info("I can't find the entry that name's  " + entryEntity);
			       	continue;
			    }
			    EntryData entrydata = entrygrid.getEntryData();
			    // In paged mode, only rows of the current page are styled; a page count of zero
			    // styles nothing.
			    boolean splitPage = entrygrid.isSplitPage();
			    int pageCount = entrydata.getPageCount();
			    if(splitPage) {//打开了分页模式
			    	if(pageCount>0) {
			    		int startIdx = entrydata.getStartIndex();//当前页的起始索引值，即是当前页从第几条记录
			    		int endIdx= entrydata.getEndIndex();  //当前页的结束索引值，即到第几条记录结束，绑定的行数范围
			    		// The end index is exclusive: with a start of 50 and an end of 100, rows
			    		// 50 to 99 are styled.
			    		for(int i=startIdx;i<endIdx;i++) {
		    				String changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), i);
		    				if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
		    					getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
		    					getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys); //设置当前行的非xbill不可编辑字段可以进行编辑
		    				} else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
		    					getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
		    					getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
		    				} 
		    			}
			    	}
			    	
			    }else {//未打开分页模式，空行同样是绑定
			    	// Without paging, indexes 0 up to the number of bound data entities minus one
			    	// are styled.
			    	if(entrydata.getDataEntitys()!=null) {//非分页模式，绑定好的行即为所有要设置编辑状态的行
				    	DynamicObject[] dynamicObjects = entrydata.getDataEntitys();
				    	if(dynamicObjects.length>0) {
				    		for(int i=0;i<dynamicObjects.length;i++) {
			    				String changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), i);
			    				if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
			    					getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
			    					getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys); //设置当前行的非xbill不可编辑字段可以进行编辑
			    				} else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
			    					getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
			    					getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
			    				} 
			    			}
				    	}
			    	}
			    }	    
			    logger.info("变更调优----afterbindata...........entry： "+entryEntity+"pagerowcount:"+pageCount);
			}

		long endtime = System.currentTimeMillis();
		logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetEnd ："+new Date(endtime));
		logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetUseTime ："+(endtime - begintime)+" ms");
	}


	/**
	 * 分录行点击监听
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		//基本界面的数据模型
		IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		int row = evt.getRow();//当前操作行的行索引
		if(evt.getSource()instanceof EntryGrid) {
			// A row index of -1 is ignored. Grids whose key is not a mapped entry return without
			// changes.
			if (row != -1) {
				//操作的动态对象的变更标记changetype
                String key = ((EntryGrid) evt.getSource()).getKey();
				Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
				if (!xBillEntrys.containsKey(key)) {
					return;
				}
				Map<String, String> xBillEntry = xBillEntrys.get(key);
				//XBill分录不可编辑字段
				String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt, key);
				//XBill分录可编辑字段
				String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt, key);

				String changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), row);
				if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
					//分录行不可编辑属性
					getView().setEnable(Boolean.FALSE, row, unEnableEntryPropertys);
					getView().setEnable(Boolean.TRUE, row, enableEntryProperrtys);
				} else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
					//分录行不可编辑属性
					getView().setEnable(Boolean.FALSE, row, unEnableEntryPropertys);
					getView().setEnable(Boolean.FALSE, row, enableEntryProperrtys);
				}
			}
		}
	}

	/**
	 * New rows in a mapped entry get the ADDNEW change type. Every row of that entry is then
	 * rescanned, and the UPDATE enable rule is reapplied to UPDATE rows only; rows with other
	 * change types get no enable change here.
	 */
	public void afterAddRow(AfterAddRowEventArgs evt) {
		IDataModel xBill = this.getModel();

		String entryEntity = evt.getEntryProp().getName();
		Map<String, String> xBillEntry = getXBillEntryAndOp().get(entryEntity);//获取分录属性
		if (xBillEntry==null){
			return;
		}
		//获取新增行的实体对象
		RowDataEntity[] rowDataEntitys = evt.getRowDataEntities();
		for (RowDataEntity rowDataEntity : rowDataEntitys) {
			// Each added row is marked ADDNEW by its own row index, so a multi-row add marks every
			// new row.
			xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.ADDNEW.getValue(), rowDataEntity.getRowIndex());
		}

		 Map<String, Map<String, String>> result = this.getXBillEntryAndOp();
		    String changeType = result.get(entryEntity).get("changetype");
		    IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		    String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt,entryEntity);
		    String[] enableProperty = ChangeModelHelper.getEnableProperty(dt,entryEntity);
			// The loop covers the whole entry, not just the added rows, because it reads the row
			// count of the entry.
			int rowCount = this.getModel().getEntryRowCount(entryEntity);
			for (int i = 0; i < rowCount; i++) {
				if (ChangeTypeEnum.UPDATE.getValue().equals(this.getModel().getValue(changeType, i))) {
				
					if(!CommonUtils.isNull(unEnableProperty)) {
						getView().setEnable(Boolean.FALSE, i, unEnableProperty);
					}
					if(!CommonUtils.isNull(enableProperty)) {
						getView().setEnable(Boolean.TRUE, i, enableProperty);
					}
				}
			}
	}

	/**
	 * Turns the deletion of change-tracked rows into a cancellation: rows whose change type is
	 * UPDATE or CANCEL are set to CANCEL, fully locked and kept.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
		IDataModel xBill = this.getModel();

		String entryEntity = evt.getEntryProp().getName();//分录属性，由于单据有多个分录字段，确定当前操作所在的分录
		//基本界面的数据模型
		IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
		Map<String, String> xBillEntry = getXBillEntryAndOp().get(entryEntity);
		if (xBillEntry==null){
			return;
		}
		//因为如果是已删除的需要回写，所以整行禁用编辑
		String[] allEntryProperties = ChangeModelHelper.getProperty4Entry(dt, entryEntity);

		int[] deleteRows = evt.getRowIndexs();
		// A single matching row cancels the whole event. Example: deleting row 2 (UPDATE) together
		// with row 5 (ADDNEW) turns row 2 into a locked CANCEL row, and row 5 is also not deleted.
		// A batch with no UPDATE or CANCEL rows deletes normally.
		for (int curRow : deleteRows) {
			// 只有变更类型为修改或取消的才回写为已删除
			if (ChangeTypeEnum.UPDATE.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow))
					|| ChangeTypeEnum.CANCEL.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow))) {

				// 分录行设置为已删除，并且本分录整行不能修改
				xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.CANCEL.getValue(), curRow);
				//禁用该行所有字段编辑
				getView().setEnable(Boolean.FALSE, curRow, allEntryProperties);
				// 阻止删除操作
				evt.setCancel(true);
			} 
		}
	}
	
	//二开：注册分录字段数据绑定监听器、分录行点击监听器
	@Override
	public void registerListener(EventObject e) {
		// Must run before grid events, since entryGridBindData, entryRowClick and the toolbar
		// handlers only fire for the grids and toolbars registered here.
		Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
		for (Entry<String, Map<String, String>> entry : xBillEntrys.entrySet()) {
			String entryEntity = entry.getKey();
			Control entryGrid = this.getView().getControl(entryEntity);
			// A mapped entry with no matching EntryGrid gets no listeners, so its rows never
			// receive the bind or click enable rules.
			if (entryGrid != null && entryGrid instanceof EntryGrid) {
				((EntryGrid)entryGrid).addDataBindListener(this);//分录表绑定数据监听器
				((EntryGrid) entryGrid).addRowClickListener(this);//分录表行点击监听器
				this.addItemClickListeners(new String[] { entry.getValue().get("entry_toolbar") });//分录行扩展按钮工具栏监听器
			}
		}
	}
	
	//二开：分录行扩展按钮工具栏监听器
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Applies to the modify and delete buttons of every mapped entry. Each matching entry grid
		// is checked for a selection.
		super.beforeItemClick(evt);
		String evtItemKey = evt.getItemKey();

		Map<String, Map<String, String>> result = getXBillEntryAndOp();
		for (Entry<String, Map<String, String>> entry : result.entrySet()) {
			if (evtItemKey.equals(entry.getValue().get("btn_modify"))
					|| evt.getItemKey().equals(entry.getValue().get("btn_delete"))) {
				String entryEntity = entry.getKey();
				Control entryGrid = this.getView().getControl(entryEntity);
				if (entryGrid != null && entryGrid instanceof EntryGrid) {
					int[] selectRows = ((EntryGrid) entryGrid).getSelectRows();
					// With no selected rows, a "please select entry rows first" message is shown
					// and the click is cancelled, so itemClick and the delete never run.
					if (selectRows.length <= 0) {
						this.getView().showMessage(ResManager.loadKDString("请先选择分录行。", "XBillChangePlugin_0", "scmc-plat-formplugin", new Object[0]));
						evt.setCancel(true);
					}
				}
			}
		}
	}
	//扩展按钮工具栏监听
	public void itemClick(ItemClickEvent evt) {
		// Handles only the modify button. Selected rows whose change type is neither ADDNEW nor
		// UPDATE become UPDATE and get the UPDATE enable rule.
		Map<String, Map<String, String>> result = getXBillEntryAndOp();
		IDataModel xBill = this.getModel();

		for (Entry<String, Map<String, String>> entry : result.entrySet()) {
			
			if (evt.getItemKey().equals(entry.getValue().get("btn_modify"))) {
					String entryEntity = entry.getKey();
					Control entryGrid = this.getView().getControl(entryEntity);
					if (entryGrid != null && entryGrid instanceof EntryGrid) {
						int[] selectRows = ((EntryGrid) entryGrid).getSelectRows();//获取所有被选中的行索引
						if (selectRows.length <= 0) {
							continue;
						}
						boolean nocanmodidataflag=true;
						
						//获取基本单据数据模型
						IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();

						//获取基本单据分录不可编辑字段
						String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, entryEntity);
						//获取基本单据分录可编辑字段
						String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, entryEntity);

						// Example: selecting rows 1 (CANCEL) and 3 (ADDNEW) converts only row 1;
						// row 3 keeps ADDNEW and its field states.
						for (int selectRow : selectRows) {
							if (!ChangeTypeEnum.ADDNEW.getValue().equals( this.getModel().getValue(result.get(entryEntity).get("changetype"), selectRow))
								&& !ChangeTypeEnum.UPDATE.getValue().equals( this.getModel().getValue(result.get(entryEntity).get("changetype"), selectRow))) {
																						
								xBill.setValue(result.get(entryEntity).get("changetype"), ChangeTypeEnum.UPDATE.getValue(), selectRow);
								//分录行不可编辑属性
								getView().setEnable(Boolean.FALSE, selectRow,unEnableProperty);
								getView().setEnable(Boolean.TRUE, selectRow,enableProperty);
								nocanmodidataflag = false;
							}
						}
						// When no selected row was converted, the message is shown and the method
						// returns, so any remaining mapped entries are not processed.
						if(nocanmodidataflag) {
							this.getView().showMessage(ResManager.loadKDString("请选择变更方式为“取消”状态的分录行进行修改操作。", "XBillChangePlugin_1", "scmc-plat-formplugin", new Object[0]));
							return;
						}
					}
				}
			
		}
	}
	//操作执行前：打开业务变更日志
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// For the "bizchangelog" operation on a bill that has an id, it opens the stored change
		// log. The operation itself is not cancelled.
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		Long xBillID = (Long)this.getModel().getValue("id");
        if (xBillID!=null && "bizchangelog".equals(operate.getOperateKey())) {//业务变更日志
        	QFilter qf = new QFilter("xbillid","=",xBillID);
        	// The log record is matched by "xbillid"; when there is no record or its "xmdjson_tag"
        	// text is null, nothing is opened.
        	DynamicObject xBillLog =  BusinessDataServiceHelper.loadSingleFromCache("plat_xbilllog",new QFilter[] {qf});
        	if(xBillLog!=null) {
        		String  xMDJson = xBillLog.getString("xmdjson_tag");
        		// The JSON text is passed as the "mdlog" parameter to the "plat_xbilllogshow"
        		// form, opened in a new main tab.
        		if(xMDJson!=null) {
        			FormShowParameter fsp = new FormShowParameter();
            		fsp.setFormId("plat_xbilllogshow");
            		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);   
            		fsp.setCaption("");
            		fsp.setCustomParam("mdlog", xMDJson);
            		this.getView().showForm(fsp);
        		}
        	}
		}
	}

	/**
	 * Acts only on an "audit" operation (any letter case) that succeeded, and only for entities
	 * that have a change model.
	 */
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
	    super.afterDoOperation(args);

	    final FormOperate operate = (FormOperate) args.getSource();
	    if (!"audit".equalsIgnoreCase(args.getOperateKey())) {
	        return;
	    }

	    if (!args.getOperationResult().isSuccess()) {
	        return;
	    }

	    // The change model is looked up by the operation's entity id, not by the model's entity
	    // name used in getXBillEntryAndOp.
	    final DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
	    if (changeModel == null) {
	        return;
	    }

	    if (!"auto".equals(changeModel.getString("updatetype"))) {
	        return;
	    }
	    // 更新类型是自动的，则执行业务校验处理。
	    this.getView().invokeOperation("bizvalid");
	}
}
