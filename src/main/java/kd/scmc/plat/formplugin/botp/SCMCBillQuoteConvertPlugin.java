/*
 * After a push-down conversion, fills price fields on the target bills through the pricing helper.
 * afterConvert groups the target bills by quoting org and keeps only orgs whose auto-quote
 * parameter is on or unset. autoQuote then runs once per org: it fetches the org's result-field
 * keys and lets checkPostion pick header or entry pricing. It gives bills and rows ids, records
 * which need a price, calls the pricing service and writes results back. pricePosition and
 * schemeEntry are instance state rewritten per org, so checkPostion must run before
 * setBillPkValue, isHeadQuote and getEntryQuoteRows in each call.
 */
package kd.scmc.plat.formplugin.botp;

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
 * 供应链单据转换插件
 */
public class SCMCBillQuoteConvertPlugin extends AbstractConvertPlugIn {

  /**
   * Set by checkPostion to HEAD_FLAG or ENTRY_FLAG for the org being priced; decides whether bills
   * or entry rows are checked for missing prices.
   */
  private String pricePosition;

  /**
   * Key of the entry collection that holds the price fields; blank means rows are neither given
   * ids nor written.
   */
  private String schemeEntry;

  private static String HEAD_FLAG = "header";

  private static String ENTRY_FLAG = "entry";

  /**
   * Regex form of RESULT_SPLIT, because String.split takes a regex and "$" must be escaped.
   */
  private static final String QUOTE_RESULT_SEPARATOR = "\\$\\$";

  /**
   * Escaped dot, so split treats it as a literal separator between entry key and field name.
   */
  private static final String SPLIT_DONT = "\\.";

  private static final String RESULT_SPLIT = "$$";

  /**
   * Result field that carries the overwrite flag for an entry row; a value of "B" forces that
   * row's prices to be written.
   */
  public static final String ISCOVER_KEY = "iscover";

  private static final Log log = LogFactory.getLog(SCMCBillQuoteConvertPlugin.class);

  @Override
  public void afterConvert(AfterConvertEventArgs e) {
    super.afterConvert(e);
    // 目标单extDataEntitySet
    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
    ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
    BillEntityType tgtMainType = getTgtMainType();

    String appId = tgtMainType.getAppId();
    // Caches the parameter per org so a batch of bills from one org reads it only once.
    Map<Long, Boolean> paramCache = new HashMap<>();
    Map<Long, List<DynamicObject>> orgToBills = new HashMap<>();
    log.info(getLogMsg("下推自动取价开始"));
    for (ExtendedDataEntity entity : entitys) {
      DynamicObject bill = entity.getDataEntity();
      DynamicObject org = (DynamicObject) bill.get(getQuoteOrgField());
      if (org == null) continue;
      // Apps other than sm and pm leave param null, which defaults to TRUE, so their bills are
      // always auto-quoted.
      paramCache.computeIfAbsent((Long) org.getPkValue(), key -> {
        Object param = null;
        if ("sm".equals(appId)) {
          log.info(getLogMsg("销售"));
          param = PriceParameterHelper.getSmAppParameter((Long) org.getPkValue(), "isautoquote");
        }
        if ("pm".equals(appId)) {
          log.info(getLogMsg("采购"));
          param = PriceParameterHelper.getPmAppParameter((Long) org.getPkValue(), "isautoquote");
        }
        if (param == null) {
          log.info(getLogMsg("PARAM is NULL"));
          param = Boolean.TRUE;
        }
        return (Boolean) param;
      });
      boolean isAutoQuote = paramCache.get(org.getPkValue());
      if (!isAutoQuote) {
        log.info(getLogMsg("end"));
        continue;
      }
      log.info(getLogMsg("真正开始自动下推取价"));
      // Bills are grouped per org so the pricing service is called once per org, not once per
      // bill.
      List<DynamicObject> billList = orgToBills.computeIfAbsent((Long) org.getPkValue(), key -> new ArrayList<>());
      billList.add(bill);
    }

    orgToBills.forEach((k, v) -> autoQuote(k, v.toArray(new DynamicObject[v.size()]), tgtMainType));
    log.info(getLogMsg("下推自动取价结束"));
  }

