/*
 * Backs a report form for browsing price-quote logs. It fills default filter values before
 * binding, narrows the organization, quote bill and material pickers, and checks the filter before
 * a query runs. It shows the stored detail text of a log row in the logdetails Markdown panel. The
 * organization field drives the others: the bill and material pickers refuse to open without it,
 * and changing or clearing it empties the bill, material and bill number fields. The detail panel
 * starts hidden and is shown again only by showLogDetails, which afterQuery calls for the first
 * row and entryRowClick calls for the clicked row.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.QuoteNewHelper;
import kd.scmc.plat.common.enums.price.LogTypeEnum;

/**
 * 取价日志查看报表动态表单插件。
 */
public class QuoteLogViewPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Hooks this plugin into the organization, bill and material pickers and into the result list;
     * without these registrations beforeF7Select and entryRowClick would never be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgField = (BasedataEdit) this.getView().getControl("quoteorgfield");
        orgField.addBeforeF7SelectListener(this);

        BasedataEdit quoteBillField = (BasedataEdit) this.getView().getControl("quotebillfield");
        quoteBillField.addBeforeF7SelectListener(this);

        BasedataEdit materialField = (BasedataEdit) this.getView().getControl("materialfield");
        materialField.addBeforeF7SelectListener(this);

        // 注册报表单据体点击事件监听器
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        reportList.addRowClickListener(this);
    }

    /**
     * Fills defaults only into fields that are still empty, so values already present on the form
     * are kept.
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        String formId = this.getView().getFormShowParameter().getFormId();

        if (model.getValue("quoteorgfield") == null) {
            // Without permission on every organization, the current organization is chosen when it
            // is among the permitted ones, otherwise the first permitted one; an empty or null
            // permitted list leaves the field empty.
            HasPermOrgResult hasPermOrgResult = getHasPermissionOrg(formId, this.getView().getFormShowParameter().getAppId());
            if(!hasPermOrgResult.hasAllOrgPerm()){
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                if (orgList != null && orgList.size() > 0) {
                    Long orgId = RequestContext.get().getOrgId();
                    if (orgList.contains(orgId)) {
                        model.setValue("quoteorgfield", orgId);
                    } else {
                        model.setValue("quoteorgfield", orgList.get(0));
                    }
                }
            }else{
                // With permission on every organization the current one is always allowed, so it
                // is used directly.
                Long orgId = RequestContext.get().getOrgId();
                model.setValue("quoteorgfield", orgId);
            }
        }

        Date today = TimeServiceHelper.today();

        if (model.getValue("quotedatefield_startdate") == null) {
            // The start date is seven days before today, taken in the JVM's default time zone and
            // stored as a date without a time of day; the end date defaults to today itself.
            Instant instant = today.toInstant();
            ZoneId zone = ZoneId.systemDefault();
            LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);

            LocalDate date = localDateTime.toLocalDate().minusDays(7);
            model.setValue("quotedatefield_startdate", java.sql.Date.valueOf(date));
        }

        if (model.getValue("quotedatefield_enddate") == null) {
            model.setValue("quotedatefield_enddate", today);
        }

        // 默认不展示取价日志详情
        this.getView().setVisible(Boolean.FALSE, "logdetails_flex");
    }

    /**
     * Each picker is narrowed according to which field opened it; pickers for other fields open
     * unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formID = this.getView().getFormShowParameter().getFormId();
        switch (fieldKey) {
            case "quoteorgfield":
                HasPermOrgResult hasPermOrgResult = getHasPermissionOrg(formID, this.getView().getFormShowParameter().getAppId());
                // With full permission no filter is added; otherwise the list is limited to the
                // permitted organization ids, and an empty permitted list gets a condition that is
                // never true, so nothing can be chosen.
                if(!hasPermOrgResult.hasAllOrgPerm()){
                    List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                    if(orgList != null && orgList.size() > 0){
                        showParameter.getListFilterParameter().setFilter( new QFilter( "id", "in", orgList ));
                    }else{
                        showParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
                    }
                }
                break;
            case "quotebillfield":
                // Bills and materials depend on the organization, so the picker is cancelled with
                // a tip until an organization is set.
                DynamicObject quoteOrgField = (DynamicObject) this.getModel().getValue("quoteorgfield");
                if (quoteOrgField == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "scmc-plat-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // 注册取价单据的过滤条件
                QuoteNewHelper.registerQuoteBill(e);
                break;
            case "materialfield":
                DynamicObject quoteOrg = (DynamicObject) this.getModel().getValue("quoteorgfield");
                if (quoteOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "scmc-plat-formplugin"));
                    e.setCancel(true);
                    return;
                }

                // Materials are filtered to the bd_material base data the selected organization
                // may use; the organization id is also passed as the useOrg custom parameter, and
                // setShowApproved(false) is applied to the list.
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", Long.valueOf(quoteOrg.getPkValue().toString()));
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));

                showParameter.setCustomParam("useOrg", quoteOrg.getPkValue().toString());
                showParameter.setShowApproved(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only the quotebillfield action is handled here: an empty selection clears the field;
     * otherwise the field is set to an array of the getNumber values of the selected rows, so
     * choosing two rows sets two values.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();

        // The action id is compared ignoring case, and a null return leaves the field untouched.
        if ("quotebillfield".equalsIgnoreCase(actionId) && returnData != null) {
            if (returnData.size() == 0) {
                this.getModel().setValue("quotebillfield", null);
            } else {
                Object[] objects = new Object[returnData.size()];
                for (int i = 0; i < returnData.size(); i++) {
                    objects[i] = returnData.get(i).getNumber();
                }

                this.getModel().setValue("quotebillfield", objects);
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its tip and returns false, which
     * stops the query; true is returned only after every check passes.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);

        FilterInfo filter = queryParam.getFilter();

        // 取价组织必录
        DynamicObject org = filter.getDynamicObject("quoteorgfield");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_3", "scmc-plat-formplugin"));
            return false;
        }

        // 取价单据必录
        DynamicObjectCollection quoteBills = filter.getDynamicObjectCollection("quotebillfield");
        if (quoteBills == null || quoteBills.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价单据。", "QuoteLogViewPlugin_4", "scmc-plat-formplugin"));
            return false;
        }

        // 动态表单友好提示
        for (DynamicObject quoteBill: quoteBills) {
            // Each selected bill's primary key is cast to String and used as the entity id for the
            // metadata lookup; a type whose alias is empty is rejected, naming its display name,
            // before any date check.
            String quoteBillType = (String) quoteBill.getPkValue();
            MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBillType);

            if (StringUtils.isEmpty(headType.getAlias())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("【%s】没有对应的实体表或其是动态表单，不支持取价日志查询。", "QuoteLogViewPlugin_9", "scmc-pm-formplugin"), headType.getDisplayName().getLocaleValue()));
                return false;
            }
        }

        // 取价单据日期范围必录
        Date quoteBillDateStart = filter.getDate("quotedatefield_startdate");
        Date quoteBillDateEnd = filter.getDate("quotedatefield_enddate");
        // Both ends of the bill date range are required; the order of the two dates is not
        // compared here.
        if (quoteBillDateStart == null || quoteBillDateEnd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价单据日期范围。", "QuoteLogViewPlugin_8", "scmc-plat-formplugin"));
            return false;
        }

        // 校验取价开始时间范围
        Date quoteStartTimeStart = filter.getDate("quotestarttimefield_start");
        Date quoteStartTimeEnd = filter.getDate("quotestarttimefield_end");
        // The start-time range is optional: it is checked only when both ends are set, and equal
        // times pass because after is strict.
        if (quoteStartTimeStart != null && quoteStartTimeEnd != null && quoteStartTimeStart.after(quoteStartTimeEnd)) {
            this.getView().showTipNotification(ResManager.loadKDString("【取价开始时间从】不能晚于【取价开始时间至】。", "QuoteLogViewPlugin_7", "scmc-plat-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * Dependent fields are cleared when the organization is removed or replaced by one with a
     * different primary key; going from empty to a value, or reselecting the same organization,
     * keeps them. Only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "quoteorgfield":
                Object newValue = e.getChangeSet()[0].getNewValue();
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if ((newValue == null && oldValue != null) ||
                        (newValue != null && oldValue != null && !((DynamicObject)newValue).getPkValue().equals(((DynamicObject)oldValue).getPkValue()))) {
                    // 清空取价单据、物料、取价单据编号
                    this.getModel().setValue("quotebillfield", null);
                    this.getModel().setValue("materialfield", null);
                    this.getModel().setValue("quotebillnofield", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The clicked row index is passed straight to showLogDetails, which reads the id column of
     * that row from the list's report model.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        ReportList reportList = (ReportList) evt.getSource();
        this.showLogDetails(reportList.getReportModel(), row);
    }

    /**
     * 查询执行完毕后，默认展示第一行对应的取价日志详情。
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // The panel is hidden first, so a query returning no rows leaves no detail from an earlier
        // result; when rows exist, 1 is passed as the first row.
        super.afterQuery(queryParam);

        // 默认不展示取价日志详情
        this.getView().setVisible(Boolean.FALSE, "logdetails_flex");

        // 默认展示第一行取价日志详情
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();
        if (reportModel.getRowCount() > 0) {
            this.showLogDetails(reportModel, 1);
        }
    }

    /**
     * 展示指定行的取价日志详情。
     * @param reportModel 报表模型
     * @param row 行号
     */
    private void showLogDetails(IReportListModel reportModel, int row) {
        // The id column is cast to Long; only the detail text, log type and result fields of that
        // record are loaded.
        Long quoteLogID = (Long) reportModel.getValue(row, "id");

        QFilter idFilter = new QFilter("id", "=", quoteLogID);
        String selecors = String.join(",", Arrays.asList("logjson_tag", "logtype", "logresult"));
        DynamicObject quoteLog = BusinessDataServiceHelper.loadSingle("plat_quotelog", selecors, new QFilter[]{idFilter});

        // A null result means no record with that id exists any more, so the else branch shows a
        // tip and hides the panel; exception-type logs also keep the panel hidden instead of
        // showing their text.
        if (quoteLog != null) {

            // 异常类型日志不展示
            if(LogTypeEnum.EXCEPTION.getValue().equals(quoteLog.getString("logtype"))){
                this.getView().setVisible(Boolean.FALSE, "logdetails_flex");
            }else{
                // 显示取价日志详情
                this.getView().setVisible(Boolean.TRUE, "logdetails_flex");

                // XMD 格式取价日志详情
                String xMDJson = quoteLog.getString("logjson_tag");

                // 呈现取价日志详情
                Markdown md = (Markdown) this.getView().getControl("logdetails");
                // An empty text is written as an empty string, so the previous row's detail is
                // replaced rather than left on screen.
                if (StringUtils.isNotEmpty(xMDJson)) {
                    md.setText(xMDJson);
                } else {
                    md.setText("");
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中的取价日志记录已经被删除，请重新查询。", "QuoteLogViewPlugin_6", "scmc-plat-formplugin"));
            this.getView().setVisible(Boolean.FALSE, "logdetails_flex");
        }
    }

    /**
     * Asks the permission service which organizations the current user may use for this app and
     * form; the result feeds both the default organization and the organization picker filter.
     */
    private HasPermOrgResult getHasPermissionOrg(String formID, String appID){
        HasPermOrgResult hermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), appID, formID, "47150e89000000ac");
        return hermOrgResult;
    }
}
