/*
 * Runs the list-side "bizchange" (change) and "bizchangelog" (change log) operations for a
 * source-bill list. For "bizchange", beforeDoOperation allows exactly one selected row, then
 * cancels the first attempt and shows a Yes/No prompt. On Yes, confirmCallBack re-invokes the
 * operation with the afterconfirm option set, which beforeDoOperation lets through. Once the
 * operation succeeds, afterDoOperation builds a bill for each successful key through
 * ChangeModelHelper.generateXBilll. It caches that bill under a random key and opens it in a new
 * tab, using the form chosen by loadXBillLayoutFormId. For "bizchangelog" it opens the
 * plat_xbilllog list for the successful keys.
 */
package kd.scmc.plat.formplugin.changemodel;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;

public class SrcBillChangeListPlugin extends AbstractListPlugin {
    /**
     * Option variable name that marks a re-invoked operation; only its presence is tested, and the
     * stored value is never read.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // With no selection the method returns without cancelling, so the operation carries on
        // without the single-row check or the prompt.
        if (args.getListSelectedData() == null || args.getListSelectedData().size() == 0) {
            return;
        }
        FormOperate operate = (FormOperate)args.getSource();
        if (operate.getOperateKey().equals("bizchange")) {
            // Two or more selected keys show a tip and cancel the operation.
            if (args.getListSelectedData().getPrimaryKeyValues().length > 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持单张单据变更，请选择1张单据。", "SrcBillChangePlugin_1", "scmc-plat-formplugin"));
                args.setCancel(true);
                return;
            }
            RefObject<String> afterConfirm = new RefObject();
            // On the first pass the option lacks the marker, so the prompt is shown and the
            // operation cancelled. The pass started from confirmCallBack carries the marker and
            // falls through uncancelled.
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                // The callback id "bizchange" is the id that confirmCallBack matches.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange", this);
                String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行变更？", "SrcBillChangePlugin_0", "scmc-plat-formplugin");
                getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer re-invokes the operation; No leaves the first attempt cancelled and
        // does nothing further.
        if ((evt.getCallBackId().equals("bizchange")) && (evt.getResult() == MessageBoxResult.Yes)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            getView().invokeOperation("bizchange", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed result opens nothing for either operation key.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if (args.getOperateKey().equals("bizchange")) {
            ListShowParameter lsp = (ListShowParameter)getView().getFormShowParameter();
            // The success keys are cast to JSONArray and each element to Long, so keys are
            // expected as Long values.
            JSONArray billIds = (JSONArray)args.getOperationResult().getSuccessPkIds();
            IListView listview = (IListView)getView();
            // The list model's entity name is the source bill entity key. It goes to the
            // generator, the cache and the opened form.
            String srcBillEntity = listview.getListModel().getDataEntityType().getName();
            for (int i = 0; i < billIds.size(); i++) {
                Long billId = (Long)billIds.get(i);
                DynamicObject xBill = ChangeModelHelper.generateXBilll(srcBillEntity, billId);
                // A null result shows a tip naming the entity and returns, so keys after this one
                // are not processed.
                if (xBill == null) {
                    getView().showTipNotification(ResManager.loadKDString("变更单未生成，请检查源单据为：%s的变更模型是否定义正确。", "SrcBillChangePlugin_2", "scmc-plat-formplugin", new Object[] { srcBillEntity }));
                    return;
                }
                String xBillFormID = loadXBillLayoutFormId(xBill);

                // The same random key goes to the opened form as the "cacheXPageId" param, tying
                // that form to the entry cached on the next line.
                String cacheXPageId = UUID.randomUUID().toString();
                XBillDoHelper.putXBillDo(cacheXPageId, xBill, srcBillEntity);

                BillShowParameter fsp = new BillShowParameter();
                // A blank layout number from loadXBillLayoutFormId falls back to the generated
                // bill's own entity name as the form id.
                fsp.setFormId(StringUtils.isNotBlank(xBillFormID) ? xBillFormID : xBill.getDataEntityType().getName());
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setStatus(OperationStatus.ADDNEW);
                fsp.setBillStatus(BillOperationStatus.ADDNEW);
                fsp.setHasRight(true);
                fsp.setCustomParam("cacheXPageId", cacheXPageId);
                fsp.setCustomParam("srcBillEntiy", srcBillEntity);
                fsp.setCustomParam("srcBillID", billId);
                getView().showForm(fsp);
            }
        }
        else if (args.getOperateKey().equals("bizchangelog")) {
            // Joins the keys with commas; for example, keys 101 and 102 give "101,102,", and the
            // trailing comma is cut at the substring below.
            StringBuilder billids = new StringBuilder();
            List<Object> successbillids = args.getOperationResult().getSuccessPkIds();
            for (Object bid : successbillids) {
                billids.append(bid).append(',');
            }
            // An empty success list leaves the builder empty, so no log list is opened.
            if (billids.length() == 0) {
                return;
            }
            ListShowParameter fsp = new ListShowParameter();
            fsp.setBillFormId("plat_xbilllog");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setCustomParam("srcbillid", billids.substring(0, billids.length() - 1));
            getView().showForm(fsp);
        }
    }

    /**
     * Looks up the bill-type field name in the bill's entity metadata and reads "<field>_id" from
     * the bill; for a field "billtype" that is "billtype_id". It loads that bos_billtype row and
     * converts its layoutsolution id to a metadata number. Returns null when any step yields
     * nothing.
     */
    private String loadXBillLayoutFormId(DynamicObject xBill) {
        String layoutNum = null;
        if (xBill != null) {
            String xBillNum = xBill.getDataEntityType().getName();
            BillEntityType xBillMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(xBillNum);
            if (StringUtils.isNotBlank(xBillMainType.getBillType())) {
                Long billTypeId = xBill.getLong(new StringBuilder().append(xBillMainType.getBillType()).append("_id").toString());
                // A bill type id of 0 is treated like null, and no query is made.
                if ((billTypeId != null) && (Long.compare(0L, billTypeId.longValue()) != 0)) {
                    DynamicObject billtype = QueryServiceHelper.queryOne("bos_billtype", "id, number, billformid, layoutsolution", new QFilter[] { new QFilter("id", "=", billTypeId) });
                    if (billtype != null) {
                        String layoutId = billtype.getString("layoutsolution");
                        // A layoutsolution holding the text "null" in any letter case is ignored
                        // like a blank one.
                        if ((StringUtils.isNotBlank(layoutId)) && (!StringUtils.equalsIgnoreCase("null", layoutId))) {
                            layoutNum = MetadataDao.getNumberById(layoutId);
                        }
                    }
                }
            }
        }
        return layoutNum;
    }
}
