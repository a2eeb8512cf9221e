// Stand-in for the host platform: a code editor.
package kd.bos.form.control;

public class CodeEdit extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String describe() {
		return text == null || text.isEmpty() ? null : "\n" + text;
	}
}
