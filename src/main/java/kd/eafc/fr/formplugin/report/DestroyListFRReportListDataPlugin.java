/*
 * Reads fpy_destroy_list bills for the report, selecting only fields derived from the requested
 * columns plus a few fixed ones. It then keeps rows whose eafc_data_stauts is '5' and sorts them.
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
 * 会计档案销毁清册 report data
 */
public class DestroyListFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // reportColumns must be stored before getBillData runs, because getBillClumn reads this
        // field to build the select list.
        reportColumns = getReportColumns(queryParam);
        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, getBillData())
                .where("eafc_data_stauts = '5'"));
    }

    /**
     * 获取单据数据
     *
     * @return 单据数据
     */
    private DataSet getBillData() {
        // No QFilter is passed, so every bill is read and narrowing happens afterwards on the
        // DataSet.
        return ORM.create().queryDataSet(getClass().getName(), "fpy_destroy_list", StringUtils.join(getBillClumn(), ","), new QFilter[]{});
    }

    /**
     * 获取单据查询字段（过滤选取了的报表列中的某些列）
     * @return 字段集合
     */
    private List<String> getBillClumn(){
        List<String> queryList = getQueryList(reportColumns, "_c");
        queryList.add("eafc_data_stauts");
        // The bill id is selected twice: aliased as eafc_bill_fid, the row key the form plugins
        // read, and plain as id.
        queryList.add("id as eafc_bill_fid");
        queryList.add("id ");
        if (!queryList.contains("eafc_arcorg.id")){
            queryList.add("eafc_arcorg.id ");
        }
        return queryList;
    }
}