  /**
   * 获取取价组织字段
   */
  protected String getQuoteOrgField() {
    // Defaults to the bill's main org; im bills and pm_requirapplybill use bizorg instead when
    // that field exists.
    String orgProperty = getTgtMainType().getMainOrg();
    if (("im".equals(getTgtMainType().getAppId())
        || "pm_requirapplybill".equals(getTgtMainType().getName()))
        && getTgtMainType().getAllFields().containsKey("bizorg")) {
      orgProperty = "bizorg";
    }
    return orgProperty;
  }

  /**
     * 自动取价，即带出价格：
     *
     * 按组织获取取价条件键值，若无取价结果字段则结束；
     *
     * 根据取价位置（表头或表体）确定需要取价的单据或分录行；
     *
     * 调用取价服务，取价参数暂时只加上auto参数；
     *
     * 将取得的价格回填到单据表头或对应分录行
     */
    private void autoQuote(Long orgID, DynamicObject[] bills, EntityType tgtMainType) {

      List<String> resultFileds = null;
      log.info(getLogMsg("真正开始自动下推取价"));
      Set<Long> orgIDSet = new HashSet<>(1);
      orgIDSet.add(orgID);
      // The per-org map's "result" entry lists the fields that receive prices, either plain header
      // names or dot-qualified entry fields.
      Map<Long, Map<String, Object>> priceMapKey = FetchPriceHelper.fetchPriceConditonKey(orgIDSet,
          tgtMainType.getName());
      if (priceMapKey != null && priceMapKey.get(orgID) != null
          && priceMapKey.get(orgID).get("result") != null) {
        resultFileds = (List<String>) priceMapKey.get(orgID).get("result");
      }
      if (resultFileds == null) {
        return;
      }
      log.info(getLogMsg("获取了键值"));
      // Besides returning bare field names, this sets pricePosition and schemeEntry, which the
      // loop below depends on.
      List<String> priceFileds = checkPostion(resultFileds);
      if (priceFileds == null || priceFileds.size() == 0) {
        return;
      }
      Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
      Map<Long, List<Integer>> entryQuoteRows = new HashMap<>(bills.length);
      Map<Long, Boolean> headQuote = new HashMap<>(bills.length);
      for (DynamicObject bill : bills) {
        // Price result keys start with the bill id, so unsaved bills and rows get ids first and
        // pkToBill maps a returned id back to its bill.
        Long pk = setBillPkValue(bill);
        pkToBill.put(pk, bill);
        if (HEAD_FLAG.equals(pricePosition)) {
          headQuote.put(pk, isHeadQuote(bill, priceFileds));
        }
        if (ENTRY_FLAG.equals(pricePosition)) {
          List<Integer> seqs = getEntryQuoteRows(bill, priceFileds);
          entryQuoteRows.put(pk, seqs);
        }
      }
      log.info(getLogMsg("开始取价"));
      Map<Long, List<DynamicObject>> billMap = new HashMap<>();
      // Wrapped as a one-org map to match the per-org input buildMap4Entry takes.
      billMap.put(orgID, Arrays.asList(bills));
      Map<Long, List<Map<String, Object>>> propertiesMap =
          FetchPriceHelper.buildMap4Entry(priceMapKey, billMap);
      Map<String, Object> quoteParam = new HashMap<>();
      quoteParam.put("auto", "1");

      Map<Long, Map<String, Object>> priceTotalMap =
          FetchPriceHelper.fetchPrice(tgtMainType.getName(), propertiesMap, quoteParam);
      Map<String, Object> priceMap = priceTotalMap.get(orgID);
      // A missing org result or an explicit success of FALSE skips write-back; a null success
      // still counts as success.
      if (priceMap != null && !Boolean.FALSE.equals(priceMap.get("success"))) {

        log.info(getLogMsg("填充价格"));
        MainEntityType mainEntityType =
            EntityMetadataCache.getDataEntityType(tgtMainType.getName());
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        priceMap.forEach((k, v) -> {
          // Two parts mean a header result "billId$$field"; four parts mean an entry result whose
          // third part is the row seq, e.g. "1001$$x$$2$$price" gives bill 1001, seq 2, field
          // price.
          String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
          if (fileds.length == 2) {
            Long billID = Long.valueOf(fileds[0]);
            String resultField = fileds[1];
            IDataEntityProperty filedProperty = allFields.get(resultField);
            // headQuote is only filled in header mode, so its size check limits this branch to
            // header pricing and to bills that still had no price.
            if (pkToBill.get(billID) != null && headQuote.size() > 0
                && headQuote.get(billID)) {
              DynamicObject bill = pkToBill.get(billID);
              setPriceValue(filedProperty, bill, resultField, v, mainEntityType);
            }
          } else if (fileds.length == 4) {
            Long billID = Long.valueOf(fileds[0]);
            int seq = Integer.parseInt(fileds[2]);
            String resultField = fileds[3];
            IDataEntityProperty filedProperty = allFields.get(resultField);
            boolean setting = false;
            // The iscover result itself is never written to the row; for other fields its sibling
            // key is built from the same first three parts.
            if (!ISCOVER_KEY.equals(resultField)) {
              StringBuilder iscover_Key_SB = new StringBuilder(fileds[0]).append(RESULT_SPLIT);
              iscover_Key_SB.append(fileds[1]).append(RESULT_SPLIT).append(fileds[2])
                  .append(RESULT_SPLIT).append(ISCOVER_KEY);
              Object iscover_value = priceMap.get(iscover_Key_SB.toString());
              // "B" writes the row even if it already had a price; otherwise only rows recorded as
              // all-zero by getEntryQuoteRows are written.
              if (iscover_value != null && "B".equals(iscover_value.toString())) {
                setting = true;
              } else if (entryQuoteRows.get(billID) != null
                  && entryQuoteRows.get(billID).contains(seq)) {
                setting = true;
              }
            }
            if (setting && pkToBill.get(billID) != null && StringUtils.isNotEmpty(schemeEntry)) {
              // Assumes seq is 1-based and equals the row's position in the collection, e.g. seq 3
              // maps to index 2.
              DynamicObject entryInfo =
                  pkToBill.get(billID).getDynamicObjectCollection(schemeEntry).get(seq - 1);
              setPriceValue(filedProperty, entryInfo, resultField, v, mainEntityType);
            }
          }
        });
      } else {
        log.info("orgid=" + orgID + " " + getLogMsg("取价异常"));
      }
    }

