/*
 * Runs the same change flow as the list version, but from an opened single bill, using the model's
 * own id instead of list selections. "bizchange" is cancelled on the first attempt and confirmed
 * through a Yes/No prompt; confirmCallBack then re-invokes it with the afterconfirm marker. After
 * success, afterDoOperation builds one bill through ChangeModelHelper.generateXBilll, logging how
 * long that takes, caches it under a random key, and opens it in add-new status. "bizchangelog" is
 * handled entirely in beforeDoOperation by opening the plat_xbilllog list for the current id.
 */
package kd.scmc.plat.formplugin.changemodel;

import java.util.Date;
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
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.business.helper.changemodel.ChangeModelHelper;
import kd.scmc.plat.business.helper.changemodel.XBillDoHelper;

public class SrcBillChangePlugin extends AbstractFormPlugin {
    /**
     * Shared logger for the timing and cache-key lines written in afterDoOperation.
     */
    public static Log logger = LogFactory.getLog(SrcBillChangePlugin.class);

    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (operate.getOperateKey().equals("bizchange")) {
            RefObject<String> afterConfirm = new RefObject();
            // The first pass lacks the marker, so the prompt is shown and the operation cancelled;
            // the re-invoked pass from confirmCallBack carries the marker and proceeds.
            if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bizchange", this);
                String confirmTip = ResManager.loadKDString("是否确认要对当前单据进行变更？", "SrcBillChangePlugin_0", "scmc-plat-formplugin");
                getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        }
        else if (operate.getOperateKey().equals("bizchangelog")) {
            // The log list opens here without cancelling, so the "bizchangelog" operation itself
            // still goes on to run.
            ListShowParameter fsp = new ListShowParameter();
            fsp.setBillFormId("plat_xbilllog");

            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The current id is turned into text; an unset id would become the text "null".
            fsp.setCustomParam("srcbillid", new StringBuilder().append(getModel().getValue("id")).append("").toString());
            getView().showForm(fsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only Yes re-invokes "bizchange" with the marker; any other answer leaves the first
        // attempt cancelled.
        if ((evt.getCallBackId().equals("bizchange")) && (evt.getResult() == MessageBoxResult.Yes)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            getView().invokeOperation("bizchange", operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Without a successful result nothing is generated or opened.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if (operate.getOperateKey().equals("bizchange")) {
            // Begin and finish times are logged around generation, and then their difference;
            // begin 1000 and finish 1250 give "250 ms".
            long begintime = System.currentTimeMillis();
            logger.info(new StringBuilder().append("BizChangePerformance----xbillgenerate begin：").append(new Date(begintime)).toString());
            String srcBillEntity = getModel().getDataEntityType().getName();
            // The model id is cast to Long and used both for generation and for the "srcBillID"
            // param.
            Long srcBillId = (Long)getModel().getValue("id");
            DynamicObject xBill = ChangeModelHelper.generateXBilll(srcBillEntity, srcBillId);
            long generatefinishtime = System.currentTimeMillis();
            logger.info(new StringBuilder().append("BizChangePerformance----xbillgenerate finish：").append(new Date(generatefinishtime)).toString());
            logger.info(new StringBuilder().append("BizChangePerformance----xbillgenerate use time :").append(generatefinishtime - begintime).append(" ms").toString());
            // The key is created and logged before the null check, so a key can appear in the log
            // even when nothing is cached.
            String cacheXPageId = UUID.randomUUID().toString();
            logger.info(new StringBuilder().append("BizChangePerformance----PutParam_key: ").append(cacheXPageId).toString());
            if (xBill == null) {
                getView().showTipNotification(ResManager.loadKDString("变更单未生成，请检查源单据为：%s的变更模型是否定义正确。", "SrcBillChangePlugin_2", "scmc-plat-formplugin", new Object[] { srcBillEntity }));
                return;
            }
            // Can return null, in which case the bill's entity name is used as the form id below.
            String xBillFormID = loadXBillLayoutFormId(xBill);

            XBillDoHelper.putXBillDo(cacheXPageId, xBill, srcBillEntity);
            // Logs the instance that made the cache put, next to the key logged earlier.
            logger.info(new StringBuilder().append("BizChangePerformance----PutParamInstanceID: ").append(Instance.getInstanceId()).toString());
            BillShowParameter fsp = new BillShowParameter();
            fsp.setFormId(StringUtils.isNotBlank(xBillFormID) ? xBillFormID : xBill.getDataEntityType().getName());
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setStatus(OperationStatus.ADDNEW);
            fsp.setBillStatus(BillOperationStatus.ADDNEW);
            fsp.setHasRight(true);
            // These three params give the opened form the cache key, the source entity name and
            // the source id.
            fsp.setCustomParam("cacheXPageId", cacheXPageId);
            fsp.setCustomParam("srcBillEntiy", srcBillEntity);
            fsp.setCustomParam("srcBillID", srcBillId);
            getView().showForm(fsp);
        }
    }

    /**
     * Resolves a layout form number from the bill's bill-type row, using the same steps as the
     * list version. A 0 or null type id, a missing row, or a blank or "null" layoutsolution leaves
     * the result null.
     */
    private String loadXBillLayoutFormId(DynamicObject xBill) {
        String layoutNum = null;
        if (xBill != null) {
            String xBillNum = xBill.getDataEntityType().getName();
            BillEntityType xBillMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(xBillNum);
            if (StringUtils.isNotBlank(xBillMainType.getBillType())) {
                Long billTypeId = xBill.getLong(new StringBuilder().append(xBillMainType.getBillType()).append("_id").toString());
                if ((billTypeId != null) && (Long.compare(0L, billTypeId.longValue()) != 0)) {
                    DynamicObject billtype = QueryServiceHelper.queryOne("bos_billtype", "id, number, billformid, layoutsolution", new QFilter[] { new QFilter("id", "=", billTypeId) });
                    if (billtype != null) {
                        String layoutId = billtype.getString("layoutsolution");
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
