// Stand-in for the host platform: the base of the plug-ins of validation-option dialogs.
package kd.bos.metadata.entity.validation;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractValidationParamPlugin<T extends Validation> extends AbstractFormPlugin {
	public abstract boolean checkValidation(StringBuilder message);

	public abstract T getValidation();
}
