/*
 * Builds the data for a price-quote log report, one bill type at a time, and merges the results.
 * For each selected bill type, it reads the normal-type rows of plat_quotelog that match the quote
 * org, the bill type and the quote start-time range, and gathers their bill ids. It then queries
 * those bills, narrowed by bill number, business date and material, and inner-joins the bill rows
 * to the log rows on bill id and entry id. Exception-type log rows are left-joined to the same
 * bill rows, moved into the same column order, and unioned in. The per-type results are unioned
 * and sorted by QuoteLogViewConst's order keys; when the bill-type collection is empty, the method
 * returns null.
 */
package kd.scmc.plat.formplugin.pricemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.plat.common.consts.pricemodel.QuoteLogConst;
import kd.scmc.plat.common.consts.pricemodel.QuoteLogViewConst;
import kd.scmc.plat.common.enums.price.LogTypeEnum;

public class QuoteLogQueryPlugin extends AbstractReportListDataPlugin{
	
	/**
	 * Paired with logKeys by index: id matches quotebillid and entryid matches quotebillentryid,
	 * so both lists must keep the same length and order.
	 */
	private static final List<String> billKeys=Arrays.asList("id","entryid");
	private static final List<String> logKeys=Arrays.asList("quotebillid","quotebillentryid");
	
