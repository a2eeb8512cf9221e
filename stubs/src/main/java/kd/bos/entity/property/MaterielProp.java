// Stand-in for the host platform: a base data field type the plug-ins test with instanceof.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
