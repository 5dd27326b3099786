/*
 * Produces the yearly report data: query reads the report-year entity with the requested columns
 * and attaches each row's FILE-type archive management status by left join. Where none matches,
 * the status falls back to '6'. Only rows whose data status is '5' are kept before inherited
 * filtering and sorting. getBillClumn depends on reportColumns, which query assigns first.
 */
package kd.eafc.fr.formplugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class ReportYearFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {


    /**
     * Filled at the start of query; getBillData must not run before that assignment, because
     * getBillClumn reads it.
     */
    private List<ReportColumn> reportColumns = null;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        this.reportColumns = getReportColumns(queryParam);
        super.query(queryParam, selectedObj);
        DataSet billDataSet = getBillData();
        // 关联档案管理状态表，目前档案的分管状态是保存在档案管理状态实体里面
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus",
                "eafc_archive_mgmt_status",
                "eafc_archiveid,eafc_mgmt_status",
                new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);
        // eafc_bill_fid comes from the id alias in getBillClumn; the left join keeps bills without
        // a status row and repeats a bill once per matching status row.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT)
                .on("eafc_bill_fid", "eafc_archiveid")
                .select(billDataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"})
                .finish();
        // 左关联需要key矫正：档案管理状态为空的关联结果是空值，真实值应该是未分管
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();
        // The join's status column is left out here and re-added by the case expression, so the
        // alias appears only once; e.g. an unmatched bill gets '6'.
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String s : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(s)) {
                selectFields.add(s);
            }
        }
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));
        // The status filter relies on eafc_data_stauts, which getBillClumn always selects.
        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));
    }

    /**
     * @return DataSet
     * @description 查询表体内的数据
     */
    private DataSet getBillData() {
        // No filter at load time: all report-year rows are read and narrowed later in query.
        return ORM.create().queryDataSet(this.getClass().getName(),
                "eafc_report_year",
                StringUtils.join(getBillClumn(), ","),
                new QFilter[]{});
    }

    private List<String> getBillClumn() {
        // The list must be modifiable because of removeIf and the adds. Status columns are dropped
        // since the join supplies them.
        List<String> queryList = getQueryList(reportColumns, "_c");
        queryList.removeIf(s -> s != null && s.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        // 添加表头主键
        queryList.add("id as eafc_bill_fid");
        // 缺少主键id字段时补充
        if (!queryList.contains("id")) {
            queryList.add("id");
        }
        // 补充组织字段避免表体报表查询出错
        if (!queryList.contains("eafc_arcorg.id")) {
            queryList.add("eafc_arcorg.id ");
        }
        return queryList;
    }

}
