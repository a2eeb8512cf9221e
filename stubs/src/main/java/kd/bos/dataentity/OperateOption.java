// Stand-in for the host platform: the variables an operation runs with.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String key, String value) {
		variables.put(key, value);
	}

	public String getVariableValue(String key) {
		return variables.get(key);
	}

	public boolean containsVariable(String key) {
		return variables.containsKey(key);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean tryGetVariableValue(String key, RefObject value) {
		if (!variables.containsKey(key)) {
			return false;
		}
		value.setValue(variables.get(key));
		return true;
	}
}
