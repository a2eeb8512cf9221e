/*
 * Resolves a form id to its form config and app id, loads that app's parameters for the org, and
 * returns the requested key. The result is null when the form config or the parameter map is
 * missing.
 */
package kd.scmc.plat.business.helper;

import java.util.Map;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * 应用参数
 */
public class AppParameterHelper {

	/**
	 * 表单所属应用在该组织下的参数值；应用或组织没有该参数时返回null
	 */
	public static Object getAppParameterByFormId(String formId, Long orgId, String paramKey) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		if (formConfig == null) {
			return null;
		}
		// Parameters are per app and org, so different orgs can return different values for the
		// same form and key.
		Map<String, Object> params = AppParameterServiceHelper.loadAppParameters(formConfig.getAppId(), orgId);
		return params == null ? null : params.get(paramKey);
	}
}
