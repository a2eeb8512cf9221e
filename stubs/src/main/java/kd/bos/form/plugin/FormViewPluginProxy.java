// Stand-in for the host platform: the plug-ins of a view.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
	private final List<IFormPlugin> plugIns;

	public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
		this.plugIns = new ArrayList<>(plugIns);
	}

	public List<IFormPlugin> getPlugIns() {
		return plugIns;
	}
}
