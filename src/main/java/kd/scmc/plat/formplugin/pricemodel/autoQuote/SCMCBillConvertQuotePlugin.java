/*
 * Fills prices automatically on the target bills after a conversion. afterConvert groups the
 * target bills by quote organization and keeps only the orgs whose auto-quote parameter is on. It
 * then calls autoQuote once per org. autoQuote reads the org's price-scheme result fields and lets
 * checkPostion decide whether prices sit on the header or on one entry collection. It notes which
 * headers or rows still hold zero prices, gives bills and rows ids, fetches prices and writes each
 * returned value back. checkPostion stores its decision in the pricePosition and schemeEntry
 * fields, so it must run before the per-bill helpers for each org.
 */
package kd.scmc.plat.formplugin.pricemodel.autoQuote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.plat.business.helper.pricemodel.helper.FetchPriceHelper;
import kd.scmc.plat.business.helper.pricemodel.helper.PriceParameterHelper;

/**
 * Description 下推自动取价辅助类
 */
public class SCMCBillConvertQuotePlugin extends AbstractConvertPlugIn {
    /**
     * Instance state written by checkPostion and read by autoQuote, getEntryQuoteRows and
     * setBillPkValue; it carries over from one org to the next until checkPostion runs again.
     */
    private String pricePosition;
    private String schemeEntry;
    private static String HEAD_FLAG = "header";
    private static String ENTRY_FLAG = "entry";
    /**
     * Regex form of RESULT_SPLIT, for splitting result keys; RESULT_SPLIT is the literal form, for
     * building them.
     */
    private static final String QUOTE_RESULT_SEPARATOR = "\\$\\$";
    private static final String SPLIT_DONT = "\\.";
    private static final String RESULT_SPLIT = "$$";
    public static final String ISCOVER_KEY = "iscover";
    private static final Log log=LogFactory.getLog(SCMCBillConvertQuotePlugin.class);
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 目标单据数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities stored under the target main type's key are processed.
        ExtendedDataEntity[] entitys = entitySet
                .FindByEntityKey(this.getTgtMainType().toString());
        BillEntityType tgtMainType = this.getTgtMainType();
        String appId = tgtMainType.getAppId();
        Map<Long, Boolean> paramCache = new HashMap<>();
        Map<Long, List<DynamicObject>> orgToBills= new HashMap<>();
        log.info(this.getLogMsg("下推自动取价开始"));
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org =(DynamicObject) bill.get(getQuoteOrgField());
            if (org == null) {
                continue;
            }
            // The parameter is looked up once per org and reused for later bills of that org. For
            // any app other than sm or pm, and when the lookup gives null, auto-quote defaults to
            // on.
            paramCache.computeIfAbsent((Long)org.getPkValue(),key -> {
                Object param=null;
                if ("sm".equals(appId)){
                    log.info(this.getLogMsg("销售"));
                    param=PriceParameterHelper.getSmAppParameter((Long)org.getPkValue(),"isautoquote");
                }
                if ("pm".equals(appId)){
                    log.info(this.getLogMsg("采购"));
                    param=PriceParameterHelper.getPmAppParameter((Long)org.getPkValue(),"isautoquote");
                }
                if (param==null){
                    log.info(this.getLogMsg("PARAM is NULL"));
                    param=true;
                }
                return (Boolean)param;
            });
            boolean isAutoQuote=paramCache.get(org.getPkValue());
            if (!isAutoQuote){
                log.info(this.getLogMsg("end"));
                continue;
            }else{
                log.info(this.getLogMsg("真正开始自动下推取价"));
                List<DynamicObject> billList=orgToBills.computeIfAbsent((Long)org.getPkValue(),key->{
                    return new ArrayList<>();
                });
                billList.add(bill);
            }
        }
        // Each org gets one autoQuote call, carrying that org's bills in the order they were met.
        orgToBills.forEach((k,v)->autoQuote(k,v.toArray(new DynamicObject[v.size()]),tgtMainType));
        log.info(this.getLogMsg("下推自动取价结束"));
    }

    protected String getQuoteOrgField() {
        String orgProperty = this.getTgtMainType().getMainOrg();
        // Inventory bills and the requisition bill quote by bizorg instead of the main org, but
        // only when the target type has a bizorg field.
        if (("im".equals(this.getTgtMainType().getAppId()) || "pm_requirapplybill"
                .equals(this.getTgtMainType().getName()))
                && this.getTgtMainType().getAllFields().containsKey("bizorg")) {
            orgProperty = "bizorg";
        }
        return orgProperty;
    }

    private void autoQuote(Long orgID, DynamicObject[] bills, EntityType tgtMainType) {
        List<String> resultFileds = null;
        log.info(this.getLogMsg("真正开始自动下推取价"));
        Set<Long> orgIDSet = new HashSet<>(1);
        orgIDSet.add(orgID);
        Map<Long, Map<String, Object>> priceMapKey = FetchPriceHelper.fetchPriceConditonKey(orgIDSet, tgtMainType.getName());
        // An org with no scheme, no entry in the key map or no "result" list is skipped silently,
        // and its bills keep their converted prices.
        if (priceMapKey == null || priceMapKey.get(orgID) == null) {
            return;
        }
        if (priceMapKey.get(orgID).get("result") == null) {
            return;
        }
        resultFileds = (List<String>) priceMapKey.get(orgID).get("result");
        if (resultFileds == null) {
            return;
        }
        log.info(this.getLogMsg("获取了键值"));
        List<String> priceFileds = this.checkPostion(resultFileds);
        // An empty list means the scheme named only null fields.
        if(priceFileds==null||priceFileds.size()==0){
            return;
        }
        Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
        Map<Long, List<Integer>> entryQuoteRows = new HashMap<>(bills.length);
        Map<Long, Boolean> headQuote = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            // Ids must exist first because the fetched results are keyed by bill pk, and fresh
            // converted bills may still have no pk.
            Long pk = this.setBillPkValue(bill);
            pkToBill.put(pk, bill);
            if (HEAD_FLAG.equals(pricePosition)) {
                headQuote.put(pk, isHeadQuote(bill, priceFileds));
            }
            if (ENTRY_FLAG.equals(pricePosition)) {
                List<Integer> seqs = getEntryQuoteRows(bill, priceFileds);
                entryQuoteRows.put(pk, seqs);
            }
        }
        log.info(this.getLogMsg("开始取价"));
        Map<Long, List<DynamicObject>> billMap = new HashMap<>();
        billMap.put(orgID, Arrays.asList(bills));
        // The bills are passed as one org's list, so the price helper returns results under the
        // same orgID.
        Map<Long, List<Map<String, Object>>> propertiesMap = FetchPriceHelper.buildMap4Entry(priceMapKey, billMap);
        Map<String, Object> quoteParam = new HashMap<>();
        quoteParam.put("auto", "1");
        Map<Long, Map<String, Object>> priceTotalMap = FetchPriceHelper.fetchPrice(tgtMainType.getName(), propertiesMap, quoteParam);
        Map<String, Object> priceMap = priceTotalMap.get(orgID);
        // A missing "success" entry counts as success; only an explicit FALSE, or no result for
        // the org, aborts with nothing written.
        if (priceMap != null && !Boolean.FALSE.equals(priceMap.get("success"))) {
            log.info(this.getLogMsg("填充价格"));
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(tgtMainType.getName());
            Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
            priceMap.forEach((k, v) -> {
                // A key such as "1001$$entry$$3$$price" splits into four parts: bill 1001, row seq
                // 3 and field price. "1001$$price" splits into two parts, a header field. Keys
                // with any other part count are ignored.
                String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
                if (fileds.length == 2) {
                    Long billID = Long.valueOf(fileds[0]);
                    String resultField = fileds[1];
                    IDataEntityProperty filedProperty = allFields.get(resultField);
                    if (pkToBill.get(billID) == null) {
                        //TODO  报错
                        return;
                    }
                    // A header value is written only for a bill whose numeric price fields were
                    // all zero before quoting.
                    if (headQuote.size() > 0 && headQuote.get(billID)) {
                        setPriceValue(filedProperty, pkToBill.get(billID), resultField, v,mainEntityType);
                    }

                }
                if (fileds.length == 4) {
                    Long billID = Long.valueOf(fileds[0]);
                    int seq = Integer.parseInt(fileds[2]);
                    String resultField = fileds[3];
                    IDataEntityProperty filedProperty = allFields.get(resultField);
                    boolean setting = false;
                    // Keys ending in iscover are flags, never written to the bill; for a row key,
                    // its flag sits under the same first three parts plus iscover.
                    if (!ISCOVER_KEY.equals(resultField)) {
                        String iscover_Key = new StringBuilder(fileds[0]).append(RESULT_SPLIT).append(fileds[1])
                                .append(RESULT_SPLIT).append(fileds[2]).append(RESULT_SPLIT).append(ISCOVER_KEY).toString();
                        Object iscover_value = priceMap.get(iscover_Key);
                        // A flag of "B" forces the write even if the row already had a nonzero
                        // price; otherwise only rows found all-zero by getEntryQuoteRows are
                        // filled.
                        if (iscover_value != null && "B".equals(iscover_value.toString())) {
                            //按照自动填充方式填充价格
                            setting = true;
                        } else if (entryQuoteRows.get(billID) != null && entryQuoteRows.get(billID).contains(seq)) {
                            //可以取价 按照查询结果填充价格
                            setting = true;
                        }
                    }
                    if (setting) {
                        if (pkToBill.get(billID) == null) {
                            //TODO 报错
                            return;
                        }
                        if (StringUtils.isNotEmpty(schemeEntry)) {
                            // Seq is 1-based, so row seq 3 is element 2 of the collection.
                            DynamicObject entryInfo = pkToBill.get(billID).getDynamicObjectCollection(schemeEntry).get(seq - 1);
                            setPriceValue(filedProperty, entryInfo, resultField, v,mainEntityType);
                        }
                    }
                }
            });
        } else {
            //取价出现异常
            log.info(new StringBuilder("orgid=").append(orgID).append(" ").append(this.getLogMsg("取价异常")).toString());
            return;
        }
    }


    /**
     * Drops nulls and duplicates, keeping order; the first field decides the position: no dot
     * means header, a dot means entry. In entry mode "entry.price" yields field "price" and
     * schemeEntry "entry"; if fields name different entries, the last one wins. In header mode
     * schemeEntry is null, whatever an earlier org set.
     */
    private List<String> checkPostion(List<String> resultFileds) {
        schemeEntry = null;
        List<String> resultTotalFields=new ArrayList<>();
        resultFileds.forEach(field->{
            if (field!=null&&!resultTotalFields.contains(field)){
                resultTotalFields.add(field);
            }
        });
        List<String> priceTotalFields = new ArrayList<>();
        if (resultTotalFields.size() > 0) {
            String firstField = resultTotalFields.get(0);
            if (firstField.split(SPLIT_DONT).length == 1) {
                pricePosition = HEAD_FLAG;
            } else {
                pricePosition = ENTRY_FLAG;
            }
            if (HEAD_FLAG.equals(pricePosition)) {
                priceTotalFields = resultTotalFields;
            } else {
                for (int i = 0; i < resultTotalFields.size(); i++) {
                    String[] resultField = resultTotalFields.get(i).split(SPLIT_DONT);
                    priceTotalFields.add(resultField[resultField.length - 1]);
                    schemeEntry = resultField[resultField.length - 2];
                }//TODO 判断价格方案是否合法?
            }
        }
        return priceTotalFields;
    }

    //判断判断该表单单据头是不是满足价格自动填充方式所指定的条件
    //如果是则说明表单头需要取价 否则不需要填充
    private boolean isHeadQuote(DynamicObject curObj, List<String> priceFileds) {
        // Only BigDecimal values count; null or non-numeric fields never block quoting. With price
        // 0 and amount 5 the header is not quoted.
        boolean needQuote = true;
        for (String filed : priceFileds) {
            if (curObj.get(filed) instanceof BigDecimal) {
                if (((BigDecimal) curObj.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                    needQuote = false;
                    break;
                }
            }
        }
        return needQuote;
    }

    //判断该表单单据分录行是不是满足价格自动填充方式所指定的条件
    //如果是则说明表单该行需要取价 否则不需要填充,返回需要取价的行序集合
    private List<Integer> getEntryQuoteRows(DynamicObject bill, List<String> priceFileds) {
        // Needs schemeEntry from checkPostion; it is called only in entry mode.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(schemeEntry);
        List<Integer> rows = new ArrayList<>();
        for (DynamicObject entryInfo : entrys) {
            boolean needQuote = true;
            for (String filed : priceFileds) {
                if (entryInfo.get(filed) instanceof BigDecimal
                        && ((BigDecimal) entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                    needQuote = false;
                    break;
                }
            }
            if (needQuote) {
                // The seq recorded here is later matched with the third part of a result key.
                rows.add(entryInfo.getInt("seq"));
            }
        }
        return rows;
    }
    private void setPriceValue(IDataEntityProperty filedProperty, DynamicObject entryInfo, String resultField, Object v,MainEntityType mainEntityType) {
        // A basedata field gets a new object holding only the returned value as its id; every
        // other field takes the value as is.
        if (filedProperty instanceof BasedataProp) {
            setBaseDataFiled(entryInfo, resultField, v,mainEntityType);
        } else {
            entryInfo.set(resultField, v);
        }
    }
    private void setBaseDataFiled(DynamicObject curObj, String filed, Object value,EntityType tgtMainType) {
        // The property is looked up on the whole target type, so this works for header and entry
        // fields alike.
        BasedataProp prop = (BasedataProp) tgtMainType.findProperty(filed);
        EntityType entityType = (EntityType) prop.getComplexType();
        DynamicObject object = new DynamicObject(entityType);
        object.set("id", value);
        curObj.set(filed, object);
    }
    //产生所有单据及其所有分录主键
    private Long setBillPkValue(DynamicObject bill) {
        Long pk = this.genPKValue(bill);
        // In header mode schemeEntry is null, so only the bill itself gets an id.
        if (StringUtils.isEmpty(schemeEntry)) {
            return pk;
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(schemeEntry);
        for (DynamicObject entryInfo : entrys) {
            //设置主键值
            this.genPKValue(entryInfo);
        }
        return pk;
    }

    private Long genPKValue(DynamicObject curObj) {
        // A pk of null or 0 counts as unset and gets a new global id; any existing id is kept.
        if (curObj.getPkValue() == null || Long.valueOf("0").equals(curObj.getPkValue())) {
            curObj.set("id", DBServiceHelper.genGlobalLongId());
            return (Long) curObj.get("id");
        } else {
            return (Long) curObj.getPkValue();
        }
    }

    private String getLogMsg(String msg) {
        return new StringBuilder("quote=").append(msg).toString();
    }

}
