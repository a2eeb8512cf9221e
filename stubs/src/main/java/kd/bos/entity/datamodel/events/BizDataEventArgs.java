// Stand-in for the host platform: new data is being created; a plug-in may hand its own data object.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
	private Object dataEntity;

	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}
}
