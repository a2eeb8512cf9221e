// Stand-in for the host platform: the change state of a data object.
package kd.bos.dataentity.entity;

public class DataEntityState {
	private boolean dirty;
	private boolean bizChanged;
	private boolean fromDatabase;

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setBizChanged(boolean bizChanged) {
		this.bizChanged = bizChanged;
	}

	public boolean isBizChanged() {
		return bizChanged;
	}

	public Object getDirtyFlags() {
		return dirty;
	}

	public void setBizChangeFlags(Object flags) {
		this.bizChanged = Boolean.TRUE.equals(flags);
	}

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
