/*
 * Drives a dialog for choosing a serial number rule for a material. The caller passes material,
 * snrule, size and some pass-through keys as custom parameters. afterCreateNewData loads these
 * into the model and previews the rule. The snrule picker lists only rules with useinserial set.
 * Changing snrule recomputes the example and its length. Pressing btnok returns the chosen values
 * plus the untouched pass-through keys to the parent and closes the dialog.
 */
package kd.scmc.plat.formplugin.tpl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.sbd.business.helper.LotCodeRuleHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@Deprecated
public class ChooseSnCodePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The four keys below are not used in the model; they are read from the caller and echoed back
     * on btnok.
     */
    private static final String KEY_ENTRYFIELD = "entryfield";
    private static final String KEY_SNENTRYFIELD = "snentryfield";
    private static final String KEY_SN = "sn";
    private static final String KEY_BLANKSIZE = "blanksize";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        addClickListeners("btnok");
        // The dialog layout must contain snrule, because the cast result is used without a null
        // check.
        BasedataEdit rule = (BasedataEdit)this.getControl("snrule");
        rule.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // size comes from the caller and must be an Integer; 0 means no more serials are needed,
        // which shows a tip.
        int size = (Integer)params.get("size");
        if (size == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("已经录入了足够数量的序列号，不需要再生成。", "ChooseSnCodePlugin_0", "scmc-plat-formplugin"));
        }

        // -1 is stored as 0 without the tip; for example, -1 becomes 0 silently, while 0 also
        // becomes 0 but warns first.
        if (size == -1) {
            size = 0;
        }

        this.getModel().setValue("snrule", params.get("snrule"));
        this.getModel().setValue("material", params.get("material"));
        this.getModel().setValue("size", size);
        // The rule's entry rows build a sample code; its string length is stored, so a
        // 12-character example sets length to 12.
        if (params.get("snrule") != null) {
            DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(params.get("snrule"), "bd_lotcoderule");
            String exampleValue = LotCodeRuleHelper.buildExampleData(
                    codeRule.getDynamicObjectCollection("entryentity"));
            this.getModel().setValue("example", exampleValue);
            this.getModel().setValue("length", exampleValue.length());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey)
        {
            case "snrule":
                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                // Only rules flagged useinserial are offered, whatever filter the list had before.
                QFilter filter = new QFilter("useinserial", "=", Boolean.TRUE);
                param.getListFilterParameter().setFilter(filter);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                // A missing rule keeps the dialog open and sends nothing back.
                if (this.getModel().getValue("snrule") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("序列号规则为空，请选择序列号规则。", "ChooseSnCodePlugin_1", "scmc-plat-formplugin"));
                    return;
                }
                Map<String, Object> param = new HashMap<>();
                param.put("material", this.getModel().getValue("material"));
                param.put("snrule", this.getModel().getValue("snrule"));
                param.put("size", this.getModel().getValue("size"));
                param.put(KEY_BLANKSIZE, this.getView().getFormShowParameter().getCustomParam(KEY_BLANKSIZE));
                param.put(KEY_ENTRYFIELD, this.getView().getFormShowParameter().getCustomParam(KEY_ENTRYFIELD));
                param.put(KEY_SNENTRYFIELD, this.getView().getFormShowParameter().getCustomParam(KEY_SNENTRYFIELD));
                param.put(KEY_SN, this.getView().getFormShowParameter().getCustomParam(KEY_SN));
                // size is taken from the model, so an edited value is returned; the other four
                // keys go back exactly as received.
                this.getView().returnDataToParent(param);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object value = e.getChangeSet()[0].getNewValue();
        // An empty new value returns early, so clearing snrule leaves the previous example and
        // length on screen.
        if (ObjectUtils.isEmpty(value)) {
            return;
        }
        String key = e.getProperty().getName();
        switch(key) {
            case "snrule":
                DynamicObject rule = (DynamicObject)value;
                // The rule is reloaded by primary key so that its entry rows are available for
                // building the example.
                DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bd_lotcoderule");
                String exampleValue = LotCodeRuleHelper.buildExampleData(
                        codeRule.getDynamicObjectCollection("entryentity"));
                this.getModel().setValue("example", exampleValue);
                this.getModel().setValue("length", exampleValue.length());
                break;
            default:
                break;
        }
    }
}
