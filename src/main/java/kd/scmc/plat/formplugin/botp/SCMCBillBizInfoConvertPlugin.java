package kd.scmc.plat.formplugin.botp;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * 供应链单据转换插件
 */
@Deprecated
public class SCMCBillBizInfoConvertPlugin extends AbstractConvertPlugIn {

}
