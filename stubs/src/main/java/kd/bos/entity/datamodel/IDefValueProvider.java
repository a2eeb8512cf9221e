// Stand-in for the host platform: the service giving a form's default values.
package kd.bos.entity.datamodel;

public interface IDefValueProvider {
}
