// Stand-in for the host platform: the plug-in of the validation-option form ide_validateopt: one condition (an expression over the bill's fields, blank for none) that the formula engine must parse.
package kd.bos.designer.validation;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.metadata.entity.validation.AbstractValidationParamPlugin;
import kd.bos.metadata.entity.validation.ConditionValidation;

public class ConditionValidateOptPlugin extends AbstractValidationParamPlugin<ConditionValidation> {
	@Override
	public void afterCreateNewData(EventObject e) {
		Object rule = getView().getFormShowParameter().getCustomParam("Parameter");
		if (rule instanceof Map) {
			getModel().setValue("condition", ((Map<?, ?>) rule).get("Condition"));
		}
	}

	@Override
	public boolean checkValidation(StringBuilder message) {
		String condition = (String) getModel().getValue("condition");
		try {
			if (!StringUtils.isBlank(condition)) {
				FormulaEngine.extractVariables(condition);
			}
			return true;
		} catch (FormulaException e) {
			message.append(e.getMessage());
			return false;
		}
	}

	@Override
	public ConditionValidation getValidation() {
		ConditionValidation validation = new ConditionValidation();
		validation.setCondition((String) getModel().getValue("condition"));
		return validation;
	}
}