    /**
     * Dedups the result fields and drops nulls. The first field alone decides the position: no dot
     * means header, otherwise entry. For entry fields only the last segment is kept as the field
     * name, and the segment before it becomes schemeEntry. For example, "billentry.price" gives
     * schemeEntry "billentry" and field "price". When several entry fields are listed, the last
     * one's entry wins. In header mode schemeEntry is null, whatever an earlier org set.
     */
    private List<String> checkPostion(List<String> resultFileds) {
      schemeEntry = null;
      List<String> resultTotalFields = new ArrayList<>();
      resultFileds.forEach(p -> {
        if (p != null && !resultTotalFields.contains(p)) {
          resultTotalFields.add(p);
        }
      });
      List<String> priceTotalFields = new ArrayList<>();
      if (resultTotalFields.size() > 0) {
        String resultFields = resultTotalFields.get(0);
        if (resultFields.split(SPLIT_DONT).length == 1) {
          pricePosition = HEAD_FLAG;
        } else {
          pricePosition = ENTRY_FLAG;
        }
        if (HEAD_FLAG.equals(pricePosition)) {
          priceTotalFields = resultTotalFields;
        } else {
          for (int i = 0; i < resultTotalFields.size(); i++) {
            String r = resultTotalFields.get(i);
            String[] resultField = r.split(SPLIT_DONT);
            priceTotalFields.add(resultField[resultField.length - 1]);
            schemeEntry = resultField[resultField.length - 2];
          }
        }
      }
      return priceTotalFields;
    }

