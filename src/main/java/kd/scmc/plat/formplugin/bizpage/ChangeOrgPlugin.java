/*
 * Drives an organization-change dialog. registerListener hooks the org lookup and applies the
 * opener's orgViewType as the org field's function. beforeF7Select can limit the org list to orgs
 * the current user holds permission on for the source form. Clicking btnok runs confirm, which
 * returns org, dept, operatorgroup and operator to the parent and closes the dialog.
 */
package kd.scmc.plat.formplugin.bizpage;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDefValueProvider;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

@Deprecated
public class ChangeOrgPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgEdit orgEdit = getView().getControl("org");
        if(null != orgEdit)
            orgEdit.addBeforeF7SelectListener(this);
        
        // orgViewType is read during listener registration, so the org field is set up before it
        // is first used.
        Map<String,Object> customParas = this.getView().getFormShowParameter().getCustomParams();
        if (customParas.get("orgViewType") != null && orgEdit!=null){
            String orgViewType = (String) customParas.get("orgViewType");
            // The value must be a String; a different type makes this cast throw
            // ClassCastException.
            orgEdit.setOrgFunc(orgViewType);
        }
        Button btOK = getView().getControl("btnok");
        if(null != btOK){
            this.addClickListeners("btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Matching is case-insensitive on the control key because of the lowercase step.
        if ("btnok".equals(c.getKey().toLowerCase())) {
            this.confirm(evt);
        }
    }

    /**
     * Without an org nothing is returned and the dialog stays open. Unlike the customer and
     * supplier dialogs, the model values themselves are returned rather than their primary keys.
     */
    public void confirm(EventObject evt) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (this.getModel().getValue("org") == null) {
            return;
        }

        map.put("org", this.getModel().getValue("org"));
        map.put("dept", this.getModel().getValue("dept"));
        map.put("operatorgroup", this.getModel().getValue("operatorgroup"));
        map.put("operator", this.getModel().getValue("operator"));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (key.equalsIgnoreCase("org")) {
            // 原始单据的类型
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("sourceformid");
            // Without a source form id the org list is left unfiltered.
            if (StringUtils.isBlank(entityId))
                return;
            // 单据是否配置了新增权限
            if (isBindingAddNewPerm(entityId)) {
                // 获取有新增权限的组织
                long userId = Long.parseLong(RequestContext.get().getUserId());
                String appId = null;
                IDefValueProvider defValueProvider = this.getModel().getService(IDefValueProvider.class);
                QFilter orgFilter = null;
                // The result reports either permission on all orgs or the set of org ids the user
                // is permitted on for entityId.
                HasPermOrgResult hasPermOrgResult = ServiceFactory.getService(PermissionService.class).getAllPermOrgs(userId, appId, entityId, "47156aff000000ac");
                // A user with permission on all orgs gets no filter and sees the full list.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    if (!hasPermOrgResult.getHasPermOrgs().isEmpty()) {
                        Set<Long> idSet = new HashSet<Long>();
                        idSet.addAll(hasPermOrgResult.getHasPermOrgs());
                        orgFilter = new QFilter("id", "in", idSet);
                    } else {
                        // When the permitted set is empty, the filter becomes id = -1 rather than
                        // an in-clause over an empty set.
                        orgFilter = new QFilter("id", "=", -1);
                    }
                    // setQFilters replaces any earlier lookup filters with this single permission
                    // filter.
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    // 只显示有新增权限的组织
                    showParameter.getListFilterParameter().setQFilters(Collections.singletonList(orgFilter));
                }

            }
        }
    }

    /**
     * 判断指定单据是否有配置新增权限
     * @param entityId
     * @return
     */
    private boolean isBindingAddNewPerm(String entityId) {
        // The source form's binding setting decides whether beforeF7Select filters orgs at all.
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        return permissionService.isBindingAddNewPerm(entityId);
    }
}
