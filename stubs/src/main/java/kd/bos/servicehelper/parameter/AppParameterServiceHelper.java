// Stand-in for the host platform: app parameters per org, from the data file's "appparams" section (app id -> org id -> {key: value}).
package kd.bos.servicehelper.parameter;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class AppParameterServiceHelper {
	/** The parameters the org set for the app; null when it set none. */
	public static Map<String, Object> loadAppParameters(String appId, Long orgId) {
		JSONObject app = appId == null ? null : Store.get().section("appparams").getJSONObject(appId);
		return app == null ? null : app.getJSONObject(String.valueOf(orgId));
	}
}
