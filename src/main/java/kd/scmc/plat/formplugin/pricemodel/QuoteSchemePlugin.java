/*
 * Drives the quote scheme form, where a price source bill and a quote bill are chosen and their
 * fields are mapped row by row in "entryentity", sort fields are listed in "pricesortentity" and a
 * filter on the source bill is kept in "filtergridap". Clicking a caption field builds a tree of
 * bill fields and opens the "botp_selectfield" picker as a modal form. closedCallBack then routes
 * the picked path through setCallBackResult into the current row. Replacing a bill that already
 * has dependent data first asks for confirmation. The old bill number waits in the page cache, so
 * confirmCallBack can either clear the dependent data or put the old value back. The filter grid's
 * live condition is copied into "quotesourceconditon" on save or submit, and beforeBindData reads
 * it back into the grid.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.DataSetHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.LicenseHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.QuoteHelper;
import kd.scmc.plat.common.enums.price.QuotePatternEnum;

/**
 * 报价方案:QuoteSchemePlugin
 *
 */
public class QuoteSchemePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Used only while building the sort field tree, to log the captions found for each numeric or
     * date field.
     */
    private static final Log log = LogFactory.getLog(QuoteSchemePlugin.class);
    /**
     * The picker reads its tree from the custom parameter named by SOURCETREENODES, and its close
     * result comes back through one of the three field callback ids below.
     */
    private static final String FORMID_SELECTFIELD = "botp_selectfield";// 树节点选择器名称
    /**
     * Both the field picker and the "botp_condition" form receive their serialized TreeNode under
     * this key.
     */
    private static final String SOURCETREENODES = "treenodes";
    /**
     * closedCallBack switches on these three ids, so each must match the one that showSrcFieldForm
     * attaches for the bill key it was given.
     */
    private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";
    private static final String CALLBACK_QUOTEFIELD = "quotefieldcallback";
    private static final String CALLBACK_SORTFIELD = "sortfieldcallback";
    /**
     * Callback ids given to the confirmation boxes; confirmCallBack uses them to tell a source
     * bill change from a quote bill change.
     */
    private static final String CHANGESOURCEBILL = "changesourcebill";
    private static final String CHANGEQUOTEBILL = "changequotebill";
    /**
     * Values passed as selectPart to setCallBackResult; they pick which columns get the result and
     * which path depth limit applies.
     */
    private static final String SELECT_QUOTESOURCE = "quoteSource";
    private static final String SELECT_QUOTE = "quote";
    private static final String SELECT_QUOTESORT = "quoteSort";
    /**
     * Matched with "not in" against the "number" column of the quote bill F7 list.
     */
    private static List<String> SALBILLS = Arrays.asList("sm_salorder", "im_saloutbill", "sm_quotationbill", "sm_delivernotice");
    private static List<String> PURBILLS = Arrays.asList("pm_purorderbill", "pm_transferbill", "im_purinbill", "pm_vmisettle", "pm_purapplybill", "pm_om_purorderbill", "pm_requirapplybill", "sctm_scpo");


    /**
     * The click listeners send the three caption fields and "sourcesetting" to click(), and the
     * toolbar goes to itemClick. Only "quoteentity" gets the F7 listener, so beforeF7Select runs
     * only for that field. If the control is missing, no F7 filter is added.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("sourcesignname");
        this.addClickListeners("quotesignname");
        this.addClickListeners("sortsignname");
        this.addClickListeners("sourcesetting");
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit quoteEntityEdit = (BasedataEdit) this.getView().getControl("quoteentity");
        if (quoteEntityEdit != null) {
            quoteEntityEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        //取价单据列表过滤(销售方案排除采购单据,采购方案排除销售单据)
        String fieldKey = e.getProperty().getName();
        // The cast assumes that the F7 opens a list form; the extra filter is appended to the
        // list's existing QFilters.
        ListShowParameter listParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "quoteentity":
                // The app's number decides. The "pms" app hides purchase bills and the
                // "pmp" app hides sales bills. Any other app gets no extra filter.
                String number = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? null : AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getNumber();
                // With no app id, number stays null, so neither branch matches and the list is
                // left unfiltered.
                if ("pms".equals(number)) {
                    QFilter addFilter = new QFilter("number", "not in", PURBILLS);
                    listParameter.getListFilterParameter().getQFilters().add(addFilter);
                } else if ("pmp".equals(number)) {
                    QFilter addFilter1 = new QFilter("number", "not in", SALBILLS);
                    listParameter.getListFilterParameter().getQFilters().add(addFilter1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // App id and form id are passed to LicenseHelper, which returns a map that decides whether
        // the form may open.
        String appId = e.getFormShowParameter().getAppId();
        String formId = e.getFormShowParameter().getFormId();
        if (e.getFormShowParameter() != null) {
            // 检查license
            Map<String, Object> result = LicenseHelper.checkLicense(appId, formId);
            // Only Boolean TRUE under "isCancel" stops the form; a missing or null entry lets it
            // open. The cancel message is taken from "cancelMessage" as a String.
            if (Boolean.TRUE.equals(result.get("isCancel"))) {
                e.setCancelMessage((String) result.get("cancelMessage"));
                e.setCancel(true);
                return;
            }

        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // The columns are set first and the stored value is bound second, so the grid knows the
        // source bill's fields before it receives the saved condition.
        super.beforeBindData(e);
        // 根据报价方案中的来源单据setFilterColumns
        this.sourceBillChanged("pricesourceentity", "filtergridap");
        this.bindUnParseCols("quotesourceconditon", "filtergridap");

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据取价模式设置字段匹配enable
        this.setMatchFlagEnable();

        // 启用按条件取价 默认设置
        boolean matchEnabled = true;
        // 保存之前单据不算改变
        boolean dataChanged = false;
        // Setting "enablematch" marks the model dirty, so the flag is reset right after; otherwise
        // a form that was only opened would count as changed.
        this.getModel().setValue("enablematch", matchEnabled);
        this.getModel().setDataChanged(dataChanged);
        ComboEdit orderEdit = (ComboEdit) this.getControl("order");
        // Because matchEnabled is always true here, the sort order column is always required. The
        // "use" field is always disabled, since dataChanged is false.
        orderEdit.setMustInput(matchEnabled);
        this.getView().setEnable(dataChanged, new String[]{"use"});
        // 预置的报价方案不能反审核
        if (Boolean.TRUE.equals(this.getModel().getValue("ispreset"))) {
            this.getView().setEnable(false, new String[]{"bar_unaudit"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取当前表单应用id
        if (StringUtils.isNotEmpty(this.getView().getFormShowParameter().getAppId())) {
            // The "pms" app defaults "use" to "sal". Every other app, including a missing app id,
            // defaults it to "pur".
            String number = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getNumber();
            if ("pms".equals(number)) {
                this.getModel().setValue("use", "sal");
            } else if ("pmp".equals(number)) {
                this.getModel().setValue("use", "pur");
            } else {
                this.getModel().setValue("use", "pur");
            }
        } else {
            this.getModel().setValue("use", "pur");
        }
        // The organisation defaults to the one in the current request context.
        this.getModel().setValue("org", Long.valueOf(RequestContext.get().getOrgId()));

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The three caption keys are compared in lower case. "sourcesetting" is compared as
        // written.
        Control control = (Control) evt.getSource();
        // 价格来源单据树签
        if ("sourcesignname".equals(control.getKey().toLowerCase())) {
            this.showBillTree("pricesourceentity");
        }
        // 取价单据树签
        if ("quotesignname".equals(control.getKey().toLowerCase())) {
            this.showBillTree("quoteentity");
        }
        // 排序字段树签
        if ("sortsignname".equals(control.getKey().toLowerCase())) {
            this.showSortBillTree();
        }
        // 按条件取价-条件设置
        if ("sourcesetting".equals(control.getKey())) {
            this.showCondition();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String barItemKey = evt.getItemKey();
        // Any toolbar item whose key equals "btnautomatchfield", ignoring case, fills empty quote
        // paths from the source paths.
        if (barItemKey.equalsIgnoreCase("btnautomatchfield")) {
            this.autoMatchFields();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change set entry is read. Its row index is used by the entry field cases
        // below and is not used for the header fields.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int row = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            // 显示切换单据确认提示框
            case "pricesourceentity":
                // 重新选择单据代码处理
                DynamicObject oldSource = (DynamicObject) oldValue;
                // When a bill replaces an earlier one, the old number is cached and a confirmation
                // may be shown. A first selection rebuilds the filter grid at once, because there
                // is nothing to lose.
                if (oldValue != null) {
                    this.getPageCache().put("pricesourceentityOldValue", oldSource.get("number").toString());
                    this.confirmSourceChange();
                } else {
                    this.sourceBillChanged("pricesourceentity", "filtergridap");
                    this.bindUnParseCols("quotesourceconditon", "filtergridap");
                }
                break;
            case "quoteentity":
                // 重新选择单据代码处理
                DynamicObject oldQuote = (DynamicObject) oldValue;
                if (oldValue != null) {
                    // Setting a quote bill for the first time needs no handling; only replacing or
                    // clearing one is confirmed.
                    this.getPageCache().put("priceQuoteOldValue", oldQuote.get("number").toString());
                    this.confirmQuoteChange();
                }
                break;
            case "quotepattern":
                // A new pattern clears the row's quote path, because the allowed quote path depth
                // depends on the pattern.
                this.changeQuotePattern(newValue.toString(), row);
                break;
            case "sourcesignname":
                // Clearing a caption to an empty string also drops its stored path. A null new
                // value leaves the path as it is.
                if (newValue != null && StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("sourcesign", null, row);
                }
                break;
            case "quotesignname":
                if (newValue != null && StringUtils.isEmpty(newValue.toString())) {
                    this.getModel().setValue("quotesign", null, row);
                }
                break;
            case "sortsignname":
                // Unlike the two cases above, a caption made only of whitespace also clears the
                // sort path.
                if (newValue != null && StringUtils.isBlank(newValue.toString())) {
                    this.getModel().setValue("sortsign", null, row);
                }
                break;
            case "enablematch":
                // Toggling "enablematch" is not treated as an edit, so it never prompts an unsaved
                // changes warning on its own.
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }

    /**
     * 取价模式为取价结果的行禁用字段匹配
     *
     */

    private void setMatchFlagEnable() {
        // Rows whose pattern is not RESULT keep their current enable state; this method only ever
        // disables.
        int rows = this.getModel().getEntryEntity("entryentity").getRowCount();
        for (int i = 0; i < rows; i++) {
            if (QuotePatternEnum.RESULT.getValue().equals(this.getModel().getValue("quotepattern", i))) {
                this.getView().setEnable(false, i, new String[]{"matchflag"});
            }
        }
    }

    private void confirmSourceChange() {
        DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity("entryentity");
        // Because && binds tighter than ||, the dialog appears when some mapping row has a path
        // set, when the grid's serialized condition is non-empty, or when any sort row exists. If
        // none of these hold, nothing more happens here.
        if (mappingEntry.size() > 0 && this.confirmMappingField() || StringUtils.isNotEmpty(this.getFilterGridCondition("filtergridap"))
                || this.getModel().getEntryRowCount("pricesortentity") > 0) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CHANGESOURCEBILL, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("切换或清除【价格来源单据】字段将会清空字段映射.价格来源字段值、其他条件和价格排序。是否继续修改？", "QuoteSchemePlugin_4", "scmc-plat-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBack);
        }
    }

    private void confirmQuoteChange() {
        DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity("entryentity");
        // Only the mapping paths depend on the quote bill, so the filter and sort entries are not
        // checked.
        if (mappingEntry.size() > 0 && this.confirmMappingField()) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CHANGEQUOTEBILL, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("切换或清除【取价单据】字段将会清空字段映射.取价单据字段值。是否继续修改？", "QuoteSchemePlugin_9", "scmc-plat-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBack);
        }
    }

    // 确认是否存在已设置的映射字段

    private Boolean confirmMappingField() {
        // Returns TRUE at the first row with a non-blank source or quote path; an empty entry
        // returns FALSE.
        DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : mappingEntry) {
            String source = entry.getString("sourcesign");
            String quote = entry.getString("quotesign");
            if (StringUtils.isNotBlank(source) || StringUtils.isNotBlank(quote)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // The grid state is written to the field only for save and submit. Grid edits are
        // therefore persisted only with those operations, and bindUnParseCols reads this field
        // back when binding.
        if ("save".equals(key) || "submit".equals(key)) {
            IDataModel model = this.getModel();
            String sourceFs = this.getFilterGridCondition("filtergridap");
            model.setValue("quotesourceconditon", sourceFs);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CHANGESOURCEBILL:
                if ("Yes".equals(evt.getResultValue())) {
                    // 清除字段/子单据信息
                    DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
                    // The values are set on the row objects themselves instead of through the
                    // model, so the entry view is refreshed explicitly afterwards.
                    for (int i = 0; i < entitys.size(); i++) {
                        entitys.get(i).set("sourcesignname", null);
                        entitys.get(i).set("sourcesign", null);
                    }
                    this.getView().updateView("entryentity");
                    // 重置价格排序
                    this.getModel().deleteEntryData("pricesortentity");
                    // After the sort entry is emptied, one blank row is created, so exactly one
                    // sort row remains.
                    this.getModel().createNewEntryRow("pricesortentity");
                    // 重置过滤器
                    this.getModel().setValue("quotesourceconditon", null);
                    // The stored condition was cleared just before, so the grid gets the new
                    // bill's columns and is rebound from an empty stored value.
                    this.sourceBillChanged("pricesourceentity", "filtergridap");
                    this.bindUnParseCols("quotesourceconditon", "filtergridap");
                    // 取价模式改变
                    this.setMatchFlagEnable();
                } else {
                    // 取消修改,回到原来的值
                    String pricesourceentityOldValue = this.getPageCache().get("pricesourceentityOldValue");
                    // Any result other than "Yes" restores the old value. Wrapping the set in
                    // beginInit and endInit keeps it from firing propertyChanged, which would ask
                    // for confirmation again.
                    this.getModel().beginInit();
                    this.getModel().setValue("pricesourceentity", pricesourceentityOldValue);
                    this.getModel().endInit();
                    this.getView().updateView("pricesourceentity");
                }
                break;
            case CHANGEQUOTEBILL:
                if ("Yes".equals(evt.getResultValue())) {
                    // 清除字段/子单据信息
                    DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
                    int size = entitys.size();
                    // Only the quote side of each mapping is cleared; source paths, filter and
                    // sort rows stay.
                    for (int i = 0; i < size; i++) {
                        entitys.get(i).set("quotesignname", null);
                        entitys.get(i).set("quotesign", null);
                    }
                    this.getView().updateView("entryentity");
                    // 取价模式改变
                    this.setMatchFlagEnable();
                } else {
                    // 取消修改,回到原来的值
                    String pricequoteOldValue = this.getPageCache().get("priceQuoteOldValue");
                    this.getModel().beginInit();
                    this.getModel().setValue("quoteentity", pricequoteOldValue);
                    this.getModel().endInit();
                    this.getView().updateView("quoteentity");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Returns "" when the grid control is absent, otherwise the JSON of the grid's current
     * condition. It is used by the change confirmation, on save and in buildFullFormula.
     */
    private String getFilterGridCondition(String gridName) {
        FilterGrid grid = (FilterGrid) this.getControl(gridName);
        if (grid == null) {
            return "";
        }
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        String jsonStr = SerializationUtils.toJsonString(condition);
        return jsonStr;
    }

    /**
     * 价格模式改变
     *
     * @param newValue
     * @param row
     */

    private void changeQuotePattern(String newValue, int row) {
        // 价格模式改变
        this.getModel().setValue("quotesign", null, row);
        // The caption is cleared together with the path, so the row never shows a caption for a
        // path that no longer exists.
        this.getModel().setValue("quotesignname", null, row);
        // CONDITION enables the match flag and fills it with "A" only when it is empty. RESULT
        // clears the flag and disables it. Any other pattern only clears the quote path.
        if (QuotePatternEnum.CONDITION.getValue().equals(newValue)) {
            this.getView().setEnable(true, row, new String[]{"matchflag"});
            if (this.getModel().getValue("matchflag", row) == null) {
                this.getView().setEnable(true, row, new String[]{"matchflag"});
                this.getModel().setValue("matchflag", "A", row);
            }
        } else if (QuotePatternEnum.RESULT.getValue().equals(newValue)) {
            this.getModel().setValue("matchflag", null, row);
            this.getView().setEnable(false, row, new String[]{"matchflag"});
        }
    }

    /**
     * 设置过滤器配置字段(价格来源单据)
     *
     * @param billName
     */

    private void sourceBillChanged(String billName, String filterGridap) {
        // billName is the key of a bill field. An empty field yields a null type, and the grid
        // then gets no columns.
        DynamicObject bill = (DynamicObject) this.getModel().getValue(billName);
        MainEntityType dataEntityType = null;
        if (bill != null) {
            String number = bill.getString("number");
            dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        }
        // 根据动态表单元数据设置
        this.setCols4FilterGrid(dataEntityType, filterGridap);
    }

    /**
     * 设置过滤器
     *
     */

    private void setCols4FilterGrid(MainEntityType entityType, String controlName) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(controlName);
        EntityTypeUtil helper = new EntityTypeUtil();
        // The entity number is set only when a type is known; with no type, only the column list
        // is emptied.
        if (entityType == null) {
            filterGrid.setFilterColumns(Collections.EMPTY_LIST);
        } else {
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        this.getView().updateView(controlName);
    }

    /**
     * 增加不可解析字段
     *
     * @param priceConditionField
     */

    private void bindUnParseCols(String priceConditionField, String gridap) {
        // The stored string is read straight from the data entity and converted by QuoteHelper.
        String priceSourceFsStr = this.getModel().getDataEntity().getString(priceConditionField);
        FilterCondition condition = QuoteHelper.convertStringToCondition(priceSourceFsStr);
        // A null conversion result becomes an empty condition, so the grid is reset instead of
        // keeping a stale value.
        if (condition == null) {
            condition = new FilterCondition();
        }
        // 设置不可解析字段
        FilterGrid reserveFilter = (FilterGrid) this.getControl(gridap);
        reserveFilter.SetValue(condition);
    }

    /**
     * 显示排序字段树
     */

    private void showSortBillTree() {
        // 价格排序字段tree生成
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        if (null == entries) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先填写字段映射分录。", "QuoteSchemePlugin_2", "scmc-plat-formplugin"));
            return;
        }
        DynamicObject quoteSrcType = (DynamicObject) this.getModel().getValue("pricesourceentity");
        if (quoteSrcType == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择价格来源单据。", "QuoteSchemePlugin_6", "scmc-plat-formplugin"));
            return;
        }
        // The sort picker offers only fields whose property type is Integer, BigDecimal or Date,
        // or a subclass of these. Each field becomes a pair of key and caption, and header fields
        // are listed before entry fields.
        String number = quoteSrcType.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        List<String[]> sortFieldsList = new ArrayList<>();
        List<String[]> sortEntryFieldsList = new ArrayList<>();
        allFields.forEach((k, v) -> {
            Class propertyType = v.getPropertyType();
            // A Long or String property fails all three checks and is left out.
            if (Integer.class.isAssignableFrom(propertyType) || BigDecimal.class.isAssignableFrom(propertyType)
                    || Date.class.isAssignableFrom(propertyType)) {
                String parentName = v.getParent().getName();
                // Fields whose parent is the bill itself, or whose parent name contains "lk",
                // count as header fields with a single-segment key.
                if (number.equals(parentName) || parentName.contains("lk")) {
                    String[] fields = new String[2];
                    String sourceSign = v.getName();
                    String sourceSignName = v.getDisplayName().getLocaleValue();
                    log.info("字段全路径===" + sourceSignName);
                    // The full caption is built only to be logged; the pair keeps the property's
                    // own display name.
                    String sourceSignName_origin = EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
                    log.info("字段原始全路径===" + sourceSignName_origin);
                    fields[0] = sourceSign;
                    fields[1] = sourceSignName;
                    sortFieldsList.add(fields);
                } else {
                    String[] entryFields = new String[2];
                    // Entry fields get a two-part key and caption. For example, field "qty" with
                    // caption "Quantity" in entry "billentry" with caption "Details" gives
                    // ["billentry.qty", "Details.Quantity"].
                    String sourceSign = parentName.concat(".").concat(v.getName());
                    String sourceSignName = v.getParent().getDisplayName().getLocaleValue().concat(".")
                            .concat(v.getDisplayName().getLocaleValue());
                    log.info("字段全路径===" + sourceSignName);
                    String sourceSignName_origin = EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
                    log.info("字段原始全路径===" + sourceSignName_origin);
                    entryFields[0] = sourceSign;
                    entryFields[1] = sourceSignName;
                    sortEntryFieldsList.add(entryFields);
                }
            }
        });

        // Header fields come first, so the tree shows them before the entry nodes.
        List<String[]> allSortFieldsList = new ArrayList<>(sortFieldsList.size() + sortEntryFieldsList.size());
        allSortFieldsList.addAll(sortFieldsList);
        allSortFieldsList.addAll(sortEntryFieldsList);
        if (allSortFieldsList.size() != 0) {
            this.buildSortFieldsTree(allSortFieldsList);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("价格来源单据中没有可参与排序的字段：参与排序的字段必须是数值型或日期型。",
                    "QuoteSchemePlugin_3", "scmc-plat-formplugin"));
        }
    }

    /**
     * 构建排序字段树
     *
     * @param allSortFieldsList
     */

    private void buildSortFieldsTree(List<String[]> allSortFieldsList) {
        // The root node takes the source bill's number as id and its name as text. Entry names are
        // remembered so that each entry gets one node.
        DynamicObject priceSource = (DynamicObject) this.getModel().getValue("pricesourceentity");
        String rootName = priceSource.getString("name");
        String rootNumber = priceSource.getString("number");
        TreeNode root = new TreeNode();
        root.setId(rootNumber);
        root.setText(rootName);
        ArrayList<String> entryNumbers = new ArrayList<>();
        for (String[] sortFields : allSortFieldsList) {
            String nodeNumber = sortFields[0];
            String nodeName = sortFields[1];
            // Keys and captions are split on "."; only the first two segments are used.
            String[] splitNumber = nodeNumber.split("\\.");
            if (splitNumber.length == 1) {
                // 非分录字段
                TreeNode child = new TreeNode();
                child.setText(nodeName);
                child.setId(nodeNumber);
                root.addChild(child);
            } else if (splitNumber.length > 1) {
                // 分录字段
                String[] splitName = nodeName.split("\\.");
                if (entryNumbers.contains(splitNumber[0])) {
                    // 重复元素
                    TreeNode child = root.getTreeNodeByText(splitName[0], 1);
                    // A later field of an already seen entry is attached under the entry node,
                    // which is found again by its caption at level 1.
                    TreeNode grandSon = new TreeNode();

                    grandSon.setId(splitNumber[1]);
                    grandSon.setText(splitName[1]);
                    log.info("字段分解路径ID===" + splitNumber[1]);
                    log.info("字段分解路径===" + splitName[1]);
                    child.addChild(grandSon);
                } else {
                    // 第一次遍历
                    TreeNode child = new TreeNode();
                    // The first field of an entry creates the entry node, and the entry number is
                    // recorded for the rows that follow.
                    child.setText(splitName[0]);
                    child.setId(splitNumber[0]);
                    root.addChild(child);
                    TreeNode grandSon = new TreeNode();
                    grandSon.setId(splitNumber[1]);
                    grandSon.setText(splitName[1]);
                    log.info("字段分解路径ID0===" + splitNumber[0]);
                    log.info("字段分解路径0===" + splitName[0]);
                    log.info("字段分解路径ID===" + splitNumber[1]);
                    log.info("字段分解路径===" + splitName[1]);
                    child.addChild(grandSon);
                    entryNumbers.add(splitNumber[0]);
                }
            }
        }
        root.setIsOpened(true);
        // If no child was attached, the picker is not opened.
        if (root.getChildren() == null) {
            return;
        }
        // The sort key routes the picker's result to CALLBACK_SORTFIELD, which writes into the
        // current sort row.
        this.showSrcFieldForm(root, "pricesortentity");
    }

    /**
     * 显示单据树
     *
     * @param selectBill 价格来源单据 pricesourceentity | 目标单据 quoteentity
     */

    public void showBillTree(String selectBill) {
        // selectBill is either "pricesourceentity" or "quoteentity"; any other value is treated as
        // the quote bill. The tree offers the selected bill's fields, narrowed by the field mapped
        // on the other side of the current row.
        DynamicObject bill = (DynamicObject) this.getModel().getValue(selectBill);
        String currentBill;
        String anotherBill = null;
        if ("pricesourceentity".equals(selectBill)) {
            currentBill = "pricesourceentity";
            anotherBill = "quoteentity";
            if (bill == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择价格来源单据。", "QuoteSchemePlugin_0", "scmc-plat-formplugin"));
                return;
            }

        } else {
            currentBill = "quoteentity";
            anotherBill = "pricesourceentity";
            if (bill == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择取价单据。", "QuoteSchemePlugin_1", "scmc-plat-formplugin"));
                return;
            }
        }
        // The method reads the same field again, so sourceBill is the bill checked above.
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(currentBill);
        String sourceNumber = sourceBill.getString("number");
        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(anotherBill);
        // 目标单据字段
        String targetFieldValue = "";
        MainEntityType targetEntityType = null;
        TreeNode treeNode = null;
        // When the other bill is not chosen, the method returns without opening the picker or
        // showing a message.
        if (targetBill != null) {
            String targetNumber = targetBill.getString("number");
            targetEntityType = MetadataServiceHelper.getDataEntityType(targetNumber);
            int row = this.getModel().getEntryCurrentRowIndex("entryentity");
            // For the source tree the counterpart is the row's quote path, and for the quote tree
            // it is the row's source path.
            targetFieldValue = (String) this.getModel().getValue("pricesourceentity".equals(currentBill) ? "quotesign" : "sourcesign", row);
            boolean includePKField = true;
            // The primary key field is included only when the selected bill's entity type has a
            // non-empty alias.
            if (StringUtils.isEmpty(sourceEntityType.getAlias())) {
                includePKField = false;
            }
            if (!"".equals(targetFieldValue) && targetFieldValue != null) {
                // The entry prefix is removed before the lookup. For example, "billentry.qty"
                // becomes "qty" when "billentry" is an entry property.
                targetFieldValue = this.subEntryField(targetFieldValue, targetEntityType);
                IDataEntityProperty targetProperty = DataSetHelper.findPropertys(targetEntityType, targetFieldValue);
                // A counterpart path that no longer resolves falls back to the full, unfiltered
                // field tree.
                if (targetProperty == null) {
                    PropTreeBuildOption option = new PropTreeBuildOption();
                    option.setIncludePKField(includePKField);
                    option.setOnlyPhysicsField(false);
                    treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
                } else {
                    // 目标单据字段若勾选了字段匹配
                    Boolean enablematch = (Boolean) this.getModel().getValue("enablematch");
                    // The Boolean is unboxed, so "enablematch" must hold a value. afterBindData
                    // always sets it to true.
                    if (enablematch) {
                        // 构建元数据树
                        BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, targetProperty);
                        parameter.setIncludePKField(includePKField);
                        parameter.setOnlyPhysicsField(false);
                        // 长整型不允许匹配高精度长整型，所以需要对长整型和高精度长整型处理
                        if (targetProperty instanceof LongProp) {
                            // For a LongProp target, the tree is built from the LongProp and
                            // BigIntProp match types instead of from the bill tree parameter.
                            PropTreeBuildOption option = new PropTreeBuildOption(null, LongProp.class);
                            option.addMatchedClassTypes(BigIntProp.class);
                            option.setOnlyPhysicsField(false);
                            option.setIncludePKField(includePKField);
                            treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
                        } else {
                            // 先转换为树节点
                            treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
                        }
                    } else {
                        PropTreeBuildOption option = new PropTreeBuildOption();
                        option.setIncludePKField(includePKField);
                        option.setOnlyPhysicsField(false);
                        treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
                    }
                }
            } else {
                // 目标单据字段为空
                PropTreeBuildOption option = new PropTreeBuildOption();
                option.setIncludePKField(includePKField);
                option.setOnlyPhysicsField(false);
                treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
            }

            // 去除“基础资料”的id字段节点
            this.removeIDNodeFromTree(treeNode, sourceEntityType);
            // The tree passes through removeIDNodeFromTree before it is serialized for the picker.
            this.showSrcFieldForm(treeNode, selectBill);
        }
    }

    /**
     * 打开单据字段选择器
     *
     * @param billName
     */

    private void showSrcFieldForm(TreeNode billNode, String billName) {
        // The tree goes to the picker as JSON under SOURCETREENODES, and the form opens modal.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put(SOURCETREENODES, nodesJson);
        // A bill key outside the three handled ones sets no close callback, so the picker's result
        // would never reach closedCallBack.
        if ("pricesourceentity".equals(billName)) {
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SOURCEFIELD));
        } else if ("quoteentity".equals(billName)) {
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_QUOTEFIELD));
        } else if ("pricesortentity".equals(billName)) {
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SORTFIELD));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A missing action id or a null return value, for example when the picker is closed
        // without a choice, leaves the model unchanged.
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.isEmpty(actionId)) {
            return;
        }
        if (returnData != null) {
            // A string result is split on "." and its last segment is checked. If it equals the id
            // of either chosen bill, or "billhead", the result becomes "id", meaning the bill's
            // own primary key.
            if (returnData instanceof String) {// 选中单据本身节点时替换为id
                String returnDataStr = (String) returnData;
                String[] returnDataArray = returnDataStr.split("\\.");
                DynamicObject quoteSrcType = (DynamicObject) this.getModel().getValue("pricesourceentity");
                DynamicObject quoteQuoteType = (DynamicObject) this.getModel().getValue("quoteentity");
                if (returnDataArray != null && returnDataArray.length > 0) {
                    if (quoteSrcType != null && quoteSrcType.get("id").equals(returnDataArray[returnDataArray.length - 1])) {
                        returnData = "id";
                    } else if ("billhead".equals(returnDataArray[returnDataArray.length - 1])) {
                        returnData = "id";
                    } else if (quoteQuoteType != null && quoteQuoteType.get("id").equals(returnDataArray[returnDataArray.length - 1])) {
                        returnData = "id";
                    }
                }
            }
            switch (actionId) {
                case CALLBACK_SOURCEFIELD:
                    // Source and quote picks resolve their paths against their own bills. A sort
                    // pick resolves against the price source bill.
                    this.setCallBackResult(returnData, SELECT_QUOTESOURCE, "pricesourceentity");
                    break;
                case CALLBACK_QUOTEFIELD:
                    this.setCallBackResult(returnData, SELECT_QUOTE, "quoteentity");
                    break;
                case CALLBACK_SORTFIELD:
                    this.setCallBackResult(returnData, SELECT_QUOTESORT, "pricesourceentity");
                    break;
                case "sourcesetting":
                    // 保存不可解析的条件
                    FilterCondition condition = QuoteHelper.convertFullStringToCondition((String) returnData);
                    // The returned string is the full condition. Its filter part goes into
                    // "quotesourceconditon" for the grid, and the whole string goes into
                    // "quoteconditon"; buildFullFormula later merges the two again.
                    if (condition == null) {
                        condition = new FilterCondition();
                    }
                    this.getModel().setValue("quotesourceconditon", SerializationUtils.toJsonString(condition));
                    this.getModel().setValue("quoteconditon", returnData);
                    // 绑定不可解析的条件字段分录
                    this.bindUnParseCols("quotesourceconditon", "filtergridap");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 单据字段选择器返回值处理
     *
     * @param returnData 返回值
     * @param selectPart 哪个选择树
     * @param billModel  价格来源单据 | 取价单据
     */

    private void setCallBackResult(Object returnData, String selectPart, String billModel) {
        // The selected bill's primary key is cast to String and used as the entity number to load
        // its metadata.
        String fieldId = returnData.toString();
        // 获取当前选中的单据信息
        Object srcBill = this.getModel().getValue(billModel);
        String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        // 获取字段全路径名称
        String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, fieldId);
        // The caption is built from the path as the picker returned it, before the path is
        // expanded with parent entry names.
        String[] split = fieldId.split("\\.");
        String tempFieldId = split[0];
        // Only the first segment is looked up. If it is found, the parent chain is prefixed to the
        // whole path. For example, "qty" under "billentry" becomes "billentry.qty", and
        // isEntryField is set because the parent is not the bill.
        IDataEntityProperty findProperty = srcBillMainType.findProperty(tempFieldId);
        boolean isEntryField = false;
        if (findProperty != null) {
            String parentName = findProperty.getParent().getName();
            fieldId = this.getEntryFullField(srcBillMainType, fieldId, srcBillId, parentName);
            // 不等于单据，则是分录字段
            if (!srcBillId.equals(parentName)) {
                isEntryField = true;
            }
        }
        String[] fieldIds = fieldId.split("\\.");
        // 获取当前选中行行号
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        String quotePattern = (String) this.getModel().getValue("quotepattern", row);
        // 4级及以内字段
        if (SELECT_QUOTESOURCE.equals(selectPart) || (SELECT_QUOTE.equals(selectPart) && QuotePatternEnum.CONDITION.getValue().equals(quotePattern))) {
            // A source path, or a quote path in CONDITION mode, may have at most four segments. A
            // sort path has no depth check.
            if (fieldIds != null && fieldIds.length > 4) {
                throw new KDBizException(ResManager.loadKDString("请选择小于四级的字段。", "QuoteSchemePlugin_5", "scmc-plat-formplugin"));
            }
        }
        // 作为取价结果时，只能选择取价单据本身的字段
        else if (SELECT_QUOTE.equals(selectPart) && QuotePatternEnum.RESULT.getValue().equals(quotePattern)) {
            // In RESULT mode a header field must be one segment and an entry field two. For
            // example, "billentry.qty" passes and "billentry.material.number" is rejected. The
            // exception stops the method before anything is written to the model.
            if ((isEntryField && fieldIds.length > 2) || (!isEntryField && fieldIds.length > 1)) {
                throw new KDBizException(ResManager.loadKDString("作为取价结果请选择取价单据本身的字段。", "QuoteSchemePlugin_7",
                        "scmc-plat-formplugin"));
            }
        }

        if (SELECT_QUOTESOURCE.equals(selectPart)) {
            // 添加选中的字段名称与值到模型
            this.getModel().setValue("sourcesignname", fieldCaption, row);
            this.getModel().setValue("sourcesign", fieldId, row);
        } else if (SELECT_QUOTE.equals(selectPart)) {
            this.getModel().setValue("quotesignname", fieldCaption, row);
            this.getModel().setValue("quotesign", fieldId, row);
        } else if (SELECT_QUOTESORT.equals(selectPart)) {
            // A sort pick writes into the current row of the sort entry instead of the mapping
            // row, and resets the order to "A".
            row = this.getModel().getEntryCurrentRowIndex("pricesortentity");
            this.getModel().setValue("sortsignname", fieldCaption, row);
            this.getModel().setValue("sortsign", fieldId, row);
            this.getModel().setValue("order", "A", row);
        }

    }

    /**
     * 自动匹配字段
     */

    public void autoMatchFields() {
        // Only rows that have a source path and no quote path are filled. Rows with a quote path
        // already set are never overwritten. Missing bills end the method silently.
        DynamicObject source = (DynamicObject) this.getModel().getValue("pricesourceentity");
        DynamicObject target = (DynamicObject) this.getModel().getValue("quoteentity");
        if (source == null || target == null) {
            return;
        }
        String sourceNumber = source.getString("number");
        String targetNumber = target.getString("number");
        MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(sourceNumber);
        MainEntityType tgtMainType = EntityMetadataCache.getDataEntityType(targetNumber);
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // 对字段映射表的取价字段赋值
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String sourceFieldKey = (String) this.getModel().getValue("sourcesign", rowIndex);
            if (StringUtils.isBlank(sourceFieldKey)) {
                continue;
            }
            String targetFieldKey = (String) this.getModel().getValue("quotesign", rowIndex);
            if (StringUtils.isNotBlank(targetFieldKey)) {
                continue;
            }

            // For a dotted path only the second segment is used. For example, "billentry.qty"
            // gives "qty", and "billentry.material.number" gives "material".
            String[] split = sourceFieldKey.split("\\.");
            String tempSourceFieldKey = sourceFieldKey;
            if (split.length > 1) {
                tempSourceFieldKey = split[1];
            }
            // The same key is looked up in both bills. A key found only in the source bill has no
            // target and is skipped.
            DynamicProperty sourceField = (DynamicProperty) srcMainType.findProperty(tempSourceFieldKey);
            DynamicProperty targetField = (DynamicProperty) tgtMainType.findProperty(tempSourceFieldKey);

            // The target class must match the source field; a null source fails isInstance, so
            // getAlias is reached only for a found source. A source field with a blank alias is
            // skipped.
            if (targetField == null || !targetField.getClass().isInstance(sourceField) || StringUtils.isBlank(sourceField.getAlias())) {
                continue;
            }
            String fieldId = targetField.getName();
            // The target path is expanded with its parent entries, the same way setCallBackResult
            // does it.
            IDataEntityProperty findProperty = tgtMainType.findProperty(fieldId);
            if (findProperty != null) {
                String parentName = findProperty.getParent().getName();
                fieldId = this.getEntryFullField(tgtMainType, fieldId, targetNumber, parentName);
            }
            // 获取字段名
            String targetFieldName = EntityParseHelper.buildPropFullCaption(targetField);
            // The caption is taken from the target property itself, not from the picker's tree.
            this.getModel().setValue("quotesign", fieldId, rowIndex);
            this.getModel().setValue("quotesignname", targetFieldName, rowIndex);
        }
    }

    /**
     * 减分录名称
     *
     * @param fieldKey
     * @return
     */

    private String subEntryField(String fieldKey, MainEntityType mainType) {
        // A null entity type returns the key unchanged.
        if (mainType == null) {
            return fieldKey;
        }
        String[] split = fieldKey.split("\\.");
        if (split.length > 1) {
            IDataEntityProperty tempProperty = mainType.findProperty(split[0]);
            // Only a leading segment that names an entry property is dropped. For example,
            // "material.number" stays as it is when "material" is not an entry.
            if (tempProperty instanceof EntryProp) {
                List<String> list = new ArrayList<>(split.length);
                for (int i = 0; i < split.length; i++) {
                    list.add(split[i]);
                }
                list.remove(0);
                fieldKey = StringUtils.join(list.toArray(), ".");
            }
        }
        return fieldKey;
    }

    /**
     * 显示条件
     */

    private void showCondition() {
        // 价格来源单据元数据
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("pricesourceentity");
        // The condition form needs a price source bill; without one, only a tip is shown.
        if (sourceBill == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择价格来源单据。", "QuoteSchemePlugin_0", "scmc-plat-formplugin"));
            return;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBill.getString("number"));
        // 已设置条件
        String conditionJson = this.buildFullFormula();
        // 字段树节点
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        // The condition form gets the full bill tree with no match narrowing.
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String flsNodes = SerializationUtils.toJsonString(treeNode);
        // The callback id "sourcesetting" matches the click key, and closedCallBack handles it by
        // storing both the filter part and the full condition.
        this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "sourcesetting");
    }

    /**
     * 打开条件设置动态表单
     *
     * @param conditionJson
     * @param entityNumber
     * @param fieldNodes
     * @param sourceCtrlKey
     */

    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        // The form receives the merged formula, the entity number and the tree JSON, and opens
        // modal.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put(SOURCETREENODES, fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);

    }

    /**
     * 构建完整公式(可解析条件+不可解析条件)
     *
     * @return
     */

    private String buildFullFormula() {
        // An existing full condition is deserialized into a CRCondition, and an empty one starts
        // from a new CRCondition.
        String fullFormula = (String) this.getModel().getValue("quoteconditon");
        String conditionJson;
        String filterFormula = this.getFilterGridCondition("filtergridap");
        if (StringUtils.isNotEmpty(fullFormula)) {
            CRCondition crCondition = SerializationUtils.fromJsonString(fullFormula, CRCondition.class);
            // In both branches the filter part is replaced by the grid's live state, so edits made
            // in the grid since the last save appear in the condition form.
            FilterCondition fc = QuoteHelper.convertStringToCondition(filterFormula);
            crCondition.setFilterCondition(fc);
            conditionJson = SerializationUtils.toJsonString(crCondition);
        } else {
            CRCondition crCondition = new CRCondition();
            FilterCondition fc = QuoteHelper.convertStringToCondition(filterFormula);
            crCondition.setFilterCondition(fc);
            conditionJson = SerializationUtils.toJsonString(crCondition);
        }
        return conditionJson;
    }

    /**
     * 移除基础资料的id节点
     *
     * @param treeNode
     * @param entityType
     */

    private void removeIDNodeFromTree(TreeNode treeNode, MainEntityType entityType) {
        // A node without children ends the recursion.
        if (treeNode.getChildren() == null) {
            return;
        }
        if (treeNode.getChildren().size() > 0) {
            int size = treeNode.getChildren().size();
            // The loop runs backwards, so removing a child by index never shifts a child that has
            // not been visited yet.
            for (int i = size - 1; i >= 0; i--) {
                TreeNode childNode = treeNode.getChildren().get(i);
                if (childNode.getId().endsWith(".id")) {
                    // A child whose id ends in ".id" is removed unless its parent resolves to an
                    // entry property, so entry row ids stay selectable.
                    if (!(DataSetHelper.findPropertys(entityType, childNode.getParentid()) instanceof EntryProp)) {
                        treeNode.getChildren().remove(i);
                        continue;
                    }
                }
                IDataEntityProperty property = DataSetHelper.findPropertys(entityType, childNode.getId());
                // Material fields are handled separately: depending on the base entity, their text
                // is labelled and their subtree is trimmed.
                if (property instanceof MaterielProp) {
                    String baseEntityId = ((MaterielProp) property).getBaseEntityId();
                    // 扩展物料处理
                    if("bd_materialinventoryinfo".equals(baseEntityId) || "bd_materialpurchaseinfo".equals(baseEntityId)
                            || "bd_materialsalinfo".equals(baseEntityId)){
                        // For the three extended material entities, the node text gets the
                        // entity's display name in brackets.
                        MainEntityType materialEntity = MetadataServiceHelper.getDataEntityType(baseEntityId);
                        // 节点名称追加物料实体名
                        String materialExtraName = "(" + materialEntity.getDisplayName().toString() + ")";
                        childNode.setText(childNode.getText() + materialExtraName);
                        // The loop assumes that an extended material node always has children.
                        int subSize = childNode.getChildren().size();
                        // 物料的物料编码、名称、id不显示
                        String parentID = childNode.getId();
                        // The material's own number, name and id children are removed, and
                        // children backed by a bd_material master data property get a master data
                        // label.
                        for (int j = subSize - 1; j >= 0; j--) {
                            TreeNode subChildNode = childNode.getChildren().get(j);
                            if ((parentID + ".number").equals(subChildNode.getId())) {
                                childNode.getChildren().remove(j);
                            }else if((parentID + ".name").equals(subChildNode.getId())){
                                childNode.getChildren().remove(j);
                            }else if ((parentID + ".id").equals(subChildNode.getId())) {
                                childNode.getChildren().remove(j);
                            }
                            // 子节点为物料主数据时追加名称
                            IDataEntityProperty subProperty = DataSetHelper.findPropertys(entityType, subChildNode.getId());
                            if (subProperty instanceof MasterBasedataProp) {
                                String subBaseEntityId = ((MasterBasedataProp) subProperty).getBaseEntityId();
                                if ("bd_material".equals(subBaseEntityId)) {
                                    String subMaterialExtraName = ResManager.loadKDString("物料主数据", "QuoteSchemePlugin_8", "scmc-plat-formplugin");
                                    subChildNode.setText(subChildNode.getText() + "(" + subMaterialExtraName + ")");
                                }
                            }

                        }
                        // The subtree is then processed again, so ".id" nodes deeper inside it are
                        // removed by the same rules.
                        removeIDNodeFromTree(childNode, entityType);
                    }else if("bd_material".equals(baseEntityId)){
                        // 物料主数据节点追加名称
                        String subMaterialExtraName = ResManager.loadKDString("物料主数据", "QuoteSchemePlugin_8", "scmc-plat-formplugin");
                        // A plain bd_material field only gets its label in brackets before the
                        // recursion.
                        String materialExtraName = "(" + subMaterialExtraName + ")";
                        childNode.setText(childNode.getText() + materialExtraName);
                        this.removeIDNodeFromTree(childNode, entityType);
                    }
                } else {
                    // Material fields with any other base entity get no recursion, so their
                    // subtree keeps its nodes unchanged.
                    removeIDNodeFromTree(childNode, entityType);
                }
            }
        }
    }

    /**
     * Replaces the second "."-separated segment of each node's text with a material label and
     * repeats this for every descendant. Each text must contain at least one "."; otherwise index
     * 1 does not exist. For example, "A.B.C" becomes "A.<label>.C".
     */
    private void resetMaterialName(TreeNode subChildNode){
        String subChildNodeText = subChildNode.getText();
        String[] subChildNodeStrs = subChildNodeText.split("\\.");
        subChildNodeStrs[1] = ResManager.loadKDString("物料", "QuoteSchemePlugin_10", "scmc-plat-formplugin");
        subChildNodeText = String.join(".",subChildNodeStrs);
        subChildNode.setText(subChildNodeText);
        List<TreeNode> subNextLevelNodes = subChildNode.getChildren();
        if (subNextLevelNodes != null) {
            for (int s = 0; s < subNextLevelNodes.size(); s++) {
                resetMaterialName(subNextLevelNodes.get(s));
            }
        }


    }

    /**
     * 获取全路径字段
     *
     * @param tgtMainType
     * @param fieldId
     * @param srcBillId
     * @param parentName
     * @return
     */

    private String getEntryFullField(MainEntityType tgtMainType, String fieldId, String srcBillId, String parentName) {
        // Parent names are prefixed until the chain reaches the bill itself. For example, "qty" in
        // "billentry" of bill "sm_salorder" becomes "billentry.qty", and "qty" in "subentry" under
        // "billentry" becomes "billentry.subentry.qty". A field whose parent is already the bill
        // is returned unchanged.
        while (!srcBillId.equals(parentName)) {
            fieldId = parentName.concat(".").concat(fieldId);
            // Each entry name on the chain must resolve to a property in the given type.
            IDataEntityProperty parentProp = tgtMainType.findProperty(parentName);
            // 没有上级时结束
            if (parentProp.getParent() == null) {
                break;
            }
            // The loop climbs one level per pass, so it ends at the bill or at a property with no
            // parent.
            parentName = parentProp.getParent().getName();
        }
        return fieldId;
    }

}
