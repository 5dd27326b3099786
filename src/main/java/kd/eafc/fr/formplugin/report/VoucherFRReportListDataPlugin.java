/*
 * Supplies the rows of a voucher report in pages. queryBatchBy counts the vouchers that pass the
 * report's filters, caches a display count per user, and returns one batch row per page holding
 * its start index and size. query is then called for each batch row: it reads that page through
 * getBillData, left-joins each voucher's FILE management status and applies the status head
 * filters in memory. getBillQf turns the standard, fast and head filters into query filters, and
 * getBillClumn picks the fields, adding entry columns only when EAFC_REPORT_SHOW_DETAIL is 1.
 * reportColumns is set at the start of both entry points and read by the helpers, so they depend
 * on that order.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

public class VoucherFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * The count below is stored under one key per user, so each query overwrites that user's
     * previous value.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Set from the query parameter at the start of queryBatchBy and query. getBillQf, getBillClumn
     * and the sort mapping all read it, so they must run after one of those has set it.
     */
    private List<ReportColumn> reportColumns;

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        this.reportColumns = this.getReportColumns(queryParam);
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("formIndex", DataType.IntegerType), new Field("size", DataType.IntegerType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        QFilter[] billFilters = getBillQf(queryParam).toArray(new QFilter[]{});
        // The count always uses the plain voucher query, so pages are cut in vouchers even in
        // detail mode, where one voucher can yield several rows.
        DataSet countDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_voucher", "id", billFilters, null);
        int count = countDs.count("id", true);
        countDs.close();
        int displayCount = count;
        Map<String, Object> customParam = queryParam.getCustomParam();
        boolean showDetail = customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"));
        // In detail mode the displayed count is the number of distinct rows over the full column
        // list, entry fields included, rather than the voucher count. The data set is closed
        // either way; if closing fails after a counting error, that close failure is attached to
        // the counting error as suppressed.
        if (showDetail) {
            DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getBillClumn(queryParam), ","), billFilters, null).distinct();
            Throwable primaryError = null;
            try {
                displayCount = ds.count("eafc_bill_fid_c", false);
            } catch (Throwable throwable) {
                primaryError = throwable;
                throw throwable;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable throwable) {
                            primaryError.addSuppressed(throwable);
                        }
                    } else {
                        ds.close();
                    }
                }
            }
        }

        // Stores displayCount, not count, so in detail mode the cached value is the row total
        // while the paging below still uses the voucher total.
        CACHE.put("VoucherReportQueryCount_" + RequestContext.get().getUserId(), String.valueOf(displayCount));
        String pageSizeStr = ConfigHelper.getValueIfEmpty("voucher-report-query-page-size", "200");
        int pageSize = Integer.parseInt(pageSizeStr);
        // This is ceiling division. For example, 450 vouchers with the default page size of 200
        // give 3 pages, with start indexes 0, 200 and 400, each asking for 200 rows. Zero vouchers
        // give no batch rows at all.
        int pageCount = (count + pageSize - 1) / pageSize;
        for(int pageIndex = 1; pageIndex <= pageCount; ++pageIndex) {
            int formIndex = (pageIndex - 1) * pageSize;
            batchByDSBuilder.append(new Object[]{formIndex, pageSize});
        }

        IReportBatchQueryInfo queryInfo = queryParam.byBatchInfo();
        // One batch row per batch means each call to query handles exactly one page. The
        // cached-row and per-sheet export limits are the page size, or the whole displayed row
        // total in detail mode.
        queryInfo.setCountPerBatch(1);
        int cachedRows = showDetail ? displayCount : pageSize;
        queryInfo.setMaxExcelRowCountPerSheet(cachedRows);
        queryInfo.setMaxRowCountCached(cachedRows);
        return batchByDSBuilder.build();
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        this.reportColumns = this.getReportColumns(queryParam);
        DataSet dataSet = getBillData(queryParam);
        RowMeta rowMeta = dataSet.getRowMeta();
        // An empty page comes back with no fields, so the join and the status filters are skipped
        // for it.
        if (rowMeta != null && Arrays.asList(rowMeta.getFieldNames()).contains("eafc_bill_fid_c")) {
            // Only management status records of archive type FILE are joined, matched on the
            // voucher id alias eafc_bill_fid_c. The status is renamed with the _m suffix that the
            // head filters below use.
            DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus", "eafc_archive_mgmt_status",
                    "eafc_archiveid,eafc_mgmt_status", new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);
            JoinDataSet joinMgmt = dataSet.join(mgmtStatusDs, JoinType.LEFT);
            joinMgmt = joinMgmt.on("eafc_bill_fid_c", "eafc_archiveid");
            joinMgmt = joinMgmt.select(dataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"});
            dataSet = joinMgmt.finish();
            // Rebuilds the select list with every other field unchanged and the status field
            // replaced by its defaulted form, so the field keeps its name and stays last.
            String[] mgmtFields = dataSet.getRowMeta().getFieldNames();
            List<String> selectFields = new ArrayList<>(mgmtFields.length);
            for (String f : mgmtFields) {
                if (!"eafc_mgmt_status_m".equals(f)) {
                    selectFields.add(f);
                }
            }
            // 无管理状态记录时默认为6
            selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
            dataSet = dataSet.select(selectFields.toArray(new String[0]));
            
            // Head filters ending in _m refer to the joined status, which getBillQf does not add
            // to the database query. They are therefore applied here, as expression text, on the
            // joined rows.
            List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
            for (QFilter qf : headFilters) {
                String fKey = qf.getProperty();
                if (fKey.endsWith("_m")) {
                    dataSet = dataSet.filter(qf.toString());
                }
            }
        }
        
        return dataSet;
    }

    private DataSet getBillData(ReportQueryParam queryParam) {
        // No batch row means no page, so an empty data set with no fields is returned.
        if (queryParam.byBatchInfo().getCurrentBatchRows().isEmpty()) {
            return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
        }
        // Only the first batch row is read, which matches the one row per batch set in
        // queryBatchBy.
        Row row = (Row) queryParam.byBatchInfo().getCurrentBatchRows().get(0);
        Integer formIndex = row.getInteger("formIndex");
        Integer size = row.getInteger("size");
        Map<String, Object> customParam = queryParam.getCustomParam();
        boolean showDetail = customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"));
        List<String> orderList = new ArrayList<>();
        String sortInfo = queryParam.getSortInfo();
        if (StringUtils.isNotBlank(sortInfo)) {
            String[] split = StringUtils.split(sortInfo, " ");
            // sortInfo is "field direction", and split[1] throws when there is no direction. _c
            // keys map to the column's queried field, e.g. "eafc_period_c desc" becomes
            // "eafc_period desc" and a base data column sorts by its display property, as the data
            // set names it; _i keys map to the entry field, which only detail mode queries.
            String key = split[0];
            // A _c key with no matching report column just drops the suffix, so x_c sorts by x.
            if (StringUtils.endsWith(key, "_c")) {
                String field = StringUtils.substringBeforeLast(key, "_c");
                for (ReportColumn column : this.reportColumns) {
                    if (key.equals(column.getFieldKey())) {
                        field = this.getColumnField(column, "_c");
                    }
                }
                orderList.add(field + " " + split[1]);
            } else if (showDetail && StringUtils.endsWith(key, "_i")) {
                // For example, a_i asc becomes eafc_entryentity.a asc.
                orderList.add("eafc_entryentity." + StringUtils.substringBeforeLast(key, "_i") + " " + split[1]);
            }
        } else {
            orderList.add("eafc_arcorg");
            orderList.add("eafc_period desc");
            orderList.add("eafc_voucher_type");
            orderList.add("eafc_voucher_prefix");
            orderList.add("eafc_voucher_seq");
        }
        // Reached when the sort key has neither suffix, or is an entry key outside detail mode,
        // which falls back to the default order.
        if (orderList.isEmpty()) {
            orderList.add("eafc_arcorg");
            orderList.add("eafc_period desc");
            orderList.add("eafc_voucher_type");
            orderList.add("eafc_voucher_prefix");
            orderList.add("eafc_voucher_seq");
        }
        String orderBy = StringUtils.join(orderList, ",");
        // The same order string goes to the database query that cuts the page, and it is applied
        // again in memory below because getDetailBillData reloads its page without any order.
        DataSet dataSet = showDetail ? getDetailBillData(queryParam, formIndex, size, orderBy)
                : ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getBillClumn(queryParam), ","), getBillQf(queryParam).toArray(new QFilter[]{}), orderBy, formIndex, size);
        Throwable primaryError = null;
        try {
            // The sort keys are the list joined above, so the in-memory order matches the database
            // order used to pick the page.
            return dataSet.orderBy(orderList.toArray(new String[]{}));
        } catch (Throwable throwable) {
            primaryError = throwable;
            throw throwable;
        } finally {
            // The returned data set reads from dataSet, so dataSet is closed here only when the
            // sort fails.
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable throwable) {
                        primaryError.addSuppressed(throwable);
                    }
                }
            }
        }
    }

    private DataSet getDetailBillData(ReportQueryParam queryParam, int formIndex, int size, String orderBy) {
        List<QFilter> billQfs = getBillQf(queryParam);
        List<Long> voucherIds = new ArrayList<>();
        // Reads the voucher ids in the requested order. An order or filter on an entry field gives
        // one id row per entry, so the page is cut from the distinct ids below.
        DataSet idDs = ORM.create().queryDataSet(this.getClass().getName() + "#ids", "eafc_voucher", "id", billQfs.toArray(new QFilter[]{}), orderBy);
        Throwable primaryError = null;
        try {
            for (Row r : idDs) {
                voucherIds.add(r.getLong("id"));
            }
        } catch (Throwable throwable) {
            primaryError = throwable;
            throw throwable;
        } finally {
            if (idDs != null) {
                if (primaryError != null) {
                    try {
                        idDs.close();
                    } catch (Throwable throwable) {
                        primaryError.addSuppressed(throwable);
                    }
                } else {
                    idDs.close();
                }
            }
        }
        // distinct keeps the order of first occurrence. Ids read as 5, 5, 7, 9 with start 0 and
        // size 2 give the page 5 and 7; a start past the end leaves the list empty.
        voucherIds = voucherIds.stream().distinct().skip(formIndex).limit(size).collect(Collectors.toList());
        if (voucherIds.isEmpty()) {
            return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
        }
        billQfs.add(new QFilter("id", "in", voucherIds));
        // The page is fetched by id with no order, and identical rows are made distinct;
        // getBillData sorts the result afterwards.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getBillClumn(queryParam), ","), billQfs.toArray(new QFilter[]{}), null).distinct();
    }

    private List<QFilter> getBillQf(ReportQueryParam queryParam) {
        List<QFilter> billQfs = Lists.newArrayList();
        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        // Standard filters whose property ends in _c are left out of the query filters.
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (this.isBill(fKey)) {
                billQfs.add(qf);
            }
        }

        FastFilter fast = queryParam.getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            // Each fast filter entry becomes one full-text like filter. Field names ending in _e
            // are rewritten to the entry path without their last two characters, other names
            // except _c ones are kept as is, and the values follow a # with a backspace character
            // after each. For example, fields a and b_e with values x and y give
            // a,eafc_entryentity.b#x, a backspace, then y. An entry whose fields all end in _c
            // adds nothing.
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                StringBuilder sbQv = new StringBuilder();
                List<Object> listFieldName = fNameValue.get("FieldName");
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (this.isBillEntry(fKey)) {
                        sbQv.append("eafc_entryentity.").append(fKey, 0, fKey.length() - 2);
                        sbQv.append(",");
                    } else if (this.isBill(fKey)) {
                        sbQv.append(fName);
                        sbQv.append(",");
                    }
                }

                if (sbQv.length() > 0) {
                    sbQv.deleteCharAt(sbQv.length() - 1);
                    sbQv.append("#");
                    List<Object> listValue = fNameValue.get("Value");
                    for (Object value : listValue) {
                        sbQv.append(value);
                        sbQv.append("\b");
                    }
                    // Removes the trailing backspace; when there are no values it removes the #
                    // instead.
                    sbQv.delete(sbQv.length() - 1, sbQv.length());
                    billQfs.add(new QFilter("1", "ftlike", sbQv.toString()));
                }
            }
        }

        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            QFilter clonedQf;
            // Head filters on _c and _i keys are copied before mapping, so getDataFilter receives
            // a copy rather than the query parameter's own filter. Other suffixes, such as _m, are
            // skipped here.
            if (fKey.endsWith("_c")) {
                clonedQf = new QFilter(qf.getProperty(), qf.getCP(), qf.getValue());
                billQfs.add(this.getDataFilter(this.reportColumns, clonedQf, "_c", true));
            } else if (fKey.endsWith("_i")) {
                clonedQf = new QFilter(qf.getProperty(), qf.getCP(), qf.getValue());
                billQfs.add(this.getDataFilter(this.reportColumns, clonedQf, "_i", true));
            }
        }

        // Every query built from this list, counts and pages alike, is limited to vouchers whose
        // data status equals the VAR_5 value.
        billQfs.add(new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()));
        return billQfs;
    }

    private boolean isBill(String fKey) {
        // This is also true for _e keys, so the fast filter loop checks isBillEntry first.
        return !StringUtils.endsWith(fKey, "_c");
    }

    private boolean isBillEntry(String fKey) {
        return StringUtils.endsWith(fKey, "_e");
    }

    private List<String> getBillClumn(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        boolean showDetail = customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"));
        List<ReportColumn> headColumns = this.reportColumns;
        // Outside detail mode, columns whose data index lies in eafc_entryentity are dropped, so
        // the query reads head fields only.
        if (!showDetail) {
            headColumns = new ArrayList<>();
            for (ReportColumn item : this.reportColumns) {
                String dataIndex = item.getDateIndex();
                if (!StringUtils.isBlank(dataIndex) && StringUtils.startsWith(dataIndex, "eafc_entryentity.")) {
                    continue;
                }
                headColumns.add(item);
            }
        }
        // eafc_bill_fid_c is passed separately, and any status field is removed, because this
        // method adds the id alias itself and the status comes from the join in query.
        List<String> queryList = this.getQueryList(headColumns, Collections.singletonList("eafc_bill_fid_c"), "_c", true);
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_bill_fid_c");
        // Entry fields are added only in detail mode, from the _i columns of the full column list.
        if (showDetail) {
            queryList.addAll(this.getQueryList(this.reportColumns, "_i"));
        }
        return queryList;
    }
}
