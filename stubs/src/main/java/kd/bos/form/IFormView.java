// Stand-in for the host platform: a form on screen, as the plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	String getPageId();

	String getEntityId();

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	<T extends Control> T getControl(String key);

	IFormView getView(String pageId);

	IFormView getParentView();

	<T> T getService(Class<T> type);

	void showTipNotification(String msg);

	void showErrorNotification(String msg);

	void showSuccessNotification(String msg);

	void showMessage(String msg);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	void showForm(FormShowParameter parameter);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setVisible(Boolean visible, String... keys);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void returnDataToParent(Object data);

	void close();
}
