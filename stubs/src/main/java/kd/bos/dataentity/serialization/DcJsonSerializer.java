// Stand-in for the host platform: the data-contract JSON serializer; writes bean properties with capitalised names.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.NameFilter;

public class DcJsonSerializer {
	private final ListDcxmlBinder binder;

	public DcJsonSerializer(ListDcxmlBinder binder) {
		this.binder = binder;
	}

	public ListDcxmlBinder getBinder() {
		return binder;
	}

	public String serializeToString(Object obj, Object base) {
		NameFilter capital = (o, name, value) -> name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return JSON.toJSONString(obj, capital);
	}
}
