// Stand-in for the host platform: the base of convert (push-down) plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
	private BillEntityType srcMainType;
	private BillEntityType tgtMainType;

	public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
	}

	public BillEntityType getSrcMainType() {
		return srcMainType;
	}

	public BillEntityType getTgtMainType() {
		return tgtMainType;
	}

	public void afterConvert(AfterConvertEventArgs e) {
	}
}
