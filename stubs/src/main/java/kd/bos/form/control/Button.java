// Stand-in for the host platform: a button.
package kd.bos.form.control;

public class Button extends Control {
}
