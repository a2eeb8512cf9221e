/*
 * Triggers the bill's price-fetch toolbar action when customer, supplier or material changes. This
 * happens only on bills whose page cache marks them as manually created and that are not flagged
 * to stop. The org must also have auto-quote explicitly on for the sales or purchase app. Any
 * failure while clicking is logged and swallowed, so the field edit itself always completes.
 */
package kd.scmc.plat.formplugin.pricemodel.autoQuote;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.plat.business.helper.pricemodel.helper.PriceParameterHelper;

/**
 * @Description 自动取价辅助类
 */
public class SCMCBillQuotePlugin extends AbstractBillPlugIn {
    public static final String STOP = "stop";
    private static final Log logger= LogFactory.getLog(SCMCBillQuotePlugin.class);
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        logger.info("SSSSSSS==========自动取价111");
        String billcretype=this.getPageCache().get("billcretype");
        // A billcretype of "1" or "2" skips quoting; a missing value counts as manual.
        if (!isManual(billcretype)){
            logger.info("SSSSSSS==========自动取价222");
            return;
        }
        if (isStopPropertyChange(this.getPageCache())) {
            return;
        }
        logger.info("SSSSSSS==========自动取价");

        String fieldKey = e.getProperty().getName();

        switch (fieldKey) {
            case "customer":
            case "supplier":
            case "material": {
                DynamicObject org =(DynamicObject)this.getModel().getValue("org");
                if (org==null){
                    return;
                }
                String appID=getView().getFormShowParameter().getAppId();
                boolean param=false;
                if ("sm".equals(appID)){
                    logger.info("SSSSSSS==========SM");
                    // Unlike the conversion plugin, a null parameter here means off, since only an
                    // explicit TRUE enables quoting.
                    param=Boolean.TRUE.equals(PriceParameterHelper.getSmAppParameter((Long)org.getPkValue(),"isautoquote"));
                }
                if ("pm".equals(appID)){
                    logger.info("SSSSSSS==========PM");
                    param=Boolean.TRUE.equals(PriceParameterHelper.getPmAppParameter((Long)org.getPkValue(),"isautoquote"));
                }
                if (!param){
                    logger.info("SSSSSSS==========return");
                    return;
                }
                try {
                    Toolbar toolbar=(Toolbar) getView().getControl("tbmainentry");
                    toolbar.getOpKey("quote",null);
                    try {
                        // The "quote" item is tried first; if clicking it throws, the "gainprice"
                        // item is tried instead.
                        toolbar.itemClick("quote", "quoteop");
                    }catch (Exception e1){
                        logger.info("gainprice==========" + "test1"+e1);
                        toolbar.itemClick("gainprice", "gainprice");
                    }
                }catch (Exception e1){
                    logger.info("gainprice==========" + "test2"+e1);
                }
                break;
            }
            default: {

            }
        }
    }
    private boolean isManual(String billcretype){
        return !"1".equals(billcretype)&&!"2".equals(billcretype);
    }

    /**
     * Any code sharing this page cache can suppress quoting by storing "stop" under the key
     * "stop".
     */
    public static boolean isStopPropertyChange(IPageCache pageCache) {
        if (STOP.equals(pageCache.get(STOP))) {
            return true;
        }
        return false;
    }

}
