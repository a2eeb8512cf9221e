// Stand-in for the host platform: a code editor; it keeps its text as a label does and shows it on lines of its own.
package kd.bos.form.control;

public class CodeEdit extends Label {
	@Override
	public String describe() {
		return getText() == null || getText().isEmpty() ? null : "\n" + getText();
	}
}
