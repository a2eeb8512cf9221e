/*
 * Backs a formula-editing form for price conditions. Operator buttons, function-setting dialog
 * results and field-tree clicks insert text at the cursor in the expression field, and each
 * expression change is rendered into a readable form in ftranexpr. The field tree and the filter
 * grid are both built from the entity chosen in pricesourceentity, and they are rebuilt whenever
 * that choice changes. On save or submit, the grid's filter condition and the translated formula
 * are serialized back into the model as JSON.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Reads the field tree and filter grid from whatever pricesourceentity holds at the time of the
 * call, so none of the methods keep their own copy of the entity.
 */
public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener
{
	/**
	 * Callback id of a confirmation; answering "No" rebuilds the grid and tree for the current
	 * source entity.
	 */
	private static final String CHANGESOURCEBILL = "changesourcebill";

	public static final String CustParamKey_EntityNumber = "entitynumber";
	public static final String CustParamKey_FunctionTypes = "functiontypes";
	public static final String Key_FExpression = "fexpression";
	public static final String Key_FDescription = "fdescription";
	public static final String Key_FTranExpr = "ftranexpr";
	public static final String Key_FFilterGrid = "ffiltergrid";
	public static final String Key_TreeView = "tv_fields";
	public static final String Key_btnFunction = "btnfunction";
	public static final String Key_btnClr = "clr";
	public static final String Key_btnBackSpace = "backspace";

	@Override
	public void initialize()
	{
		super.initialize();

		// The click listeners cover the function, clear and backspace buttons plus fourteen
		// operator buttons, 17 in all; click() sends any other key straight to clickCompareButton.
		this.addClickListeners(Key_btnFunction, Key_btnClr, Key_btnBackSpace);
		this.addClickListeners("btnadd", "btnsubtraction", "btnmultiplication", "btndivison", "btnequal", "btnnotequal", 
				"btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor", "btnleft", "btnright");
		
		TreeView tv = (TreeView) this.getView().getControl(Key_TreeView);
		// Tree clicks insert the node id, meaning the field key rather than its caption;
		// tranExpression later maps keys back to captions.
		tv.addTreeNodeClickListener(this);

	}

	@Override
	public void beforeBindData(EventObject e)
	{
		super.beforeBindData(e);
		
		// The grid's columns have to be set before data binding so the control can show the saved
		// condition against the right fields.
		setFilterGrid();
	}

	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);

		String flsNodes = BuildTreeNode();
		if (StringUtils.isNotBlank(flsNodes))
		{
			// BuildTreeNode returns an empty string when no source entity is selected, and in that
			// case the existing tree is left as it is.
			fillTreeNodes(flsNodes);
		}
	}

	@Override
	public void click(EventObject evt)
	{
		super.click(evt);

		Control ctlSource = (Control) evt.getSource();
		if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), Key_btnFunction))
		{
			showFuncSetting();
		}
		else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), Key_btnClr))
		{
			// Clearing also resets the cursor to 0, so the next insert lands at the start of the
			// now-empty expression.
			this.getModel().setValue(Key_FExpression, "");
			FormulaEditHelper.setCursorIndex(this.getView(), Key_FExpression, 0);
		}
		else if (StringUtils.equalsIgnoreCase(ctlSource.getKey(), Key_btnBackSpace))
		{
			FormulaEditHelper.backSpaceExpression(this.getView(), Key_btnBackSpace, Key_FExpression);
		}else {
			//比较符号事件
			clickCompareButton(ctlSource.getKey());
		}
	}	

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);

		String key = ( (AbstractOperate) args.getSource() ).getOperateKey();

		if ("save".equals(key) || "submit".equals(key))
		{
			//将自定义FilterGrid的过滤规则保存到主表quotesourceconditon中
			FilterGrid grid = (FilterGrid)this.getControl(Key_FFilterGrid);
			// The grid's current state is stored as JSON in quotesourceconditon, separate from the
			// formula JSON in quoteconditon.
			FilterCondition condition = grid.getFilterGridState().getFilterCondition();
			
			String baseJsonStr = SerializationUtils.toJsonString(condition);			
			this.getModel().setValue("quotesourceconditon", baseJsonStr);
			
			//翻译表达式
			String formulaJson = (String) this.getModel().getValue("quoteconditon");
			// The filter part of the translation comes from the condition already stored in
			// quoteconditon, not from the grid state read above.
			CRFormula formula = deserialize(formulaJson);
			// Copies the current expression and description into the formula before translating,
			// so the translation matches what the user typed.
			getConditionObj(formula);
			try 
			{
				String tranExpr = tranFormula(formula);				
				formula.setExprTran(tranExpr);
			}
			catch (FormulaException exp)
			{
				// A FormulaException usually wraps the parser error, so its cause's message is
				// shown when there is one, and the save is cancelled.
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("【其他条件】中表达式有语法错误：%s。", "FormulaEdit_0", "scmc-plat-formplugin"), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
				args.setCancel(true);
				return;
			}
			catch (Throwable exp)
			{
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("【其他条件】中表达式有语法错误：%s。", "FormulaEdit_0", "scmc-plat-formplugin"), exp.getMessage()));
				args.setCancel(true);
				return;
			}
			// Written back only after a successful translation, because both error paths return
			// before this point.
			this.getModel().setValue("quoteconditon", SerializationUtils.toJsonString(formula));
		}
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent e)
	{
		FormulaEditHelper.insertExpression(this.getView(), Key_TreeView, Key_FExpression, e.getNodeId().toString());		
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent e)
	{
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		
		//表达式属性变化----》自动触发 翻译表达式 
		if (e.getProperty().getName().equalsIgnoreCase(Key_FExpression)) 
		{
			String expression = (String) this.getModel().getValue(Key_FExpression);
			
			String tranExpr = "";
			try 
			{
				// Errors here don't block anything: the error text is placed in ftranexpr instead
				// of the translation.
				tranExpr = tranExpression(expression);
			}
			catch (FormulaException exp)
			{
				tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
			}
			catch (Throwable exp)
			{
				tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "FormulaEdit_1", "bos-designer-plugin");
			}

			this.getModel().setValue(Key_FTranExpr, tranExpr);
		} 
		else if (e.getProperty().getName().equalsIgnoreCase("pricesourceentity"))//单据标识属性发生变化
		{
			// A new source entity changes the available fields, so the grid columns and the field
			// tree are rebuilt together.
			setFilterGrid();
			String flsNodes = BuildTreeNode();
			if (StringUtils.isNotBlank(flsNodes))
			{
				fillTreeNodes(flsNodes);
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
		super.closedCallBack(closedCallBackEvent);

		if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction))
		{
			// A blank return, such as a dialog closed without a choice, leaves the expression
			// unchanged.
			if (StringUtils.isBlank(closedCallBackEvent.getReturnData()))
			{
				return;
			}

			receiveFuncSetting((String) closedCallBackEvent.getReturnData());
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt)
	{
		super.confirmCallBack(evt);

		String key = evt.getCallBackId();
		switch (key) {
			case FormulaEdit.CHANGESOURCEBILL:
			{
				if ("No".equals(evt.getResultValue()))
				{
					setFilterGrid();
					String flsNodes = BuildTreeNode();
					if (StringUtils.isNotBlank(flsNodes))
					{
						fillTreeNodes(flsNodes);
					}
				}
			}break;
		}
	}
	
	/**
	 * A blank or missing JSON gives an empty CRCondition, so the result is never null and
	 * tranFormula's cast to CRCondition holds.
	 */
	protected CRFormula deserialize(String json) 
	{
		CRCondition condition;
		if (StringUtils.isBlank(json)) 
		{
			condition = new CRCondition();
		} 
		else 
		{
			condition = SerializationUtils.fromJsonString(json, CRCondition.class);
		}

		return condition;
	}
	
	protected void getConditionObj(CRFormula formulaObj)
	{
		String expression = (String) this.getModel().getValue(Key_FExpression);
		formulaObj.setExpression(expression);
		String desc = (String) this.getModel().getValue(Key_FDescription);
		formulaObj.setDescription(new LocaleString(desc));
	}

	/**
	 * description: 填充右侧属性树数据.
	 * @param strJson json串，TreeNode的json串
	 */
	void fillTreeNodes(String strJson)
	{
		// Every existing node is removed before the new root is added, so repeated rebuilds never
		// stack copies of the tree.
		TreeNode node = SerializationUtils.fromJsonString(strJson, TreeNode.class);
		TreeView tree = (TreeView) this.getView().getControl(Key_TreeView);
		tree.deleteAllNodes();

		tree.addNode(node);
	}
	
	/**
	 * 比较按钮
	 * @param compareKey 比较符号对应按钮的key
	 */
	private void clickCompareButton(String compareKey) {
		// Maps an operator button key to the text it inserts, for example btnlessequal to "<=" and
		// btnand to "and"; an unknown key leaves the text blank and nothing is inserted.
		String compareValue = "";
		switch (compareKey) {
		case "btnadd":
			compareValue = "+";
			break;
		case "btnsubtraction":
			compareValue = "-";
			break;
		case "btnmultiplication":
			compareValue = "*";
			break;
		case "btndivison":
			compareValue = "/";
			break;
		case "btnequal":
			compareValue = "=";
			break;
		case "btnnotequal":
			compareValue = "<>";
			break;

		case "btnlessthen":
			compareValue = "<";
			break;
			
		case "btnmorethen":
			compareValue = ">";
			break;
			
		case "btnlessequal":
			compareValue = "<=";
			break;

		case "btnmoreequal":
			compareValue = ">=";
			break;
			
		case "btnand":
			compareValue = "and";
			break;
		case "btnor":
			compareValue = "or";
			break;

		case "btnleft":
			compareValue = "(";
			break;
		case "btnright":
			compareValue = ")";
			break;

		default:
			break;
		}
		if(!StringUtils.isBlank(compareValue)) {
			FormulaEditHelper.insertExpression(this.getView(), compareKey, Key_FExpression, compareValue);
		}
	}

	protected String tranFormula(CRFormula formulaObj)
	{
		// Result is the readable expression, joined after the filter description when one exists;
		// for example, filter text "A" and expression text "B" give "A 且 B", using the localized
		// separator.
		String tranExpr = tranExpression(formulaObj.getExpression());

		//过滤规则翻译
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);						
		// Without the entitynumber custom parameter there is no metadata to describe the filter
		// rows, so only the expression is translated.
		if (StringUtils.isBlank(entityNumber)) 
		{
			return tranExpr;
		}
		
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		FilterCondition filterCondition= ((CRCondition)formulaObj).getFilterCondition();
		if (filterCondition != null && filterCondition.getFilterRow().size() > 0) 
		{		
			String[] scripts = new String[]{ "", "" };
			FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
			// Index 1 of the built script pair is taken as the readable filter description; a
			// blank description is dropped so there is no dangling separator.
			scripts= filterBuilder.buildFilterScript();
			List<String> descs = new ArrayList<>();
			if (StringUtils.isNotBlank(scripts[1])) 
			{
				descs.add(scripts[1]);
			}
			if (StringUtils.isNotBlank(tranExpr)) 
			{
				descs.add(tranExpr);
			}
			tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "ConditionEdit_0", "bos-designer-plugin"));			
		}	
		return tranExpr;
	}

	protected String tranExpression(String expression)
	{
		if (StringUtils.isBlank(expression))
		{
			return "";
		}
		
		String expressionDesc = expression;		

		//获取表达式参数
        String[] vars = new String[0];
        // With no variables there is nothing to rename, and the expression is returned as typed.
        vars = FormulaEngine.extractVariables(expression);
        
        if (vars.length == 0 || StringUtils.isBlank(vars[0]))
        {
        	return expressionDesc;
        }        
       
		//获取字段列表，用于查找变量的显示名称
		String json = BuildTreeNode();
		TreeNode rootNode = new TreeNode();
		if (StringUtils.isNotBlank(json))
		{
			rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);                             
		}
		
		List<String> orderVars = new ArrayList<String>(vars.length);
		for (String var : vars)
		{
			orderVars.add(var);
		}
		
		//排序，根据字符串的长度降序排序
		orderVars.sort(new Comparator<String>() 
		{
		    public int compare(String o1, String o2)
		    {
		        if (o1.length() > o2.length())
		        {
		            return -1;
		        }
		        
		        if (o1.length() < o2.length())
		        {
		            return 1;
		        }
		        
		        return o2.compareTo(o1);
		    }
		});
		
		//替换,标识存放规则（###1###,###2###...###n###)，因此要先存入到中间集合中
		//1.避免表达式中存在数字类型的表达式，将其左右加三个#临时存放
		//2.避免自定义编辑因表达式有重复信息，全局替换出现问题，如FTaxRate,FTaxRate1
		Map<String, String> tmpVariables = new HashMap<>(orderVars.size());
		int i = 1;
		for (String var : orderVars)
		{
			// Each placeholder is wrapped in ### on both sides, so ###1### cannot match inside
			// ###10###.
			String tempVariable = String.format("###%s###", String.valueOf(i));
			
			String varCaption = var;
			// If no node matches the variable key, the raw variable name is used as its caption.
			TreeNode node = rootNode.getTreeNode(var, 5);
			if (node != null) {
				varCaption = node.getText();
			}

			tmpVariables.put(tempVariable, varCaption);
			
			//全局替换，变量可能多次出现
			expressionDesc = expressionDesc.replace(var, tempVariable);
			i += 1;
		}
		
		//加三个#的字符串，转换成名称表达式
		for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet())
		{
			expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
		}

		return expressionDesc;
	}

	/**
	 * description: 公式设置
	 */
	private void showFuncSetting()
	{
		FunctionTypes functionTypes;
		// The function-type XML is built once and kept in the page cache; later openings of the
		// dialog reuse it.
		String funcsXML = this.getPageCache().get(CustParamKey_FunctionTypes);
		if (StringUtils.isBlank(funcsXML)) 
		{
			functionTypes = FunctionTypes.get();
			funcsXML = FunctionTypes.serializeToXML(functionTypes);
			this.getPageCache().put(CustParamKey_FunctionTypes, funcsXML);
		}
		
		String jsonNode = BuildTreeNode(); //序列化当前树，传递给树节点有变量的函数设计器
		String entityNumber = getEntityNumber();
		// The callback's action id is the function button key, which closedCallBack checks before
		// inserting the returned text.
		CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
		FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
	}
	
	/**
	 * description: 接收公式设置回传数据.
	 * @param funcSetting funcSetting
	 */
	private void receiveFuncSetting(String funcSetting)
	{
		FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_FExpression, funcSetting);
	}

	/**
	 * description: 构建属性树
	 * @return 属性树
	 */
	public String BuildTreeNode()
	{
		// Returns "" rather than null when no entity is selected, and callers test it with
		// isNotBlank.
		String number = getEntityNumber();
		if (number == null) {
			return "";
		}

		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);

		// The tree is rebuilt from metadata on every call, including each expression translation,
		// and it is not cached.
		TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);

		String flsNodes = SerializationUtils.toJsonString(treeNode);
		return flsNodes;
	}
	
	public String getEntityNumber()
	{
		// Returns null when pricesourceentity is empty; otherwise returns the selected entity's
		// number.
		DynamicObject sourceBill= (DynamicObject)this.getModel().getValue("pricesourceentity");
		if (sourceBill == null) 
		{
			return null;
		}
		
		String number = sourceBill.getString("number");
		return number;
	}
	
	public void setFilterGrid() {
		DynamicObject sourceBill= (DynamicObject)this.getModel().getValue("pricesourceentity");	
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl(Key_FFilterGrid);
		if (sourceBill == null) 
		{
			// With no source entity the grid gets no columns, so no filter rows can be built.
			filterGrid.setFilterColumns(Collections.EMPTY_LIST);
			return;
		}
		
		String number = sourceBill.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		// The metadata name is then used to look up the cached entity type, and the grid's columns
		// come from that type.
		String entityNumber = dataEntityType.getName();		
		if(StringUtils.isNotBlank(entityNumber)) 
		{	
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			EntityTypeUtil helper = new EntityTypeUtil();
			List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
			filterGrid.setFilterColumns(cols);
			filterGrid.setEntityNumber(entityNumber);
			// updateView sends the new columns and entity number to the client; without it the
			// grid would still show the old fields.
			this.getView().updateView(Key_FFilterGrid);
		}
	}
}
