/*
 * Enforces the input rules of a batch price-adjustment template form. preOpenForm asks
 * LicenseHelper about the form's app and refuses to open when told to cancel. beforeDoOperation
 * stops the "execute" operation when nothing would be adjusted. propertyChanged manages four field
 * groups: untaxed price, taxed price, ceiling and floor, each with a value, an "upper" field and a
 * "downper" field. A change to istax or to a group's adjustment mode zeroes the affected group. A
 * non-zero entry is range-checked, and any entry in the tax group that istax does not select is
 * zeroed.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scmc.plat.business.helper.pricemodel.helper.LicenseHelper;

public class PriceBatchAdjustTplPlugin extends AbstractBillPlugIn
{
    // 页面初始化
    @Override
    public void preOpenForm(PreOpenFormEventArgs e)
    {
        super.preOpenForm(e);
        // Without a show parameter there is no app id, so the license check is skipped and the
        // form opens.
        if (e.getFormShowParameter() != null)
        {
            // The returned map is read for two keys: "isCancel" decides whether to block, and
            // "cancelMessage" is the text shown to the user.
            Map<String, Object> result = LicenseHelper.checkLicense(e
                    .getFormShowParameter().getAppId(), null);
            // Boolean.TRUE.equals treats a missing or null "isCancel" entry as permission to open.
            if (Boolean.TRUE.equals(result.get("isCancel")))
            {
                e.setCancelMessage((String) result.get("cancelMessage"));
                e.setCancel(true);
                return;
            }
        }

    }

    // 操作前校验
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e)
    {
        //获取当前操作的Key
        super.beforeDoOperation(e);
        // The operation key decides whether any check runs; only "execute" is validated below.
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        IDataModel model = getModel();
        if("execute".equals(key))
        {
            //获取执行调价按钮对应的字段
            BigDecimal price = (BigDecimal)model.getValue("price");
            BigDecimal priceUpPer = (BigDecimal)model.getValue("priceupper");
            BigDecimal priceDownPer = (BigDecimal)model.getValue("pricedownper");
            BigDecimal priceandtax = (BigDecimal)model.getValue("priceandtax");
            BigDecimal priceandtaxUpPer = (BigDecimal)model.getValue("priceandtaxupper");
            BigDecimal priceandtaxDownPer = (BigDecimal)model.getValue("priceandtaxdownper");
            Object taxrate = model.getValue("taxrate");
            BigDecimal pricefloor = (BigDecimal)model.getValue("pricefloor");
            BigDecimal pricefloorUpPer = (BigDecimal)model.getValue("pricefloorupper");
            BigDecimal pricefloorDownPer = (BigDecimal)model.getValue("pricefloordownper");
            BigDecimal priceceiling = (BigDecimal)model.getValue("priceceiling");
            BigDecimal priceceilingUpPer = (BigDecimal)model.getValue("priceceilingupper");
            BigDecimal priceceilingDownPer = (BigDecimal)model.getValue("priceceilingdownper");
            Object priceeffectdate = model.getValue("priceeffectdate");
            Object priceexpirydate = model.getValue("priceexpirydate");

            //对页面字段进行校验
            if(taxrate == null && priceeffectdate == null && priceexpirydate == null)
            {
                // compareTo ignores scale, so a stored 0.00 counts as zero just like 0.
                if((BigDecimal.ZERO.compareTo(price) == 0)
                && (BigDecimal.ZERO.compareTo(priceUpPer) == 0)
                && (BigDecimal.ZERO.compareTo(priceDownPer) == 0)
                && (BigDecimal.ZERO.compareTo(priceandtax) == 0)
                && (BigDecimal.ZERO.compareTo(priceandtaxUpPer) == 0)
                && (BigDecimal.ZERO.compareTo(priceandtaxDownPer) == 0)
                && (BigDecimal.ZERO.compareTo(pricefloor) == 0)
                && (BigDecimal.ZERO.compareTo(pricefloorUpPer) == 0)
                && (BigDecimal.ZERO.compareTo(pricefloorDownPer) == 0)
                && (BigDecimal.ZERO.compareTo(priceceiling) == 0)
                && (BigDecimal.ZERO.compareTo(priceceilingUpPer) == 0)
                && (BigDecimal.ZERO.compareTo(priceceilingDownPer) == 0))
                {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少调整一个字段值。", "PriceBatchAdjustTplPlugin_0", "scmc-plat-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // While the page cache holds "STOP" under the key "STOP", no field change handled below
        // has any effect.
        if ("STOP".equals(getPageCache().get("STOP")))
        {
            return;
        }
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read, so the handling below acts on a single
        // new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName)
        {
            case "istax":
                //当“是否含税价”勾选时，含税价可以填值，不含税价填值会置为0
                if ((boolean) newValue)
                {
                    this.getModel().setValue("price",BigDecimal.ZERO);
                    this.getModel().setValue("priceupper",BigDecimal.ZERO);
                    this.getModel().setValue("pricedownper",BigDecimal.ZERO);
                }
                //当“是否含税价”不勾选时，不含税价价可以填值，含税价填值会置为0
                else
                {
                    this.getModel().setValue("priceandtax",BigDecimal.ZERO);
                    this.getModel().setValue("priceandtaxupper",BigDecimal.ZERO);
                    this.getModel().setValue("priceandtaxdownper",BigDecimal.ZERO);
                }
                break;
            //不含税价
            case "price":
            case "priceupper":
            case "pricedownper":
                //获取调价价格详情分录中字段的值
                BigDecimal price = (BigDecimal) newValue;
                // A zero or empty value is skipped. This also ends the second change event raised
                // when the fields below are reset to zero or the limit check clears the field.
                if(price != null && price.compareTo(BigDecimal.ZERO) != 0)
                {

                    // The mode string is passed to numberLimitsCheck, which acts only when it
                    // equals "downpercent".
                    String adjPrice = (String) model.getValue("priceadjmode");//调整方式
                    //不含税价校验输入值范围
                    this.numberLimitsCheck(adjPrice, price, propName);
                    //如果勾选了是否含税
                    Boolean istax = (Boolean) model.getValue("istax");
                    // With istax checked, the untaxed group cannot hold values. For example,
                    // typing 5 into priceupper immediately sets price, priceupper and pricedownper
                    // back to 0.
                    if(istax)
                    {
                        this.getModel().setValue("price",BigDecimal.ZERO);
                        this.getModel().setValue("priceupper",BigDecimal.ZERO);
                        this.getModel().setValue("pricedownper",BigDecimal.ZERO);
                    }
                }
                break;
            //含税价
            case "priceandtax":
            case "priceandtaxupper":
            case "priceandtaxdownper":
                //获取调价价格详情分录中字段的值
                BigDecimal priceAndTax = (BigDecimal) newValue;
                if(priceAndTax != null && priceAndTax.compareTo(BigDecimal.ZERO) != 0)
                {

                    String adjPriceAndTax = (String) model.getValue("priceandtaxadjmode");//调整方式
                    //含税价校验输入值范围
                    this.numberLimitsCheck(adjPriceAndTax, priceAndTax, propName);
                    //如果未勾选是否含税，要将这里的值置为0
                    Boolean istax = (Boolean) model.getValue("istax");
                    // This mirrors the untaxed case. With istax unchecked, any non-zero taxed
                    // entry is wiped, so at most one of the two tax groups holds values at a time.
                    if(!istax)
                    {
                        this.getModel().setValue("priceandtax",BigDecimal.ZERO);
                        this.getModel().setValue("priceandtaxupper",BigDecimal.ZERO);
                        this.getModel().setValue("priceandtaxdownper",BigDecimal.ZERO);
                    }
                }
                break;

            //最大销售价
            case "priceceiling":
            case "priceceilingupper":
            case "priceceilingdownper":
                //获取调价价格详情分录中字段的值
                BigDecimal priceCeiling = (BigDecimal) newValue;
                // Ceiling and floor have no istax coupling; they only get the down-percent range
                // check under their own mode field.
                if(priceCeiling != null && priceCeiling.compareTo(BigDecimal.ZERO) != 0)
                {
                    //最大销售价校验输入值范围
                    String adjPriceCeiling = (String) model.getValue("priceceilingadjmode");
                    this.numberLimitsCheck(adjPriceCeiling, priceCeiling, propName);
                }
                break;
            //最小销售价
            case "pricefloor":
            case "pricefloorupper":
            case "pricefloordownper":
                //获取调价价格详情分录中字段的值
                BigDecimal priceFloor = (BigDecimal) newValue;
                if(priceFloor != null && priceFloor.compareTo(BigDecimal.ZERO) != 0)
                {
                    //最小销售价校验输入值范围
                    String adjPriceFloor = (String) model.getValue("priceflooradjmode");
                    this.numberLimitsCheck(adjPriceFloor, priceFloor, propName);
                }
                break;
            //不含税价调整方式
            case "priceadjmode":
                // Changing a group's mode clears all three of its fields, so no value entered
                // under one mode stays under another.
                this.getModel().setValue("price",BigDecimal.ZERO);
                this.getModel().setValue("priceupper",BigDecimal.ZERO);
                this.getModel().setValue("pricedownper",BigDecimal.ZERO);
                break;
            //含税价调整方式
            case "priceandtaxadjmode":
                this.getModel().setValue("priceandtax",BigDecimal.ZERO);
                this.getModel().setValue("priceandtaxupper",BigDecimal.ZERO);
                this.getModel().setValue("priceandtaxdownper",BigDecimal.ZERO);
                break;
            //最大销售价调整方式
            case "priceceilingadjmode":
                this.getModel().setValue("priceceiling",BigDecimal.ZERO);
                this.getModel().setValue("priceceilingupper",BigDecimal.ZERO);
                this.getModel().setValue("priceceilingdownper",BigDecimal.ZERO);
                break;
            //最小销售价调整方式
            case "priceflooradjmode":
                this.getModel().setValue("pricefloor",BigDecimal.ZERO);
                this.getModel().setValue("pricefloorupper",BigDecimal.ZERO);
                this.getModel().setValue("pricefloordownper",BigDecimal.ZERO);
                break;
            default:
                break;

        }
    }


    // 按百分比下调时，下调幅度不能达到100%，否则清空该值
    private void numberLimitsCheck(String key, BigDecimal value, String propName)
    {
        // A group without a chosen mode is never range-checked.
        if (key == null)
        {
            return;
        }
        // Under "downpercent", any value of 100 or more is cleared to null; 100 and 150 are
        // cleared, 99.5 is kept. The same check applies to whichever of the three fields in the
        // group changed. Clearing it fires propertyChanged with null, which the callers skip.
        if ((value != null) && ("downpercent".equals(key))
                && (value.compareTo(new BigDecimal(100)) >= 0))
        {
            getModel().setValue(propName, null);
        }
    }

}
