/*
 * Builds the data set for a report list from fpy_assetscard_list rows. It stores the report
 * columns, runs the parent query setup, reads all rows with the needed fields, applies the
 * parent's extra filters and an eafc_data_stauts = '5' condition, and returns the sorted result.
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

/**
 * @Description: 固定资产清单报表数据查询插件
 */
public class AssetsCardListRepListDataPlugin extends AbstractCommonReportListDataPlugin {

    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // reportColumns must be set before getBillData runs, because getBillClumn builds its
        // select list from them.
        this.reportColumns = getReportColumns(queryParam);
        super.query(queryParam, selectedObj);
        return this.sortDataSet(this.getQueryParam(), getOtherQfs(queryParam, getBillData()).where("eafc_data_stauts = '5'"));
    }

    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "fpy_assetscard_list", StringUtils.join(getBillClumn(),","),new QFilter[0]);
    }

    /**
     * On top of the column fields, adds the status field needed by the '5' condition, and the bill
     * id both as id and as eafc_bill_fid, the key the form plugins read. eafc_arcorg.id is added
     * only when it is not already listed.
     */
    private List<String> getBillClumn() {
        List<String> queryList = getQueryList(this.reportColumns, "_c");
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_bill_fid");
        queryList.add("id");
        if(!queryList.contains("eafc_arcorg.id")){
            queryList.add("eafc_arcorg.id ");
        }
        return queryList;
    }
}
