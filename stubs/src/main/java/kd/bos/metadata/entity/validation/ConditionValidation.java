// Stand-in for the host platform: a validation rule given by a condition.
package kd.bos.metadata.entity.validation;

public class ConditionValidation extends Validation {
	private String condition;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
