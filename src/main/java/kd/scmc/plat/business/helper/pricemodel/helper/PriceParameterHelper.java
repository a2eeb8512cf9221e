/*
 * Reads a single app parameter for an org, using the fixed app ids for sales and purchase
 * management.
 */
package kd.scmc.plat.business.helper.pricemodel.helper;

import java.util.Map;

import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * 取价相关的应用参数
 */
public class PriceParameterHelper {

	/**
	 * 销售管理（sm）应用在该组织下的参数值；未设置时返回null
	 */
	public static Object getSmAppParameter(Long orgId, String paramKey) {
		return getAppParameter("sm", orgId, paramKey);
	}

	/**
	 * 采购管理（pm）应用在该组织下的参数值；未设置时返回null
	 */
	public static Object getPmAppParameter(Long orgId, String paramKey) {
		return getAppParameter("pm", orgId, paramKey);
	}

	private static Object getAppParameter(String appId, Long orgId, String paramKey) {
		Map<String, Object> params = AppParameterServiceHelper.loadAppParameters(appId, orgId);
		// Both a missing parameter set and a missing key give null.
		return params == null ? null : params.get(paramKey);
	}
}
