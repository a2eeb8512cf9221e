// Stand-in for the host platform: the functions an expression may call, by category.
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FunctionTypes {
	private final Map<String, List<String>> types = new LinkedHashMap<>();

	public static FunctionTypes get() {
		FunctionTypes t = new FunctionTypes();
		t.types.put("数学函数", Arrays.asList("ABS", "ROUND", "MAX", "MIN"));
		t.types.put("文本函数", Arrays.asList("LEN", "SUBSTRING", "CONCAT"));
		t.types.put("逻辑函数", Arrays.asList("IF", "ISNULL"));
		return t;
	}

	public static String serializeToXML(FunctionTypes types) {
		StringBuilder sb = new StringBuilder("<FunctionTypes>");
		types.types.forEach((type, funcs) -> {
			sb.append("<FunctionType name=\"").append(type).append("\">");
			funcs.forEach(f -> sb.append("<Function name=\"").append(f).append("\"/>"));
			sb.append("</FunctionType>");
		});
		return sb.append("</FunctionTypes>").toString();
	}
}
