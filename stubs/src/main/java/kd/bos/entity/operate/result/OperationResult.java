// Stand-in for the host platform: what an operation did.
package kd.bos.entity.operate.result;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

public class OperationResult {
	private boolean success = true;
	private final List<Object> successPkIds = new JSONArray();
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
