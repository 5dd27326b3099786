/*
 * Lists deliver records: it queries fpy_deliver_list using fields taken from the report's columns
 * (suffix "_c") plus status and id fields, applies the base class's other filters, keeps only rows
 * whose eafc_data_stauts is '5', and sorts the result.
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

public class DeliverListFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam,
                         Object selectedObj) throws Throwable {
        // reportColumns must be set here before getBillData runs, because getBillClumn builds its
        // field list from it.
        reportColumns = getReportColumns(queryParam);
        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, getBillData()).where("eafc_data_stauts = '5'"));
    }

    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(),
                "fpy_deliver_list", StringUtils.join(getBillClumn(), ","), new QFilter[0]);
    }

    private List<String> getBillClumn(){
        List<String> queryList = getQueryList(reportColumns, "_c");
        queryList.add("eafc_data_stauts");
        // The id is also exposed as eafc_bill_fid, the field other report code reads from rows.
        queryList.add("id as eafc_bill_fid");//单据id
        queryList.add("id ");
        // eafc_arcorg.id is added only when the column fields lack it, so the field is not
        // selected twice.
        if(!queryList.contains("eafc_arcorg.id")){
            queryList.add("eafc_arcorg.id ");
        }
        return queryList;
    }

}
