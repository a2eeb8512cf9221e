/*
 * Edits one condition-validation rule in a dialog. The "ide_validateopt" form is embedded in the
 * FValidPanel container and handed the parsed "Rule" map and the caller's "MetaContext". The
 * embedded page's id is kept in the page cache under "ValidType_PageId", which showValidateOption
 * writes and returnData reads. When OK is clicked, returnData finds the embedded view's
 * AbstractValidationParamPlugin and lets it check its input. It then fills the plugin's
 * ConditionValidation with an id, rule type, description and level, returns it to the parent view
 * and closes.
 */
package kd.scmc.plat.formplugin.changemodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.entity.validation.Validation;

public class ValiditionEditPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String Key_Desc = "desc";
    private static final String Key_OK = "buttonok";
    private static final String FORMID_VALIDATE = "ide_validateopt";

    @Override
    public void initialize() {
        super.initialize();
        // Only the OK button is registered, so click receives no other control.
        addClickListeners(new String[] { Key_OK });
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // "Rule" is expected to be a JSON object string, parsed into a map that supplies
        // "Description" here and "Id" in returnData.
        Object ruleObj = getView().getFormShowParameter().getCustomParam("Rule");
        if (ruleObj != null) {
            Map<String, Object> rule = SerializationUtils.fromJsonString(ruleObj.toString(), Map.class);
            if (rule != null) {
                IDataModel model = getModel();

                // Passes the whole parsed map as the embedded form's "Parameter"; when "Rule" is
                // absent, null is passed instead.
                showValidateOption(rule);

                model.setValue(Key_Desc, rule.get("Description"));
            }
        }
        else {
            showValidateOption(null);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // The switch has only the OK case; any other key does nothing.
        switch (key) {
            case Key_OK:
                returnData();
        }
    }

    private void returnData() {
        Validation validation = null;

        IDataModel model = getModel();

        String validType = "FormValidType";
        String pageId = getPageCache().get("ValidType_PageId");
        IFormView optFormView = null;
        // With no cached page id, the view and plugin are null, and a new ConditionValidation is
        // used without any input check.
        if (pageId != null) {
            optFormView = getView().getView(pageId);
        }
        AbstractValidationParamPlugin<?> validateOptPlug = getValidateOptPlug(optFormView);

        ConditionValidation conditionValidation;
        if (validateOptPlug != null) {
            StringBuilder sBuilder = new StringBuilder();
            // checkValidation writes its message into the builder; a false result shows it as a
            // tip and keeps the dialog open.
            if (!validateOptPlug.checkValidation(sBuilder)) {
                getView().showTipNotification(sBuilder.toString());
                return;
            }
            conditionValidation = (ConditionValidation)validateOptPlug.getValidation();
        }
        else {
            conditionValidation = new ConditionValidation();
        }

        // A null validation from the plugin means nothing is returned and the dialog stays open.
        if (conditionValidation != null) {
            Object ruleObj = getView().getFormShowParameter().getCustomParam("Rule");
            if (ruleObj != null) {
                Map<String, Object> rule = SerializationUtils.fromJsonString(ruleObj.toString(), Map.class);
                if (rule != null) {
                    // A rule "Id" replaces any id the plugin set. When it is missing or blank, a
                    // fresh Uuid16 is assigned below.
                    conditionValidation.setId((String)rule.get("Id"));
                }
            }
            if (StringUtils.isBlank(conditionValidation.getId())) {
                conditionValidation.setId(Uuid16.create().toString());
            }
            conditionValidation.setRuleType(validType);
            // A blank description falls back to a localized default text.
            String desc = StringUtils.isBlank(model.getValue(Key_Desc)) ? 
                    ResManager.loadKDString("反写条件", "ValiditionEditPlugin_0", "scmc-plat-formplugin",new Object[0]) : model.getValue(Key_Desc).toString();
            // The description is stored as a LocaleString under the current language only.
            conditionValidation.setDescription(new LocaleString(Lang.get().toString(), desc));
            // The pre-condition is cleared and the level set to "2" on every returned rule.
            conditionValidation.setPreCondition(null);
            conditionValidation.setLevelId("2");

            // Data is sent to the parent before the dialog closes.
            getView().returnDataToParent(conditionValidation);
            getView().close();
        }
    }

    private void showValidateOption(Object parameter) {
        // A previously embedded page is closed by the client action "closeWindow" and its cache
        // entry removed, so the cache only ever holds the newest page id.
        String pageId = getPageCache().get("ValidType_PageId");
        if (pageId != null) {
            Map<String, Object> arg = new HashMap(2);
            arg.put("pageId", pageId);
            getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
            getPageCache().remove("ValidType_PageId");
        }
        List<Map<String, Object>> formContext = (List)getView().getFormShowParameter().getCustomParams().get("MetaContext");

        FormShowParameter paraSettings = new FormShowParameter();
        paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
        paraSettings.getOpenStyle().setTargetKey("FValidPanel");
        paraSettings.setFormId(FORMID_VALIDATE);
        paraSettings.setCustomParam("MetaContext", formContext);
        paraSettings.setCustomParam("Parameter", parameter);
        getView().showForm(paraSettings);

        // The page id is stored after showForm so that returnData can later find this embedded
        // view.
        getPageCache().put("ValidType_PageId", paraSettings.getPageId());
    }

    /**
     * Returns the first plugin of the embedded view that is an AbstractValidationParamPlugin. It
     * returns null when the view or its plugin proxy is missing, or when no plugin matches.
     */
    private AbstractValidationParamPlugin<?> getValidateOptPlug(IFormView view) {
        if (view == null)
            return null;
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (IFormPlugin plugin : proxy.getPlugIns()) {
                if ((plugin instanceof AbstractValidationParamPlugin)) {
                    return (AbstractValidationParamPlugin)plugin;
                }
            }
        }
        return null;
    }
}
