// Stand-in for the host platform: the type binder of the data-contract serializer.
package kd.bos.dataentity.serialization;

import java.util.List;

public class ListDcxmlBinder {
	private final boolean onlyDbProperty;
	private final List<?> types;

	public ListDcxmlBinder(boolean onlyDbProperty, List<?> types) {
		this.onlyDbProperty = onlyDbProperty;
		this.types = types;
	}

	public boolean isOnlyDbProperty() {
		return onlyDbProperty;
	}

	public List<?> getTypes() {
		return types;
	}
}
