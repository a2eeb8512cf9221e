// Stand-in for the host platform: a validation rule of a form.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class Validation {
	private String id;
	private boolean enabled;
	private String ruleType;
	private LocaleString description;
	private Object preCondition;
	private String levelId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}

	public Object getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(Object preCondition) {
		this.preCondition = preCondition;
	}

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}
}
