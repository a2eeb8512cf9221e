/*
 * Narrows a bill list to rows whose operator group is allowed for each org in the list's main org
 * filter. setFilter is the entry point: for every org it reads the org's operator groups of the
 * bill's group type and, when the bill's app parameter isolates groups, keeps only those the
 * current user also belongs to. Each org gives one clause (org equals id and group in list), the
 * clauses are joined with or, and the result is added to the event's filters. The group type comes
 * from the org function of the app that owns the bill form, so all three lookups share it.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.plat.business.helper.AppParameterHelper;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * <p>
 * 业务单据列表按业务小组过滤数据<br>
 */
@Deprecated
public class BillBizInfoListPlugin extends AbstractListPlugin {

    /**
     * Adds one operator group filter to the bill list: for each org in the main org filter, its
     * rows with the groups allowed there, the orgs joined with or.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The bill form id, not the list's own id, drives both the app parameter lookup and the
        // group type.
        String formId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        long userId = UserServiceHelper.getCurrentUserId();

        List<QFilter> qFilters = e.getQFilters();
        // When any existing filter pins id to a non-null value, the method returns and no group
        // filter is added.
        for (QFilter qf : qFilters) {
            if ("id".equals(qf.getProperty()) && null != qf.getValue()) {
                return;
            }
        }

        if (e.getMainOrgQFilter() == null) {
            return;
        }

        // The main org filter's value must be an ArrayList of Long; any other runtime type makes
        // this cast throw ClassCastException.
        ArrayList<Long> orgIds = (ArrayList<Long>) e.getMainOrgQFilter().getValue();
        if (CommonUtils.isNull(orgIds)) {
            return;
        }

        QFilter groupFilter = null;
        for (Long orgId : orgIds) {
            ArrayList<Long> opGrpList = getOperatorGroupByOrg(orgId);
            // 根据参数，是否限制业务小组
            Object operatorGroupIsolate = AppParameterHelper.getAppParameterByFormId(formId, orgId, "foperatorgroupisolate");
            QFilter qFilter1;
            // Isolation is on only for a Boolean true; a null, false or non-Boolean parameter
            // takes the unrestricted branch.
            if ((operatorGroupIsolate instanceof Boolean) && (boolean) operatorGroupIsolate) {
                ArrayList<Long> arList = getOperatorGroupByUser(userId);
                // Example: org groups [11, 12], user groups [12, 13] give valid [12], so the
                // clause is operatorgroup in [12]; with no overlap the clause is operatorgroup =
                // 0.
                ArrayList<Long> validList = getValidOperatorGroup(opGrpList, arList);
                if (!CommonUtils.isNull(validList)) {
                    qFilter1 = new QFilter("operatorgroup", "in", validList);
                } else {
                    qFilter1 = new QFilter("operatorgroup", "=", 0);
                }
            } else {
                if (!CommonUtils.isNull(opGrpList)) {
                    // Group 0 is added so rows without a group stay visible; the list is built
                    // fresh per call, so nothing shared is changed. Example: [11, 12] becomes [11,
                    // 12, 0].
                    opGrpList.add(0L);
                    qFilter1 = new QFilter("operatorgroup", "in", opGrpList);
                } else {
                    qFilter1 = new QFilter("operatorgroup", "=", 0);
                }
            }
            qFilter1 = new QFilter(e.getMainOrgQFilter().getProperty(), "=", orgId).and(qFilter1);
            // With orgs 100 and 200 the result is (org = 100 and group in ...) or (org = 200 and
            // group in ...); orgIds is non-empty here, so groupFilter is non-null when added.
            groupFilter = groupFilter == null ? qFilter1 : groupFilter.or(qFilter1);
        }
        e.getQFilters().add(groupFilter);
    }

    /**
     * Returns the groups of opGrpList that are also in arList, in opGrpList's order and keeping
     * its duplicates; an empty or null input on either side gives an empty list.
     */
    private ArrayList<Long> getValidOperatorGroup(ArrayList<Long> opGrpList, ArrayList<Long> arList) {
        ArrayList<Long> validList = new ArrayList<>();
        if (CommonUtils.isNull(opGrpList)) {
            return validList;
        }
        if (CommonUtils.isNull(arList)) {
            return validList;
        }
        for (Long opGrp : opGrpList) {
            if (arList.contains(opGrp)) {
                validList.add(opGrp);
            }
        }
        return validList;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Collects operatorgrpid from every bd_operator row for the user with the bill's group type,
     * one entry per row; no rows give an empty list.
     */
    private ArrayList<Long> getOperatorGroupByUser(long userID) {
        String formId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        QFilter qFilter1 = new QFilter("operatorid", "=", userID);
        QFilter qFilter2 = new QFilter("opergrptype", "=", getOperatorGroupType(formId));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper
                .loadFromCache("bd_operator", new QFilter[]{qFilter1, qFilter2});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add(list.get(i).getLong("operatorgrpid"));
            }
        }
        return operatorGroupList;
    }

    /**
     * Collects the primary keys of bd_operatorgroup rows visible to the org under the base data
     * filter and of the bill's group type.
     */
    private ArrayList<Long> getOperatorGroupByOrg(long orgID) {
        String formId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgID);
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", getOperatorGroupType(formId));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper
                .loadFromCache("bd_operatorgroup", new QFilter[]{qFilter1, qFilter2});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add((Long) list.get(i).getPkValue());
            }
        }
        return operatorGroupList;
    }

    private String getOperatorGroupType(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        AppInfo appInfo = AppMetadataCache.getAppInfo(formConfig.getAppId());
        String operatorGrpType = null;
        // Org function "02" picks the purchase group type, "03" the sale type and "05" the
        // inventory type; any other value leaves the result null.
        if ("02".equals(appInfo.getOrgFunc())) {
            operatorGrpType = OperatorGrpTypeEnum.PURCHASEGRP.getValue();
        } else if ("03".equals(appInfo.getOrgFunc())) {
            operatorGrpType = OperatorGrpTypeEnum.SALEGRP.getValue();
        } else if ("05".equals(appInfo.getOrgFunc())) {
            operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue();
        }
        return operatorGrpType;
    }
}
