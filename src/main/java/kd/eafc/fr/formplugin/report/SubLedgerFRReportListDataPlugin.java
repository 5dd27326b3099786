/*
 * Produces the sub-ledger report data: query loads the sub-ledger entity with the requested '_c'
 * columns, plus the '_i' columns when period detail is switched on. Each row is left-joined to its
 * FILE-type archive management status, and a missing status defaults to '6'. Only rows with data
 * status '5' are kept before inherited filtering and sorting.
 */
package kd.eafc.fr.formplugin.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class SubLedgerFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {


    /**
     * Assigned at the start of query and read by getBillClumn for both column groups.
     */
    private List<ReportColumn> reportColumns = null;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        this.reportColumns = getReportColumns(queryParam);
        super.query(queryParam, selectedObj);
        //获取表体里的数据
        DataSet billDataSet = getBillData();
        // 关联档案管理状态表，目前档案的分管状态是保存在档案管理状态实体里面
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus",
                "eafc_archive_mgmt_status",
                "eafc_archiveid,eafc_mgmt_status",
                new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);
        // The left join keeps every bill; one with several FILE status rows is repeated once per
        // match.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT)
                .on("eafc_bill_fid", "eafc_archiveid")
                .select(billDataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"})
                .finish();
        // 左关联需要key矫正：档案管理状态为空的关联结果是空值，真实值应该是未分管
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();
        // The joined status column is skipped so the case expression can add it back under the
        // same alias; for a bill with no status row it yields '6'.
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String s : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(s)) {
                selectFields.add(s);
            }
        }
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));
        // The status filter needs eafc_data_stauts, which getBillClumn always adds.
        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));
    }

    /**
     * @return DataSet
     * @description 查询表体内的数据
     */
    private DataSet getBillData() {
        // The empty filter array reads every sub-ledger row; narrowing happens afterwards in
        // query.
        return ORM.create().queryDataSet(this.getClass().getName(),
                "eafc_subledger",
                StringUtils.join(getBillClumn(), ","),
                new QFilter[]{});
    }

    /**
     * @return List<String>
     * @description 表体字段特殊处理
     */
    private List<String> getBillClumn() {
        // 获取所有c列的字段
        List<String> queryList = getQueryList(reportColumns, "_c");
        // Status columns are dropped because query takes the status from the join; removeIf needs
        // a modifiable list.
        queryList.removeIf(s -> s != null && s.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        // 添加表头主键
        queryList.add("id as eafc_bill_fid");
        // 添加主键id字段
        queryList.add("id ");
        // 补充组织字段避免表体报表查询出错
        if (!queryList.contains("eafc_arcorg.id")){
            queryList.add("eafc_arcorg.id ");
        }
        // 选择了显示期间明细时，同步获取所有i列的字段
        Map<String, Object> customParam = getQueryParam().getCustomParam();
        // Only the exact string "1" turns detail on; a missing custom parameter map or any other
        // value leaves only the '_c' columns.
        if (customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"))) {
            queryList.addAll(getQueryList(reportColumns, "_i"));
        }
        return queryList;
    }
}
