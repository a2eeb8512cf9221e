// Stand-in for the host platform: a grid.
package kd.bos.form.control;

public class AbstractGrid extends Control {
	protected int focusRow = -1;

	public EntryState getEntryState() {
		return new EntryState(focusRow);
	}

	public static class EntryState {
		private final int focusRow;

		public EntryState(int focusRow) {
			this.focusRow = focusRow;
		}

		public int getFocusRow() {
			return focusRow;
		}
	}
}