	private static final String bizDateTplPath = "/S39P74P5==6";	// 单据头形态的bizdate模板的InheritPath
	/**
	 * A bill type whose inherit path contains either of these paths reads its date from bizdate
	 * instead of biztime.
	 */
	private static final String bizDateBaseTplPath = "/MN8E05AKBSU";	// 基础资料inheritPath
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object obj) {
		FilterInfo filterInfo = queryParam.getFilter();
		DynamicObjectCollection quoteBills = filterInfo.getDynamicObjectCollection("quotebillfield");
		//billno
		List<String> billNoList = new ArrayList<String>();
		String billNoStr = filterInfo.getString("quotebillnofield");
		if(StringUtils.isNotEmpty(billNoStr.trim())) {
			// Bill numbers are split first on the ASCII comma and then on the full-width comma, so
			// "A,B，C" yields A, B and C. Each piece is added as it is.
			String[] billNos = billNoStr.split(",");
			for(String segment : billNos) {
				String[] parts = segment.split("，");
				for(String billNo:parts) {
					billNoList.add(billNo);
				}
			}
		}
		//bizdate
		List<Date> quoteBillDates = new ArrayList<>(2);
		Date quoteDateStart = filterInfo.getDate("quotedatefield_startdate");
		Date quoteDateEnd = filterInfo.getDate("quotedatefield_enddate");
		// The range is filled only when a start date is set, so the list holds either zero or two
		// entries. The second entry may be null.
		if(quoteDateStart!=null) {
			quoteBillDates.add(quoteDateStart);
			quoteBillDates.add(quoteDateEnd);
		}
		//material
		List<Long> materialList = new ArrayList<>();
		DynamicObjectCollection materialColl = filterInfo.getDynamicObjectCollection("materialfield");
		if(materialColl!=null && materialColl.size()>0) {
			// Master ids are collected because the bill query filters on
			// billentry.material.masterid.
			materialColl.forEach(m -> materialList.add(m.getLong("masterid")));
		}
		//quotestarttime
		List<Date> quoteStartTimes = new ArrayList<>(2);
		Date quoteStartTimeStart = filterInfo.getDate("quotestarttimefield_start");
		Date quoteStartTimeEnd = filterInfo.getDate("quotestarttimefield_end");
		// Same zero-or-two shape as the business-date range; the log queries skip the upper bound
		// when the end is null.
		if(quoteStartTimeStart!=null) {
			quoteStartTimes.add(quoteStartTimeStart);
			quoteStartTimes.add(quoteStartTimeEnd);
		}
		
		DataSet totaldataSet4AllBill = null;
		for(DynamicObject quoteBill : quoteBills) {
			// The primary key of each selected bill-type object is the entity name. It is used
			// both for the metadata lookup and as the quotebill value in the log filter.
			String quoteBillType = (String)quoteBill.getPkValue();
			DataSet quoteLogDataSet = queryQuoteLog4SingleQuoteType(filterInfo,quoteStartTimes,quoteBillType);
			Set<Long> quoteBillIDs = new HashSet<>();
			// The copy is read and closed here, so quoteLogDataSet itself is still available for
			// the join below.
			try (DataSet quoteLogDataSetCopy = quoteLogDataSet.copy()) {
			    for (Row row : quoteLogDataSetCopy) {
			        Long quoteBillID = row.getLong("quotebillid");
			        quoteBillIDs.add(quoteBillID);
			    }
			}	
			// Passing quoteBillIDs limits the bill query to bills that have at least one normal
			// log row.
			DataSet quoteBillDataSet = queryBillInfo4SingleQuoteType(billNoList,
						quoteBillDates,materialList,quoteBillType,quoteBillIDs);
			// A copy is joined here because the exception-log join below reads quoteBillDataSet too.
			JoinDataSet joinDataSet = quoteBillDataSet.copy().join(quoteLogDataSet, JoinType.INNER);
			JoinHint hint = new JoinHint();
			// The same hint object is reused for the exception-log join below.
			hint.setNullAsZero(true);
			// The on-clauses are chained over both key pairs, so a bill row matches a log row only
			// when both the bill id and the entry id agree.
			for(int i=0;i<billKeys.size();i++) {
				joinDataSet = joinDataSet.on(billKeys.get(i), logKeys.get(i)).hint(hint);
			}
			// In the selected columns, the bill fields come before the log fields.
			DataSet totalLogDataSet = joinDataSet.select(QuoteLogViewConst.getQuotelogviewBillfields(),
							QuoteLogViewConst.getQuotelogviewLogfields()).finish();
			
			// 构造 异常数据 的 DataSet
			DataSet quoteExpLogDataSet = queryQuoteExpLog4SingleQuoteType(filterInfo,quoteStartTimes,quoteBillType);
			// A left join keeps every exception log, including those with no matching bill row;
			// the bill columns stay empty for those rows.
			JoinDataSet joinExpDataSet = quoteExpLogDataSet.join(quoteBillDataSet, JoinType.LEFT);
			for(int i=0;i<billKeys.size();i++) {
				// The keys are taken in reverse order because the log set is on the left side of
				// this join.
				joinExpDataSet = joinExpDataSet.on(logKeys.get(i), billKeys.get(i)).hint(hint);
			}
			DataSet totalExpLogDataSet = joinExpDataSet.select(QuoteLogViewConst.getQuotelogviewLogfields(),
							QuoteLogViewConst.getQuotelogviewBillfields()).finish();
			 
			//交换字段顺序
			totalExpLogDataSet = totalExpLogDataSet.select(QuoteLogViewConst.getQuotelogviewAllfields());
			
			DataSet totalDataSet = totalLogDataSet.union(totalExpLogDataSet);
			
			// 多张 单据类型 之间交并
			if(totaldataSet4AllBill == null) {
				totaldataSet4AllBill = totalDataSet;
			}else {
				// Rows from each further bill type are appended to the running result.
				totaldataSet4AllBill = totaldataSet4AllBill.union(totalDataSet);
			}
		}
		
		// 列表排序
		if(totaldataSet4AllBill != null) {
			totaldataSet4AllBill = totaldataSet4AllBill.orderBy(QuoteLogViewConst.getORDERKEYS().toArray(new String[QuoteLogViewConst.getORDERKEYS().size()]));
		}
		
	    return totaldataSet4AllBill;
	}
	
	private DataSet queryBillInfo4SingleQuoteType(List<String> billNoList,List<Date> quoteBillDates,
			List<Long> materialList,String quoteBillType,Set<Long> quoteBillIds) {
		MainEntityType headType =  EntityMetadataCache.getDataEntityType(quoteBillType);
		Map<String, IDataEntityProperty> allfields = headType.getAllFields(); 
		headType.getAllEntities();
		
		String billNoField = "billno";
		if(headType instanceof BasedataEntityType) {
			billNoField = "number";
		}
		// 当查询基础资料时  ,如银行、物料、现金流 等等，基础资料没有 billno 字段
		
		List<QFilter> quoteBillfilters = new ArrayList<>();
		QFilter billIDFilter = new QFilter("id","in",quoteBillIds);
		quoteBillfilters.add(billIDFilter);

		if(billNoList.size()>0) {
			QFilter billNoFilter = new QFilter(billNoField,"in",billNoList);
			quoteBillfilters.add(billNoFilter);
		}
		
		String dateField = null;
		// A date column is used only if the entity has bizdate or biztime. A matching inherit path
		// selects bizdate; otherwise biztime is used.
		if(allfields.containsKey("bizdate")||allfields.containsKey("biztime")) {
			if(headType.getInheritPath().contains(bizDateTplPath)||
					headType.getInheritPath().contains(bizDateBaseTplPath)) {	// 基础资料也直接用 bizdate
				dateField = "bizdate";
			}else {
				dateField ="biztime";
			}
			
			if(quoteBillDates.size()>0) {
				// Both bounds are inclusive.
				QFilter quotebillDateStartFilter = new QFilter(dateField,">=",quoteBillDates.get(0));
				QFilter quotebillDateEndFilter = new QFilter(dateField,"<=",quoteBillDates.get(1));
				quoteBillfilters.add(quotebillDateStartFilter);
				quoteBillfilters.add(quotebillDateEndFilter);
			}
		}
		if(materialList.size()>0) {
			if(allfields.containsKey("material")) {
				// The filter is added only when the entity has a material field, even if materials
				// were chosen in the report filter.
				QFilter materialFilter = new QFilter("billentry.material.masterid","in",materialList);
				quoteBillfilters.add(materialFilter);
			}
		}

		String selectBillFields = getQuoteBillSelector(billNoField,dateField,allfields);
		DataSet quoteBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
																	quoteBillType,
																	selectBillFields,
																	quoteBillfilters.toArray(new QFilter[quoteBillfilters.size()]), 
																	null);
		return quoteBillDataSet;
	}
	/**
	 * Returns a comma-joined select list. It always contains id, quotebillno, quotebillbizdate,
	 * entryid and quotebillseq, and adds the material, unit and auxpty columns only when the
	 * entity defines those fields. The id and entryid aliases are the billKeys used by the joins.
	 */
	private String getQuoteBillSelector(String billNoField,String dateField,Map<String, IDataEntityProperty> allfields) {
		List<String> selectorSet = new ArrayList<>(32);
		selectorSet.add("id");
		selectorSet.add(new StringBuilder(billNoField).append(" as ").append("quotebillno").toString());
		if(StringUtils.isNotEmpty(dateField)) {
			selectorSet.add(new StringBuilder(dateField).append(" as ").append("quotebillbizdate").toString());
		}else {
			// A literal null keeps the quotebillbizdate column present for entities without a date
			// field.
			selectorSet.add(new StringBuilder("null as ").append("quotebillbizdate").toString());
		}
		selectorSet.add("billentry.id as entryid");
		selectorSet.add(new StringBuilder("billentry.seq as ").append("quotebillseq").toString());
		if(allfields.containsKey("material")) {
			selectorSet.add(new StringBuilder("billentry.material.masterid as ").append("materialnum").toString());
			// Both materialnum and materialname hold the material master id.
			selectorSet.add(new StringBuilder("billentry.material.masterid as ").append("materialname").toString());
		}
		if(allfields.containsKey("unit")) {
			selectorSet.add(new StringBuilder("billentry.unit as ").append("unit").toString());
		}
		if(allfields.containsKey("auxpty")) {
			selectorSet.add(new StringBuilder("billentry.auxpty as ").append("auxpty").toString());
		}
		return String.join(",", selectorSet);
	}
	
	private DataSet queryQuoteLog4SingleQuoteType(FilterInfo filterInfo,
											List<Date> quoteStartTimes,
											String quoteBillType) {
		List<QFilter> logQFilters = new ArrayList<>();
		// The quote org filter is always applied and is read from the quoteorgfield filter value.
		QFilter quoteOrgFitler = new QFilter("quoteorg","=",filterInfo.getDynamicObject("quoteorgfield").getPkValue());
		logQFilters.add(quoteOrgFitler);
		QFilter quoteBillFitler = new QFilter("quotebill","=",quoteBillType);
		logQFilters.add(quoteBillFitler);
		// Only NORMAL log rows are read here; the exception counterpart below differs only in this
		// log type.
		QFilter logTypeFilter = new QFilter("logtype","=",LogTypeEnum.NORMAL.getValue());
		logQFilters.add(logTypeFilter);

		if(quoteStartTimes.size()>0) {
			QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime",">=",quoteStartTimes.get(0));
			QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime","<=",quoteStartTimes.get(1));
			logQFilters.add(quoteStartTimeFilter_start);
			// The upper bound is added only when an end time is given, which leaves the range
			// open-ended otherwise.
			if(quoteStartTimes.get(1)!=null) logQFilters.add(quoteStartTimeFilter_end);
		}
		return QueryServiceHelper.queryDataSet(this.getClass().getName(),
												"plat_quotelog",
												getQuoteLogSelector(),
												logQFilters.toArray(new QFilter[logQFilters.size()]),
												null);
	}
	
	private DataSet queryQuoteExpLog4SingleQuoteType(FilterInfo filterInfo,
											List<Date> quoteStartTimes,
											String quoteBillType) {
		List<QFilter> logQFilters = new ArrayList<>();
		QFilter quoteOrgFitler = new QFilter("quoteorg","=",filterInfo.getDynamicObject("quoteorgfield").getPkValue());
		logQFilters.add(quoteOrgFitler);
		QFilter quoteBillFitler = new QFilter("quotebill","=",quoteBillType);
		logQFilters.add(quoteBillFitler);
		// Only EXCEPTION log rows are read, with the same org, bill-type and start-time filters as
		// the normal-log query.
		QFilter logTypeFilter = new QFilter("logtype","=",LogTypeEnum.EXCEPTION.getValue());
		logQFilters.add(logTypeFilter);

		if(quoteStartTimes.size()>0) {
			QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime",">=",quoteStartTimes.get(0));
			QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime","<=",quoteStartTimes.get(1));
			logQFilters.add(quoteStartTimeFilter_start);
			if(quoteStartTimes.get(1)!=null) logQFilters.add(quoteStartTimeFilter_end);
		}
		return QueryServiceHelper.queryDataSet(this.getClass().getName(),
												"plat_quotelog",
												getQuoteLogSelector(),
												logQFilters.toArray(new QFilter[logQFilters.size()]),
												null);
	}
	private String getQuoteLogSelector() {
		// Both log queries use this selector, so their column sets match the log fields used in
		// the joins.
		return String.join(",", QuoteLogConst.getQUOTELOGFIELDS());
	}

}
