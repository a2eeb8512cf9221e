package kd.scmc.plat.formplugin.tpl;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 单据辅助属性插件
 */
@Deprecated
public class BillAuxptyPlugin extends AbstractBillPlugIn {



}
