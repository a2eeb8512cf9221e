// Stand-in for the host platform: a field type the plug-ins test with instanceof.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
}
