// Stand-in for the host platform: the base of operation plug-ins, which a form's metadata registers per operation ("opPlugins"); a KDBizException thrown in them fails the operation with its message.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
