/*
 * Supplies data for the appraisal-opinion report. query first records the requested report
 * columns, then reads every fpy_appraise_opinion row with those columns plus status, id and
 * archive-organization id. It applies the base class's extra filters, keeps rows whose
 * eafc_data_stauts is '5', and sorts the result.
 */
package kd.eafc.fr.formplugin.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class AppraiseOpinionFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
	
	private List<ReportColumn> reportColumns ;

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		// Must be set before getBillData runs, because getBillClumn reads it.
		reportColumns = getReportColumns(queryParam);
		return sortDataSet(this.getQueryParam(), getOtherQfs(queryParam, getBillData()).where("eafc_data_stauts = '5'"));
	}
	
	private DataSet getBillData() {
		 return ORM.create().queryDataSet(this.getClass().getName(),
				 "fpy_appraise_opinion", StringUtils.join(getBillClumn(), ","),
				 new QFilter[] {});
	}

	private List<String> getBillClumn() {
		List<String> queryList = getQueryList(reportColumns,"_c");
		queryList.add("eafc_data_stauts");
		// id is selected twice, once aliased as eafc_bill_fid, which the list form plugin reads to
		// open or return records.
		queryList.add("id as eafc_bill_fid");
		queryList.add("id ");
		if(!queryList.contains("eafc_arcorg.id")){//如果没有查到会计档案组织，加上
		    queryList.add("eafc_arcorg.id ");
		}
		
		return queryList;
	}



}
