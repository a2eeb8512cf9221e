/*
 * Finds the org function of the app that owns a form. It goes from form config to app id to app
 * info, and returns null if either lookup finds nothing.
 */
package kd.scmc.plat.business.helper;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

/**
 * 业务应用
 */
public class BizAppHelper {

	/**
	 * 表单所属应用的组织职能，没有时返回null
	 */
	public static String getBizAppOrgFuncByFormId(String formId) {
		FormConfig config = FormMetadataCache.getFormConfig(formId);
		AppInfo app = config == null ? null : AppMetadataCache.getAppInfo(config.getAppId());
		return app == null ? null : app.getOrgFunc();
	}
}
