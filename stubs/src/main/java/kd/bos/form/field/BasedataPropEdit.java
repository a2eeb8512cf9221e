// Stand-in for the host platform: a field showing a property of a base data field.
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {
}
