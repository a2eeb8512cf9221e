// Stand-in for the host platform: a control showing formatted text; it keeps its text as a label does.
package kd.bos.ext.form.control;

import kd.bos.form.control.Label;

public class Markdown extends Label {
}
