// Stand-in for the host platform: an operation run on a form's data.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
	private String entityId;
	private OperateOption option = OperateOption.create();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option == null ? OperateOption.create() : option;
	}
}
