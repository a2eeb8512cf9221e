package kd.scmc.plat.formplugin.changemodel;

import java.util.EventObject;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 业务变更日志明细：显示打开时给的变更内容（参数mdlog，markdown文本）
 */
public class XBillLogShowPlugin extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Markdown markdown = getControl("markdownap");
		markdown.setText((String) getView().getFormShowParameter().getCustomParam("mdlog"));
	}
}
