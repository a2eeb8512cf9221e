/*
 * A list plugin for change bills that sends the business change log command to a log view and
 * guards auditing by the bill's change model. For the log command, several selected bills open the
 * log list filtered by their ids, while one bill opens a detail view fed with the JSON stored in
 * its log record. Before an audit, selecting several bills is blocked when the change model's
 * update type is "auto". After a successful audit under that type, the plugin runs the "bizvalid"
 * operation.
 */
package kd.scmc.plat.formplugin.changemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.common.util.CommonUtils;

public class XBillChangeListPlugin extends AbstractListPlugin {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		ListSelectedRowCollection listSelectRows = args.getListSelectedData();
		// 业务变更日志
		if (operate.getOperateKey().equals("bizchangelog")) {
			// With no rows selected the log command does nothing.
			if (isListSelectedDataNull(listSelectRows)) {
				return;
			}
			// 多张单据,导航到：业务变更日志列表
			if (listSelectRows.size() > 1) {
				StringBuilder billid = new StringBuilder();
				for (ListSelectedRow listSelectedRow : listSelectRows) {
					// Each key is followed by a comma, so keys 101 and 102 give "101,102,".
					billid.append(listSelectedRow.getPrimaryKeyValue()).append(',');
				}
				ListShowParameter fsp = new ListShowParameter();
				fsp.setBillFormId("plat_xbilllog");
				fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The trailing comma is cut off, turning "101,102," into "101,102" for the log
				// list.
				fsp.setCustomParam("xbillid", billid.substring(0, billid.length() - 1));
				this.getView().showForm(fsp);
			} else if (listSelectRows.size() == 1) {// 单张,导航到：业务变更日志差异详情
				ListSelectedRow lsr = listSelectRows.get(0);
				if (lsr == null || lsr.getPrimaryKeyValue() == null) {
					return;
				}
				// The primary key is read as a Long to match the log's xbillid field.
				Long xBillID = (Long) lsr.getPrimaryKeyValue();
				QFilter qf = new QFilter("xbillid", "=", xBillID);
				// Only one log record is loaded for the bill, and it may come from the cache.
				DynamicObject xBillLog = BusinessDataServiceHelper.loadSingleFromCache("plat_xbilllog",
						new QFilter[] { qf });
				if (!CommonUtils.isNull(xBillLog)) {
					String xMDJson = xBillLog.getString("xmdjson_tag");
					// A log without stored JSON opens no detail page.
					if (CommonUtils.isNull(xMDJson)) {
						return;
					}
					FormShowParameter fsp = new FormShowParameter();
					fsp.setFormId("plat_xbilllogshow"); // 业务变更日志明细列表
					fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					fsp.setCaption("");
					fsp.setCustomParam("mdlog", xMDJson);
					this.getView().showForm(fsp);
				}
			}
		} else if (operate.getOperateKey().equals("audit")) {
			// Counting primary keys means a single-bill audit is never blocked here.
			if (!isListSelectedDataNull(listSelectRows) && listSelectRows.getPrimaryKeyValues().length > 1) {
				// 控制多单据审核时，如果变更模型使用的是“审核即生效”的情况，默认不往下走
				DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
				if (changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"当前变更单据使用的变更模型设置为“审核即生效”，只能选择一条记录进行审核，请重新选择。", "XBillChangeListPlugin_0",
							"scmc-plat-formplugin"));
					// Cancelling stops the audit for the whole selection, not only the extra rows.
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// 审核
		if ("audit".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			// 业务校验
			DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
			if (changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
				// This runs the separate bizvalid operation on this list view.
				this.getView().invokeOperation("bizvalid");
			}
		}
	}

	// 判断列表是否有选择单据
	private boolean isListSelectedDataNull(ListSelectedRowCollection listSelectRows) {
		// A null collection and an empty one are both treated as no selection.
		if (listSelectRows == null || listSelectRows.size() < 1) {
			return true;
		}
		return false;
	}
}
