// Stand-in for the host platform: form configurations read from the metadata files.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import standin.Meta;

public class FormMetadataCache {
	public static FormConfig getFormConfig(String formId) {
		if (!Meta.exists(formId)) {
			return null;
		}
		return new FormConfig(Meta.form(formId).getString("app"), new LocaleString(Meta.form(formId).getString("name")));
	}
}
