/*
 * Keeps a bill's business-info fields (org, dept, operator group, operator, bizuser and the
 * operatorphone label) consistent. It filters their F7 lookups, fills defaults on new bills, and
 * clears or refills dependent fields when one of them changes. Switching org runs as a chain:
 * showChangeOrg opens plat_changeorg, closedCallBack reads the result, prompt asks for
 * confirmation, and confirmCallBack calls exchangeMainOrg to rebuild the bill. That chain passes
 * data through page-cache keys, which also hold existFieldCache's per-field flags and the isdraw
 * flag. A form whose custom params carry both sourceformid and orgViewType is handled in dialog
 * mode, where sourceformid replaces the form id for parameter lookups.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.enums.OperatorGrpTypeEnum;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scmc.plat.business.helper.AppParameterHelper;
import kd.scmc.plat.business.helper.BizAppHelper;
import kd.scmc.plat.business.helper.CurrencyHelper;
import kd.scmc.plat.business.helper.MetaDataHelper;
import kd.scmc.plat.common.enums.EnableStatusEnum;
import kd.scmc.plat.common.util.CommonUtils;

/**
 * <p>描述：业务信息面板</p>
 */
@Deprecated
public class BillBizInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Written to only in beforeF7Select's catch block, where it records the message of an
     * exception from the app parameter lookup.
     */
    private static final Log log = LogFactory.getLog(CurrencyHelper.class);
    // 切换业务组织按钮标识
    public final static String BTN_CHANGEORG = "changeorg";
    /**
     * Page-cache keys that hold the operator, operator group and dept ids chosen in the switch
     * dialog. closedCallBack writes them and exchangeMainOrg reads them back. An empty string
     * means the dialog returned no value for that field.
     */
    public static final String CACHE_OPERATOR = "newoperator";
    public static final String CACHE_OPERGRP = "newopergrp";
    public static final String CACHE_DEPT = "newdept";

    /**
     * The same plugin instance listens to all three F7 fields, so beforeF7Select tells them apart
     * by property name. A control that the form lacks is skipped, so the plugin also works on
     * bills that carry only some of these fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 业务组F7过滤事件
        BasedataEdit operatorGroupEdit = this.getView().getControl("operatorgroup");
        if (operatorGroupEdit != null) {
            operatorGroupEdit.addBeforeF7SelectListener(this);
        }
        // 业务员F7过滤事件
        BasedataEdit operatorEdit = this.getView().getControl("operator");
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }
        // 部门F7过滤事件
        BasedataEdit deptEdit = this.getView().getControl("dept");
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }
        // 业务组织按钮事件
        Label changeOrg = this.getView().getControl(BTN_CHANGEORG);
        if (changeOrg != null) {
            // The click listener is added only when the changeorg label exists, so click is
            // reached for this key only on forms that have the label.
            this.addClickListeners(new String[] {BTN_CHANGEORG});
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();

        // The key is lowercased before the compare, so a control key in any letter case still
        // opens the switch dialog.
        if (BTN_CHANGEORG.equals(c.getKey().toLowerCase())) {
            showChangeOrg();
        }
    }

    /**
     * Sets the list filter for the operator, operatorgroup and dept lookups. With no org selected
     * it returns at once, so the lookup opens without any filter from this plugin.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel bill = getModel();
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObject org = (DynamicObject)bill.getValue("org");
        if (null == org) {
            return;
        }

        // In dialog mode the app parameter below is read for the source bill's form id, not for
        // the dialog's own form id.
        String formId = this.getView().getFormShowParameter().getFormId();
        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas != null) {
            if ((customParas.get("sourceformid") != null) && (customParas.get("orgViewType") != null)) {
                formId = (String)customParas.get("sourceformid");
            }
        }

        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if (key.equalsIgnoreCase("operator")) {
            // With the foperatorgroupisolate parameter on, only groups where the current user is
            // an operator are offered; otherwise every enabled group of the org with the matching
            // group type is offered. Any exception here, including a missing parameter, falls to
            // the catch block, which instead sets a single filter on opergrptype.
            try {
                // 组织启用业务组隔离之后，只能录入自己的业务组下的业务员
                Object operatorGroupIsolate =
                    AppParameterHelper.getAppParameterByFormId(formId, (Long)org.getPkValue(), "foperatorgroupisolate");
                if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
                    QFilter qFilter1 = new QFilter("operatorgrpid", "in", getOperatorGroupByUser(userId));
                    showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter1));
                }
                // 该组织下的全部业务组
                else {
                    QFilter qFilter1 =
                        new QFilter("operatorgrpid", "in", getOperatorGroupByOrg((Long)org.getPkValue()));
                    showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter1));
                }
            } catch (Exception ee) {
                // 应用参数中找不到业务处理参数或组织还未维护该应用的参数，则业务员按所属业务组的组织职能过滤
                showParameter.getListFilterParameter().setFilter(new QFilter("opergrptype", "=",
                    getOperatorGroupType(formId, this.getOrgViewType())));
                log.info(ee.getMessage());
            }
        }
        // 根据业务员所属的业务组过滤业务组
        else if (key.equalsIgnoreCase("operatorgroup")) {
            // With no operator selected, the group list is limited to id 0 instead of being left
            // open.
            DynamicObject operator = (DynamicObject)bill.getValue("operator");
            if (CommonUtils.isNull(operator)) {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0));
            } else {
                // The operator is reloaded from cache to reach its operatorid user. The group list
                // is then the set of groups in which that user is an operator, limited to the
                // org's enabled groups of the form's type.
                operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
                QFilter qFilter = new QFilter("id", "in",
                    getOperatorGroupByUser((Long)operator.getDynamicObject("operatorid").getPkValue()));

                showParameter.getListFilterParameter().setFilter(qFilter);
            }

        }

        else if (key.equalsIgnoreCase("dept")) {
            // 获取组织下部门F7过滤
            List<Long> deptF7List = new ArrayList<>();
            // Starts from the department ids that getAllToOrg returns for the org. A null result
            // leaves the list empty.
            List<Long> orgAdminiDeptIds = OrgUnitServiceHelper.getAllToOrg("15", "01", (Long)org.getPkValue(), false);
            if (orgAdminiDeptIds != null) {
                deptF7List.addAll(orgAdminiDeptIds);
            }

            // 检查单据是否有业务员字段，如果业务员有所属行政部门，则取交集
            if (existFieldCache(bill, "operator")) {
                DynamicObject operator = (DynamicObject)bill.getValue("operator");
                if (operator != null) {
                    operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
                    List<Long> userDepartment = UserServiceHelper
                        .getUserDepartment((Long)operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
                    if (userDepartment != null && userDepartment.size() > 0) {
                        if (orgAdminiDeptIds != null && orgAdminiDeptIds.size() > 0) {
                            orgAdminiDeptIds.retainAll(userDepartment);
                            if (orgAdminiDeptIds.size() > 0) {
                                deptF7List.clear();
                                deptF7List.addAll(orgAdminiDeptIds);
                            }
                        }
                    }
                }
            }

            QFilter qfilter = new QFilter("id", "in", deptF7List);
            showParameter.getListFilterParameter().setFilter(qfilter);

        }
    }

    /**
     * Only the first row of the change set is read. Reselecting a record with the same primary key
     * returns early, so picking the same operator again does not clear dept or group.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();

        // 值未变化，则忽略
        if (newValue != null && oldValue != null && newValue instanceof DynamicObject && oldValue instanceof DynamicObject
            && ((DynamicObject)newValue).getPkValue().equals(((DynamicObject)oldValue).getPkValue())) {
            return;
        }

        // 组织
        if (propName.equalsIgnoreCase("org")) {
            changeOrg(newValue);
        }
        // 业务组
        else if (propName.equalsIgnoreCase("operatorgroup")) {
            // A new value that is not a DynamicObject is passed as null, which makes
            // changeOperatorGroup clear the operator.
            changeOperatorGroup(newValue instanceof DynamicObject ? (DynamicObject)newValue : null);
        }
        // 业务员
        else if (propName.equalsIgnoreCase("operator")) {
            changeOperator(newValue);
        }
    }

    /**
     * Clearing happens only in dialog mode. On a normal bill an org change leaves dept, group and
     * operator as they are here.
     */
    private void changeOrg(Object newValue) {
        // 由切换组织界面打开时，组织变化则清空部门、业务组与业务员
        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas != null) {
            if ((customParas.get("sourceformid") != null
                && (customParas.get("orgViewType") != null))) {
                getModel().setValue("dept", null);
                getModel().setValue("operatorgroup", null);
                getModel().setValue("operator", null);
            }
        }
    }

    /**
     * A selected operator sets the group, enables the group field, resets dept and then picks a
     * default dept. No operator disables the group field and clears group, dept and phone. Each
     * setValue here raises propertyChanged again, which is why the group is set only from the
     * operator record.
     */
    private void changeOperator(Object newValue) {
        // 设置业务员的组织
        if (newValue instanceof DynamicObject) {
            DynamicObject operator = (DynamicObject)newValue;
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");

            getModel().setValue("operatorgroup", operator.get("operatorgrpid"));
            this.getView().setEnable(Boolean.TRUE, new String[] {"operatorgroup"});
            // Dept is cleared before the default is chosen, so a dept from the previous operator
            // never remains. For example, org depts [5] give dept 5. Org depts [5,6,7] with user
            // depts [6,9] give dept 6. User depts [6,7] leave two candidates, so dept stays empty.
            getModel().setValue("dept", null);

            // 设置部门信息
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            // Returning here also skips the phone label update below.
            if (null == org) {
                return;
            }
            List<Long> deptids = OrgUnitServiceHelper.getAllToOrg("15", "01", (Long)org.getPkValue(), false);
            // 部门只有一个时，设置默认值
            if (deptids != null && deptids.size() == 1) {
                getModel().setValue("dept", deptids.get(0));
            }
            // 根据业务员所属部门取交集，如果只有一个，则设置
            else if (deptids != null && deptids.size() > 0) {
                List<Long> userdeptIds = UserServiceHelper
                    .getUserDepartment((Long)operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
                if (userdeptIds != null && userdeptIds.size() > 0) {
                    deptids.retainAll(userdeptIds);
                    if (deptids.size() == 1) {
                        getModel().setValue("dept", deptids.get(0));
                    }
                }
            }

            // 联系电话
            if (this.getView().getControl("operatorphone") != null) {
                ((Label)this.getView().getControl("operatorphone"))
                    .setText((String)operator.getDynamicObject("operatorid").get("phone"));
            }

        }
        // 业务员为空时，不能录入业务组，同时清空业务组、部门与联系电话
        else {
            // Setting the group to null raises propertyChanged, and changeOperatorGroup then
            // clears the operator, which is already empty here.
            this.getView().setEnable(Boolean.FALSE, new String[] {"operatorgroup"});
            getModel().setValue("operatorgroup", null);
            getModel().setValue("dept", null);
            if (this.getView().getControl("operatorphone") != null) {
                ((Label)this.getView().getControl("operatorphone")).setText(null);
            }

        }
    }

    /**
     * Only a cleared group acts. Choosing a different non-null group leaves the operator
     * unchanged.
     */
    private void changeOperatorGroup(DynamicObject operatorGroup) {
        // 如果业务组为空，则清空业务员
        if (operatorGroup == null) {
            getModel().setValue("operator", null);
        }
    }

    /**
     * Has two paths. In dialog mode it copies the values passed by showChangeOrg and returns.
     * Otherwise it fills an empty dept, operator, group and bizuser with defaults from the org and
     * the current user.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        long userId = UserServiceHelper.getCurrentUserId();

        // 获取源单信息，获取当前用户相关业务组及业务员（如果用户没有业务员角色，返回空值）
        FormShowParameter showParameter = view.getFormShowParameter();
        String formId = showParameter.getFormId();

        Map<String, Object> customParas = showParameter.getCustomParams();
        if (customParas != null) {
            if ((customParas.get("sourceformid") != null)
                && (customParas.get("orgViewType") != null)) {
                // The custom-param formId is later checked against the two order form ids. The
                // caption_* params are read through toString and parsed with
                // SerializationUtils.fromJsonString into LocaleString captions for the four
                // fields.
                formId = (String)customParas.get("sourceformid");

                // The values are set in this order: org, group, operator, dept. These setValue
                // calls raise propertyChanged: the org change clears the three fields and the
                // operator change clears dept, so each later value must come after those.
                model.setValue("org", customParas.get("org"));
                model.setValue("operatorgroup", customParas.get("operatorgroup"));
                model.setValue("operator", customParas.get("operator"));
                model.setValue("dept", customParas.get("dept"));

                ((BasedataEdit)view.getControl("org")).setCaption(
                    SerializationUtils.fromJsonString(customParas.get("caption_org").toString(),
                        LocaleString.class));
                ((BasedataEdit)view.getControl("dept"))
                    .setCaption(SerializationUtils.fromJsonString(
                        customParas.get("caption_dept").toString(), LocaleString.class));
                ((BasedataEdit)view.getControl("operatorgroup")).setCaption(
                    SerializationUtils.fromJsonString(
                        customParas.get("caption_operatorgroup").toString(), LocaleString.class));
                ((BasedataEdit)view.getControl("operator")).setCaption(
                    SerializationUtils.fromJsonString(
                        customParas.get("caption_operator").toString(), LocaleString.class));

                // The isdraw param is the push-down flag that showChangeOrg read from the page
                // cache. When it is true, the org field in the dialog is disabled.
                if (customParas.get("isdraw") != null) {
                    if ((Boolean)customParas.get("isdraw")) {
                        // 下推单据业务组织字段不可编辑
                        view.setEnable(Boolean.FALSE, new String[] {"org"});
                    }
                }

                // 下推采购订单/销售订单，不能切换组织
                if ("pm_xpurorderbill".equals(formId)
                    || "sm_xsalorder".equals(formId)) {
                    // 下推，组织字段不可修改
                    view.setEnable(Boolean.FALSE, new String[] {"org"});
                }
                // The return skips the default filling below, so the values passed from the source
                // bill are not overwritten.
                return;
            }
        }

        // Without an org no default can be computed, so even bizuser is left unset.
        DynamicObject org = (DynamicObject)model.getValue("org");
        if (null == org) {
            return;
        }

        // existFieldCache is checked first because bills may lack the dept field. A default dept
        // is set only when getAllToOrg returns exactly one id.
        if (existFieldCache(model, "dept")) {
            // 部门只有一个时，自动取值
            if (model.getValue("dept") == null) {
                List<Long> orgAdminiDeptIds =
                    OrgUnitServiceHelper.getAllToOrg("15", "01", (Long)org.getPkValue(), false);
                if (orgAdminiDeptIds != null && orgAdminiDeptIds.size() == 1) {
                    model.setValue("dept", orgAdminiDeptIds.get(0));
                }
            }
        }

        // 单据是否存在业务员和业务组字段
        if (existFieldCache(model, "operator")
            && existFieldCache(model, "operatorgroup")) {
            // Defaults are set only when both operator and group are empty. Groups are limited to
            // the org's base-data groups that are enabled and whose type comes from
            // getOperatorGroupType for this form. The current user's operator rows in those groups
            // are then loaded.
            if (model.getValue("operator") == null
                && model.getValue("operatorgroup") == null) {
                // 取出当前用户的业务员（有业务员角色）
                String operatorGrpType = this.getOperatorGroupType(formId, this.getOrgViewType());
                // 业务员所属业务组所属组织
                QFilter qFilter01 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long)org.getPkValue());
                // 业务员所属业务组组织职能
                QFilter qFilter02 = new QFilter("operatorgrouptype", "=", operatorGrpType);
                // 业务组状态，是否启用
                QFilter qFilter03 = new QFilter("enable", "=", 1);

                Map<Object, DynamicObject> map =
                    BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {qFilter01, qFilter02, qFilter03});
                // If the org has no matching groups, no operator query runs and both fields stay
                // empty.
                if (map.size() != 0) {
                    QFilter qFilter11 = new QFilter("operatorgrpid", "in", map.keySet());
                    QFilter qFilter12 = new QFilter("operatorid", "=", userId);
                    DynamicObject[] operators = BusinessDataServiceHelper.load("bd_operator",
                        "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype",
                        new QFilter[] {qFilter11, qFilter12});
                    // The first row returned supplies both the operator and the group. Setting the
                    // operator also passes through propertyChanged and changeOperator, and the
                    // explicit group set that follows takes the same row's group.
                    if (operators != null && operators.length > 0) {
                        // default operator/opergrp id
                        model.setValue("operator", operators[0].getPkValue());

                        Long operatorGrpId = (Long)operators[0].get("operatorgrpid");
                        model.setValue("operatorgroup", operatorGrpId);
                    }
                }

                // When dept is still empty, the org depts are intersected with the operator user's
                // depts. A dept is set only when exactly one remains, so an overlap of two or more
                // leaves dept empty.
                if (existFieldCache(model, "dept")) {
                    // 根据业务员所属部门取交集，只有一个时自动取值
                    if (model.getValue("dept") == null) {
                        List<Long> orgAdminiDeptIds =
                            OrgUnitServiceHelper.getAllToOrg("15", "01", (Long)org.getPkValue(), false);
                        if (orgAdminiDeptIds != null && orgAdminiDeptIds.size() > 0) {
                            DynamicObject operator = (DynamicObject)model.getValue("operator");
                            if (operator != null) {
                                operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
                                List<Long> userDepartment = UserServiceHelper.getUserDepartment(
                                    (Long)operator.getDynamicObject("operatorid").getPkValue(), Boolean.FALSE);
                                if (userDepartment != null && userDepartment.size() > 0) {
                                    if (orgAdminiDeptIds != null && orgAdminiDeptIds.size() > 0) {
                                        orgAdminiDeptIds.retainAll(userDepartment);
                                        if (orgAdminiDeptIds.size() == 1) {
                                            model.setValue("dept", orgAdminiDeptIds.get(0));
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }

        // Bills with a bizuser field get the current user as bizuser when the field is empty.
        if (existFieldCache(model, "bizuser")) {
            // 默认传递制单人信息
            if (model.getValue("bizuser") == null) {
                model.setValue("bizuser", userId);
            }
        }
    }

    /**
     * Restores derived UI state on every data bind. The group field is enabled only when an
     * operator is present, and the phone label shows the operator user's phone. Forms lacking
     * either the operator or the group field never store isdraw, so showChangeOrg then reads null,
     * and Boolean.parseBoolean(null) gives false.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();

        // 单据是否存在业务员和业务组字段
        if (this.existFieldCache(model, "operator") && this.existFieldCache(model, "operatorgroup")) {
            Object value = model.getValue("operator");
            if (value != null) {
                DynamicObject operator = (DynamicObject)value;
                operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator");
                this.getView().setEnable(Boolean.TRUE, new String[] {"operatorgroup"});
                // 联系电话
                if (this.getView().getControl("operatorphone") != null) {
                    ((Label)this.getView().getControl("operatorphone"))
                        .setText((String)operator.getDynamicObject("operatorid").get("phone"));
                }

            } else {
                this.getView().setEnable(Boolean.FALSE, new String[] {"operatorgroup"});
                // 联系电话
                if (this.getView().getControl("operatorphone") != null) {
                    ((Label)this.getView().getControl("operatorphone")).setText(null);
                }

            }

            // 保存是否由其他单据下推的标记
            this.getPageCache().put("isdraw", String.valueOf(isDraw()));
        }
    }

    /**
     * Opens plat_changeorg as a modal form. It passes the org view type, this form's id as
     * sourceformid, captions for the controls present, the primary keys of the current org, dept,
     * group and operator (null when empty) and the isdraw flag. afterCreateNewData reads these
     * back in dialog mode.
     */
    private void showChangeOrg() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("plat_changeorg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal); // 显示模式，模态
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("orgViewType",
            BizAppHelper.getBizAppOrgFuncByFormId(this.getView().getFormShowParameter().getFormId()));
        mapParam.put("sourceformid", this.getView().getFormShowParameter().getFormId());

        if (this.getView().getControl("org") != null) {
            mapParam.put("caption_org",
                ((BasedataEdit)this.getView().getControl("org")).getProperty().getDisplayName());
        }
        if (this.getView().getControl("dept") != null) {
            mapParam.put("caption_dept",
                ((BasedataEdit)this.getView().getControl("dept")).getProperty().getDisplayName());
        }
        if (this.getView().getControl("operatorgroup") != null) {
            mapParam.put("caption_operatorgroup", ((BasedataEdit)this.getView()
                .getControl("operatorgroup")).getProperty().getDisplayName());
        }
        if (this.getView().getControl("operator") != null) {
            mapParam.put("caption_operator",
                ((BasedataEdit)this.getView().getControl("operator")).getProperty().getDisplayName());
        }

        mapParam.put("org", getModel().getValue("org") == null ? null
            : ((DynamicObject)getModel().getValue("org")).getPkValue());
        mapParam.put("dept", getModel().getValue("dept") == null ? null
            : ((DynamicObject)getModel().getValue("dept")).getPkValue());
        mapParam.put("operatorgroup",
            getModel().getValue("operatorgroup") == null ? null
                : ((DynamicObject)getModel().getValue("operatorgroup")).getPkValue());
        mapParam.put("operator", getModel().getValue("operator") == null ? null
            : ((DynamicObject)getModel().getValue("operator")).getPkValue());

        // 下推标记
        boolean isDraw = Boolean.parseBoolean(this.getPageCache().get("isdraw"));
        mapParam.put("isdraw", isDraw);

        showParameter.setCustomParams(mapParam);

        // 设置弹出页面标题
        Lang lang = RequestContext.get().getLang();
        // The title is the localized switch text plus the org field's display name, joined with a
        // space for en_US and with no space for zh_CN or zh_TW. For any other language no caption
        // is set.
        String change = ResManager.loadKDString("切换", "BillBizInfoPlugin_0", "scmc-plat-formplugin");
        if (Lang.en_US.equals(lang)) {
            showParameter.setCaption(
                change + " " + ((BasedataEdit)this.getView().getControl("org")).getProperty().getDisplayName());
        } else if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
            showParameter
                .setCaption(change + ((BasedataEdit)this.getView().getControl("org")).getProperty().getDisplayName());
        }

        // The action id selectOrg is what closedCallBack checks to recognise the dialog's result.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectOrg");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * Handles the dialog's returned map. With no org returned, or the same org primary key as now,
     * group, operator and dept are written straight into the model. A different org instead starts
     * the confirm-and-rebuild path through prompt.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        if (returnData != null && "selectOrg".equals(actionId)) {
            Map<String, Object> map = (Map<String, Object>)returnData;
            DynamicObject oldOrg = (DynamicObject)getModel().getValue("org");
            DynamicObject newOrg = (DynamicObject)map.get("org");
            if (newOrg == null || (oldOrg != null && newOrg.getPkValue().equals(oldOrg.getPkValue()))) {
                // Group, operator and dept are written in that order. Writing the operator runs
                // changeOperator, which resets group and clears dept, so dept must be written last
                // to keep the returned dept.
                if (map.get("operatorgroup") != null) {
                    getModel().setValue("operatorgroup",
                        ((DynamicObject)map.get("operatorgroup")).getPkValue());
                } else {
                    getModel().setValue("operatorgroup", null);
                }

                if (map.get("operator") != null) {
                    getModel().setValue("operator", ((DynamicObject)map.get("operator")).getPkValue());
                } else {
                    getModel().setValue("operator", null);
                }

                if (map.get("dept") != null) {
                    getModel().setValue("dept", ((DynamicObject)map.get("dept")).getPkValue());
                } else {
                    getModel().setValue("dept", null);
                }

            } else {
                // The new org is serialized to a string so that it can wait in the page cache
                // until the user confirms.
                String serialized = DynamicObjectSerializeUtil.serialize(new Object[] {newOrg},
                    newOrg.getDynamicObjectType());
                prompt(serialized);

                if (map.get("operatorgroup") != null) {
                    DynamicObject operGrp = (DynamicObject)map.get("operatorgroup");
                    // Ids are cached as strings, and absent values are cached as "", which
                    // exchangeMainOrg skips through StringUtils.isNotEmpty.
                    getPageCache().put(CACHE_OPERGRP, operGrp.getString("id"));
                } else {
                    getPageCache().put(CACHE_OPERGRP, "");
                }

                if (map.get("operator") != null) {
                    DynamicObject operator = (DynamicObject)map.get("operator");
                    getPageCache().put(CACHE_OPERATOR, operator.getString("id"));
                } else {
                    getPageCache().put(CACHE_OPERATOR, "");
                }

                if (map.get("dept") != null) {
                    DynamicObject dept = (DynamicObject)map.get("dept");
                    getPageCache().put(CACHE_DEPT, dept.getString("id"));
                } else {
                    getPageCache().put(CACHE_DEPT, "");
                }
            }
        }
    }

    /**
     * Only a Yes result with the switchmainorg callback id rebuilds the bill. Any other result
     * leaves the bill and the cached values untouched.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getResult() == MessageBoxResult.Yes) {
            if ("switchmainorg".equals(e.getCallBackId())) {
                IPageCache pageCache = getPageCache();
                // 取出key对应的数据，反序列化
                exchangeMainOrg(pageCache.get("newOrgValue"));
            }
        }
    }

    /**
     * <p>
     * 根据orgfunc获取用于业务员和业务组的组织职能属性值
     * </p>
     */
    private String getOperatorGroupType(String formId, String orgFunc) {
        // 为空时，找出当前单据所属应用
        if (CommonUtils.isNull(orgFunc)) {
            // A null or empty orgFunc falls back to the org function of the app that owns formId.
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            AppInfo appInfo = AppMetadataCache.getAppInfo(formConfig.getAppId());
            orgFunc = appInfo.getOrgFunc();
        }

        // Maps "02", "03" and "05" to the purchase, sale and inventory group type values. Any
        // other code leaves null, and callers put that null into their equality filters.
        String operatorGrpType = null;
        if ("02".equals(orgFunc)) {
            operatorGrpType = OperatorGrpTypeEnum.PURCHASEGRP.getValue();
        } else if ("03".equals(orgFunc)) {
            operatorGrpType = OperatorGrpTypeEnum.SALEGRP.getValue();
        } else if ("05".equals(orgFunc)) {
            operatorGrpType = OperatorGrpTypeEnum.INVENTORYGRP.getValue();
        }
        return operatorGrpType;
    }

    /**
     * Returns the group ids of the bd_operator rows for the given user, limited to the form's
     * group type and to the groups returned by getOperatorGroupByOrg for the bill's org. The org
     * must be set, since its primary key is read without a null check. An empty load gives an
     * empty list.
     */
    private ArrayList<Long> getOperatorGroupByUser(long userID) {
        String formId = this.getView().getFormShowParameter().getFormId();
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas != null) {
            if ((customParas.get("sourceformid") != null && (customParas.get("orgViewType") != null))) {
                formId = (String)customParas.get("sourceformid");
            }
        }

        ArrayList<Long> operatorGroupList = new ArrayList<Long>();
        QFilter qFilter1 = new QFilter("operatorid", "=", userID);
        QFilter qFilter2 = new QFilter("opergrptype", "=",
            getOperatorGroupType(formId, this.getOrgViewType()));
        QFilter qFilter3 = new QFilter("operatorgrpid", "in", getOperatorGroupByOrg((Long)org.getPkValue()));
        Map<Object, DynamicObject> map =
            BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[] {qFilter1, qFilter2, qFilter3});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add(list.get(i).getLong("operatorgrpid"));
            }
        }
        return operatorGroupList;
    }

    /**
     * Returns the primary keys of the org's base-data operator groups that match the form's group
     * type and are enabled. Its filters match the ones afterCreateNewData builds, except that the
     * enable value here comes from EnableStatusEnum.
     */
    private ArrayList<Long> getOperatorGroupByOrg(long orgID) {
        String formId = this.getView().getFormShowParameter().getFormId();
        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas != null) {
            if ((customParas.get("sourceformid") != null && (customParas.get("orgViewType") != null))) {
                formId = (String)customParas.get("sourceformid");
            }
        }

        ArrayList<Long> operatorGroupList = new ArrayList<Long>();
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgID);
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=",
            getOperatorGroupType(formId, this.getOrgViewType()));
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map =
            BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {qFilter1, qFilter2, qFilter3});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
            for (int i = 0; i < list.size(); i++) {
                operatorGroupList.add((Long)list.get(i).getPkValue());
            }
        }
        return operatorGroupList;
    }

    /**
     * Cancels Save, Submit or Audit when the org has foperatorgroupisolate on and the group or
     * operator is empty. The group is checked first, and only the first missing field is reported.
     * Bills without both fields, or with no org, skip the check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel bill = this.getModel();

        // 如果单据有业务员字段，才执行后面的逻辑
        if (this.existFieldCache(bill, "operator")
            && this.existFieldCache(bill, "operatorgroup")) {
            // 保存，提交，审核都会有业务员
            if (args.getSource() instanceof Save || (args.getSource() instanceof Submit) || (args.getSource() instanceof Audit)) {
                // 如果当前单据开启了业务组隔离，则业务组与业务员必录
                String formId = this.getView().getFormShowParameter().getFormId();
                Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
                if (customParas != null) {
                    if ((customParas.get("sourceformid") != null && (customParas.get("orgViewType") != null))) {
                        formId = (String)customParas.get("sourceformid");
                    }
                }

                DynamicObject org = (DynamicObject)bill.getValue("org");
                if (null == org) {
                    return;
                }
                Object operatorGroupIsolate =
                    AppParameterHelper.getAppParameterByFormId(formId, (Long)org.getPkValue(), "foperatorgroupisolate");
                if (operatorGroupIsolate instanceof Boolean && (Boolean)operatorGroupIsolate) {
                    if (bill.getValue("operatorgroup") == null) {
                        args.setCancel(true);
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("当前组织启用了业务组隔离，业务组不能为空。",
                                "BillBizInfoPlugin_1", "scmc-plat-formplugin"));
                        return;
                    }
                    if (bill.getValue("operator") == null) {
                        args.setCancel(true);
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("当前组织启用了业务组隔离，业务员不能为空。",
                                "BillBizInfoPlugin_2", "scmc-plat-formplugin"));
                        return;
                    }
                }

            }
        }
    }

    /**
     * Rebuilds the bill for the new org unless the model's IGNORE_RELOADDATAMODEL context variable
     * is TRUE. The switch context variables are put before createNewData and removed after
     * endInit, so they exist only during the rebuild. Afterwards the cached group, operator and
     * dept ids are restored. Only the first deserialized org is used.
     */
    private void exchangeMainOrg(String newOrgValue) {
        Object[] orgs =
            DynamicObjectSerializeUtil.deserialize(newOrgValue, MetadataServiceHelper.getDataEntityType("bos_org"));

        IDataModel model = getModel();
        if (!Boolean.TRUE.equals(model.getContextVariable("IGNORE_RELOADDATAMODEL"))) {
            BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
            model.putContextVariable("isChangingMainOrg", "true");
            model.putContextVariable("mainOrgProName", "org");
            model.putContextVariable("newOrgValue", ((DynamicObject)orgs[0]).get("id").toString());

            model.beginInit();
            model.createNewData();

            // 重新填充业务组、业务员、部门
            String operGrp = null;
            // The cached ids are parsed with Long.valueOf between beginInit and endInit. An empty
            // entry leaves that field as createNewData produced it.
            if (StringUtils.isNotEmpty(getPageCache().get(CACHE_OPERGRP))) {
                operGrp = getPageCache().get(CACHE_OPERGRP);
                model.setValue("operatorgroup", Long.valueOf(operGrp));
            }
            if (StringUtils.isNotEmpty(getPageCache().get(CACHE_OPERATOR))) {
                String operator = getPageCache().get(CACHE_OPERATOR);
                model.setValue("operator", Long.valueOf(operator));
            }
            if (StringUtils.isNotEmpty(getPageCache().get(CACHE_DEPT))) {
                String dept = getPageCache().get(CACHE_DEPT);
                model.setValue("dept", Long.valueOf(dept));
            }

            model.endInit();
            model.removeContextVariable("isChangingMainOrg");
            model.removeContextVariable("mainOrgProName");
            model.removeContextVariable("newOrgValue");

            // The client is told to keep the bill status from the show parameter and to reset, and
            // updateView then refreshes the rebuilt data.
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

            clientViewProxy.addAction("setBillStatus", billShowParameter.getStatus().getValue());
            clientViewProxy.addAction("reset", null);

            this.getView().updateView();

        }
    }

    /**
     * Uses the orgViewType custom param when present. Otherwise it reads the org function of the
     * entity's org property. getOperatorGroupType falls back to the app's org function when this
     * result is null or empty.
     */
    private String getOrgViewType() {
        String orgViewType = null;

        Map<String, Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas.get("orgViewType") != null) {
            orgViewType = (String)customParas.get("orgViewType");
        } else {
            String formId = this.getView().getFormShowParameter().getFormId();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            OrgProp org = (OrgProp)dataEntityType.getProperty("org");
            orgViewType = org.getOrgFunc();
        }

        return orgViewType;
    }

    /**
     * The serialized org waits in the page cache under newOrgValue. The confirm dialog is bound to
     * callback id switchmainorg, which confirmCallBack handles.
     */
    private void prompt(String newOrgValue) {
        /** 将新组织信息序列化的字符串存入页面缓存，用于回调函数确认切换组织时使用 */
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("newOrgValue", newOrgValue);
        this.getView()
            .showConfirm(
                ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？", "BillBizInfoPlugin_3", "scmc-plat-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("switchmainorg", this));
    }

    /**
     * 业务组织是否由其他单据下推的
     */
    private boolean isDraw() {
        // 下游单据（即当前下推单据实体标识）
        String formId = this.getView().getFormShowParameter().getFormId();
        // Returns true when any link-entry row of the current bill records a non-zero source bill
        // id. Forms with no link set, or whose link rows all have a null or zero source bill id,
        // return false.
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
        if (linkSet != null && linkSet.getItems() != null && !linkSet.getItems().isEmpty()) {
            ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
            DynamicObject billObj = getModel().getDataEntity();
            // The bill is parsed into an extended data set so that its link entry rows can be
            // found by entity key.
            dataSet.Parse(new DynamicObject[] {billObj}, (MainEntityType)billObj.getDataEntityType());
            for (LinkSetItemElement linkEntry : linkSet.getItems()) {
                ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
                if (rows != null && rows.length > 0) {
                    for (ExtendedDataEntity row : rows) {
                        if (haveSourceBillId(row.getDataEntity())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the source bill id through the row's link entry type. Both null and 0 count as having
     * no source bill.
     */
    private boolean haveSourceBillId(DynamicObject linkRow) {
        LinkEntryType linkType = (LinkEntryType)linkRow.getDataEntityType();
        Long sBillId = (Long)(linkType.getSBillIdProp().getValueFast(linkRow));
        if (sBillId != null && sBillId != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Caches whether the entity has the field as the string "true" or "false" in the page cache,
     * keyed by the bare field name, so the metadata check runs once per page. A blank entry means
     * the field has not been checked yet. Field names passed here must not equal the other
     * page-cache keys, such as isdraw or newOrgValue.
     */
    private Boolean existFieldCache(IDataModel bill, String fieldName) {
        MainEntityType dataEntityType = bill.getDataEntityType();
        Boolean existField = Boolean.FALSE;

        String cache = this.getPageCache().get(fieldName);
        if (StringUtils.isBlank(cache)) {
            existField = MetaDataHelper.isExistField(dataEntityType, fieldName);
            this.getPageCache().put(fieldName, existField.toString());
        } else {
            existField = Boolean.valueOf(cache);
        }
        return existField;
    }

}
