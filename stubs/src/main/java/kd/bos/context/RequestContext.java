// Stand-in for the host platform: the current user, org and language, from the data file's "context".
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;
import standin.Store;

public class RequestContext {
	public static RequestContext get() {
		return new RequestContext();
	}

	private JSONObject context() {
		return Store.get().section("context");
	}

	public String getUserId() {
		return context().containsKey("userId") ? context().getString("userId") : "0";
	}

	public long getCurrUserId() {
		return Long.parseLong(getUserId());
	}

	public String getUserName() {
		return context().getString("userName");
	}

	public long getOrgId() {
		return context().getLongValue("orgId");
	}

	public Lang getLang() {
		return Lang.zh_CN;
	}
}
