// Stand-in for the host platform: the data-contract JSON serializer; writes bean properties with capitalised names, texts as their text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.NameFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.LocaleString;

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
		ValueFilter text = (o, name, value) -> value instanceof LocaleString ? value.toString() : value;
		return JSON.toJSONString(obj, new SerializeFilter[] { capital, text });
	}
}
