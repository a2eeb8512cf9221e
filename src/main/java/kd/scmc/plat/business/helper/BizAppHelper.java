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
	 * 表单所属业务应用的组织职能，找不到时返回null
	 */
	public static String getBizAppOrgFuncByFormId(String formId) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		AppInfo appInfo = formConfig == null ? null : AppMetadataCache.getAppInfo(formConfig.getAppId());
		return appInfo == null ? null : appInfo.getOrgFunc();
	}
}
