// Stand-in for the host platform: apps, from the data file's "apps" section (id -> {number, orgFunc}); an unknown id is its own number.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class AppMetadataCache {
	public static AppInfo getAppInfo(String appId) {
		if (appId == null) {
			return null;
		}
		JSONObject app = Store.get().section("apps").getJSONObject(appId);
		if (app == null) {
			return new AppInfo(appId, appId, null);
		}
		return new AppInfo(appId, app.getString("number"), app.getString("orgFunc"));
	}
}