    /**
     * Returns true unless some price field holds a non-zero BigDecimal; null or non-decimal values
     * count as empty, so price 0 and amount 5 gives false.
     */
    private boolean isHeadQuote(DynamicObject curObj, List<String> priceFileds) {
      boolean needQuote = true;
      for (String filed : priceFileds) {
        if (curObj.get(filed) instanceof BigDecimal
            && ((BigDecimal) curObj.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
          needQuote = false;
          break;
        }
      }
      return needQuote;
    }

    /**
     * Needs schemeEntry from checkPostion; the returned seq values are later matched against the
     * seq part of entry result keys.
     */
    private List<Integer> getEntryQuoteRows(DynamicObject bill, List<String> priceFileds) {
      DynamicObjectCollection entrys = bill.getDynamicObjectCollection(schemeEntry);
      List<Integer> rows = new ArrayList<>();
      for (DynamicObject entryInfo : entrys) {
        // 分录行所有价格字段都为零时才需要取价
        boolean needQuote = true;
        for (String filed : priceFileds) {
          if (entryInfo.get(filed) instanceof BigDecimal
              && ((BigDecimal) entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
            needQuote = false;
            break;
          }
        }
        if (needQuote) {
          rows.add(entryInfo.getInt("seq"));
        }
      }
      return rows;
    }

    private void setPriceValue(IDataEntityProperty filedProperty, DynamicObject entryInfo, String resultField,
        Object v, MainEntityType mainEntityType) {
      // Basedata fields need a DynamicObject reference rather than a raw id; other fields take the
      // returned value as is.
      if (filedProperty instanceof BasedataProp) {
        setBaseDataFiled(entryInfo, resultField, v, mainEntityType);
      } else {
        entryInfo.set(resultField, v);
      }
    }

    private void setBaseDataFiled(DynamicObject curObj, String filed, Object value, EntityType tgtMainType) {
      BasedataProp prop = (BasedataProp) tgtMainType.findProperty(filed);
      EntityType entityType = (EntityType) prop.getComplexType();
      // Builds a reference of the basedata's type holding only its id; no other properties of that
      // record are loaded here.
      DynamicObject object = new DynamicObject(entityType);
      object.set("id", value);
      curObj.set(filed, object);
    }

    private Long setBillPkValue(DynamicObject bill) {
      Long pk = genPKValue(bill);
      // In header mode only the bill itself needs an id, since no entry rows are written.
      if (StringUtils.isEmpty(schemeEntry)) {
        return pk;
      }
      DynamicObjectCollection entrys = bill.getDynamicObjectCollection(schemeEntry);
      for (DynamicObject entryInfo : entrys) {
        genPKValue(entryInfo);
      }
      return pk;
    }

    private Long genPKValue(DynamicObject curObj) {
      // An id of null or 0 marks an unsaved object, e.g. a freshly converted bill with id 0 gets a
      // new global id that is returned and kept on it.
      if (curObj.getPkValue() != null && !Long.valueOf("0").equals(curObj.getPkValue())) {
        return (Long) curObj.getPkValue();
      } else {
        curObj.set("id", DBServiceHelper.genGlobalLongId());
        return (Long) curObj.get("id");
      }
    }

    /**
     * The "quote=" prefix tags every log line from this plugin so they can be found together.
     */
    private String getLogMsg(String msg) {
      return new StringBuilder("quote=").append(msg).toString();
    }

}
