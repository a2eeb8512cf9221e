// Stand-in for the host platform: the base of bill plug-ins.
package kd.bos.bill;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements ItemClickListener {
}
