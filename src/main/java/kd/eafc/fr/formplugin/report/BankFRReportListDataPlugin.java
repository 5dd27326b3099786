/*
 * Builds the bank receipt report dataset. It queries eafc_bank_receipt rows that pass the bill
 * filters, left joins them through eafc_voucher_bank_receipt to eafc_voucher, then left joins
 * archive management status for type FILE, with missing status defaulting to '6'. Voucher-side
 * filters (panel keys ending "_v" or eafc_period, fast filters, head keys ending "_v" or "_m") are
 * applied as one expression after the joins. All other filters go into the bill query. Column
 * lists come from the report columns stored in reportColumns at the start of query, which the
 * helpers read, so it must be set before they run.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class BankFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * Refreshed at the start of each query; the column and filter helpers all read it.
     */
    List<ReportColumn> reportColumns;
    /**
     * 重写query方法
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // The result of super.query is discarded; later steps read filters and sort info through
        // getQueryParam().
        super.query(queryParam, selectedObj);
        Map<String, Object> customParam = queryParam.getCustomParam();
        this.reportColumns = getReportColumns(queryParam);
        //获取单据的数据
        DataSet dataSet = getBillData();
        DataSet relation = getRelationData();
        DataSet voucher = getVoucherData();
        // A left join keeps receipts that have no relation row; their voucher_uuid is null.
        JoinDataSet joinRelation = dataSet.join(relation, JoinType.LEFT);
        joinRelation = joinRelation.on("bank_uuid", "bank_uuid");
        // getJoinBillColumn carries the join keys bank_uuid and eafc_bank_fid. getShowBillColumn,
        // used in the final projection, carries eafc_mgmt_status_m instead of bank_uuid.
        joinRelation = joinRelation.select(getJoinBillColumn(), new String[]{"voucher_uuid"});
        dataSet = joinRelation.finish();
        JoinDataSet joinVoucher = dataSet.join(voucher, JoinType.LEFT);
        joinVoucher = joinVoucher.on("voucher_uuid", "voucher_uuid");
        // A receipt linked to several vouchers yields one row per voucher here.
        joinVoucher = joinVoucher.select(getJoinBillColumn(), new String[]{"eafc_voucher_fid", "voucher_uuid", "eafc_vnamenum_v", "eafc_archivenum", "eafc_period_new", "eafc_period"});
        dataSet = joinVoucher.finish();
        // Status rows are loaded for every FILE archive and matched to receipts by their id.
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus", "eafc_archive_mgmt_status", "eafc_archiveid,eafc_mgmt_status", new QFilter[]{
                new QFilter("eafc_archive_type", "=", "FILE")}, null);
        JoinDataSet joinMgmt = dataSet.join(mgmtStatusDs, JoinType.LEFT);
        joinMgmt = joinMgmt.on("eafc_bank_fid", "eafc_archiveid");
        // Keeps every current field and adds the joined status under the alias eafc_mgmt_status_m.
        joinMgmt = joinMgmt.select(dataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"});
        dataSet = joinMgmt.finish();
        // Rebuilds the projection so eafc_mgmt_status_m is replaced by a case expression: a
        // receipt with no status row gets '6'.
        String[] mgmtFields = dataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) {
                selectFields.add(f);
            }
        }
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        dataSet = dataSet.select(selectFields.toArray(new String[0]));
        // These filters run on the joined set, because voucher fields and the status alias exist
        // only after the joins.
        List<QFilter> voucherQf = getVoucherQf();
        if (voucherQf.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = Maps.newHashMap();
            for (QFilter qFilter : voucherQf) {
                // With a nested filter, eafc_period gets a half-open range: the outer value is the
                // start and the first nest's value is the end. A single String or Date value is
                // parsed to a date and matched exactly.
                if ("eafc_period".equals(qFilter.getProperty())) {
                    if (qFilter.getNests(false).size() != 0) {
                        params.put("periodStart", qFilter.getValue());
                        params.put("periodEnd", qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append("eafc_period >= periodStart and eafc_period < periodEnd");
                    } else if (qFilter.getValue() instanceof String || qFilter.getValue() instanceof Date) {
                        params.put("period", DateUtils.parseDate(qFilter.getValue()));
                        sb.append("eafc_period = period");
                    }
                } else {
                    // Expressions containing "OR" are wrapped in parentheses so they do not mix
                    // with the surrounding ANDs.
                    String filterSb = getExpFilter(qFilter);
                    if (filterSb.contains("OR")) {
                        sb.append("(");
                        sb.append(filterSb);
                        sb.append(")");
                    } else {
                        sb.append(filterSb);
                    }
                }

                sb.append(" AND ");
            }
            // Deletes the last four characters, so "a AND " becomes "a ", with the trailing space
            // left in place.
            sb = sb.delete(sb.length() - 4, sb.length());
            dataSet = dataSet.filter(sb.toString(), params);
        }
        // 不显示凭证（isShowVoucher=2）时每张回单一行，不带凭证列
        if (customParam != null && Integer.valueOf(2).equals(customParam.get("isShowVoucher"))) {
            dataSet = dataSet.select(getShowBillColumn()).distinct();
        } else {
            dataSet = dataSet.select(getShowClumn());
        }
        List<String> orderList = new ArrayList<>();
        // With no sort info the order list stays empty and orderBy receives no fields.
        if (null != getQueryParam().getSortInfo()) {
            String sortInfo = getQueryParam().getSortInfo();
            String[] split = StringUtils.split(sortInfo, " ");
            String key = split[0];
            // eafc_vnamenum_v is the real voucher alias, so it keeps its suffix. Other "_v" keys
            // lose it: "eafc_archivenum_v desc" sorts by "eafc_archivenum desc". "_c" keys sort by
            // the column's queried field, so a base data column sorts by its display property, and
            // other keys add no order. The sort info must have a direction after a space.
            if (StringUtils.endsWith(key, "_v")) {
                if ("eafc_vnamenum_v".equals(key)) {
                    orderList.add(key + " " + split[1]);
                } else {
                    orderList.add(StringUtils.substringBeforeLast(key, "_v") + " " + split[1]);
                }
            } else if (StringUtils.endsWith(key, "_c")) {
                String field = StringUtils.substringBeforeLast(key, "_c");
                for (ReportColumn column : this.reportColumns) {
                    if (key.equals(column.getFieldKey())) {
                        field = getColumnField(column, "_c");
                    }
                }
                orderList.add(field + " " + split[1]);
            }

        }
        dataSet = dataSet.orderBy(orderList.toArray(new String[0]));
        return dataSet;
    }

    /**
     * 获取单据实体的过滤条件
     */
    private List<QFilter> getBillQf() {
        // Panel filters go here unless their key ends in "_v" or is eafc_period. Head filters
        // ending "_c" or "_i" are converted through getDataFilter with the report columns.
        List<QFilter> billQfs = Lists.newArrayList();
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        // 面板过滤，只获取单据上的过滤条件，凭证上的过滤条件要分组后过滤
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isBill(fKey) && !"eafc_period".equals(fKey)) {
                billQfs.add(qf);
            }
        }
        // 表头过滤
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (fKey.endsWith("_c")) {
                billQfs.add(getDataFilter(this.reportColumns,qf, "_c", true));
            } else if (fKey.endsWith("_i")) {
                billQfs.add(getDataFilter(this.reportColumns, qf, "_i", true));
            }
        }
        // Only receipts whose data status is VAR_5 are ever reported.
        billQfs.add(new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()));

        return billQfs;
    }


    /**
     * isBill and isVoucher split keys on the "_v" suffix alone; a null key counts as a bill key.
     */
    private boolean isBill(String fKey) {
        return !StringUtils.endsWith(fKey, "_v");
    }
    private boolean isVoucher(String fKey) {

        return StringUtils.endsWith(fKey, "_v");

    }

    /**
     * 获取单据数据
     */
    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_bank_receipt",
                StringUtils.join(getSelectBillColumn(), ","),
                getBillQf().toArray(new QFilter[0]));
    }

    /**
     * 获取关联数据
     */
    private DataSet getRelationData() {
        // Only relation rows whose voucher id and receipt id are both non-zero are used.
        String[] relationField = new String[]{"eafc_voucher_no as voucher_uuid", "eafc_bankreceiptno as bank_uuid"};
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bank_receipt",
                StringUtils.join(relationField, ","), new QFilter[]{new QFilter("eafc_voucherid", "!=", 0L), new QFilter("eafc_bankreceiptid", "!=", 0L)});
    }

    /**
     * 获取凭证数据
     */
    private DataSet getVoucherData() {
        // All vouchers are loaded unfiltered; voucher filters are applied after the joins.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher",
                StringUtils.join(getVoucherClumn(), ","),
                new QFilter[]{});
    }

    /**
     * 获取凭证过滤
     */
    private List<QFilter> getVoucherQf() {

        // The panel and head QFilters from the query param are renamed in place, nests included,
        // so "eafc_archivenum_v" becomes "eafc_archivenum" in the param itself.
        List<QFilter> voucherQfs = Lists.newArrayList();
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        // 面板过滤
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0, fKey.length() - 2);
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            } else if ("eafc_period".equals(fKey)) {
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            }
        }

        // Each fast filter entry ORs a like test for every field and value: 2 fields and 1 value
        // give two ORed terms, added as one filter.
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                List<Object> listFieldName = fNameValue.get("FieldName");
                List<Object> listValue = fNameValue.get("Value");
                QFilter qf = null;
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (isVoucher(fKey)) {
                        fKey = fKey.substring(0, fKey.length() - 2);
                    }
                    for (Object value : listValue) {
                        QFilter likeQf = new QFilter(fKey, "like", "%" + value + "%");
                        // A fast filter on eafc_vnamenum1 is pointed at eafc_vnamenum_v, the
                        // concatenated voucher number alias.
                        if ("eafc_vnamenum1".equals(fKey)) {
                            likeQf.__setProperty("eafc_vnamenum_v");
                        }
                        if (qf != null) {
                            qf.or(likeQf);
                        } else {
                            qf = likeQf;
                        }
                    }
                }
                voucherQfs.add(qf);
            }
        }


        // 表头过滤
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0, fKey.length() - 2);
                // eafc_vnamenum keeps its "_v" suffix because the joined dataset holds the voucher
                // number only under eafc_vnamenum_v.
                if ("eafc_vnamenum".equals(fKey)) {
                    qf.__setProperty("eafc_vnamenum_v");
                    List<QFilter.QFilterNest> nests = qf.getNests(false);
                    for (QFilter.QFilterNest qfn : nests) {
                        qfn.getFilter().__setProperty("eafc_vnamenum_v");
                    }
                    voucherQfs.add(qf);
                } else {
                    qf.__setProperty(fKey);
                    List<QFilter.QFilterNest> nests = qf.getNests(false);
                    for (QFilter.QFilterNest qfn : nests) {
                        qfn.getFilter().__setProperty(fKey);
                    }
                    voucherQfs.add(qf);
                }
            } else if (fKey.endsWith("_m")) {
                voucherQfs.add(qf);
            }
        }
        return voucherQfs;
    }

    /**
     * Adds receipt id and unique id aliases so the relation and status joins have keys.
     */
    private String[] getSelectBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("id as eafc_bank_fid");
        billColumn.add("eafc_uniqueid as bank_uuid");
        return billColumn.toArray(new String[0]);
    }

    private String[] getJoinBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("bank_uuid");
        billColumn.add("eafc_bank_fid");
        return billColumn.toArray(new String[0]);
    }

    private String[] getShowBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("eafc_bank_fid");
        billColumn.add("eafc_mgmt_status_m");
        return billColumn.toArray(new String[0]);
    }

    private List<String> getBillColumn() {
        List<String> queryList = getQueryList(this.reportColumns, "_c");
        // Status fields are dropped because status comes from the joined management table;
        // eafc_data_stauts is added for the status filter.
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        return queryList;
    }

    private String[] getVoucherClumn() {
        // The voucher number alias joins voucher type and number into one string.
        return new String[]{"eafc_uniqueid as voucher_uuid", "id as eafc_voucher_fid", "CONCAT(eafc_voucher_type,eafc_vouchernum) as eafc_vnamenum_v", "eafc_archivenum", "eafc_period_new", "eafc_period"};
    }

    private String[] getShowVoucherClumn() {
        // eafc_period is left out of the shown columns; it is selected on the voucher side only so
        // the period filter can run.
        return new String[]{"eafc_voucher_fid", "voucher_uuid", "eafc_vnamenum_v", "eafc_archivenum", "eafc_period_new"};
    }

    private String getShowClumn() {
        // Joins the shown bill and voucher columns into one comma-separated projection.
        return StringUtils.join(getShowBillColumn(), ",") + "," + StringUtils.join(getShowVoucherClumn(), ",");
    }

}
