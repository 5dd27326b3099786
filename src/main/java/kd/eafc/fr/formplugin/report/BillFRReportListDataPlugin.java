/*
 * Builds a batched bill report in which each bill row can be expanded by its linked vouchers and
 * always carries an archive management status. queryBatchBy runs first. It computes the bill
 * filters, pushing fast-filter and voucher-level conditions down into IN lists on eafc_uniqueid.
 * It then scans the matching bill ids in ascending order, writes one (firstId, lastId) row per
 * page, and stores a display-row count in a distributed cache. query then runs per batch row: it
 * reads the bills in that id range, left-joins voucher_bill and voucher when isShowVoucher is 1,
 * joins management status, filters, selects and sorts. The bill filter list is cached on the
 * instance and, keyed by user and trace id, across instances for 60 seconds.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.fr.common.AbstractFrReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据报表-批量账表插件
 */
public class BillFRReportListDataPlugin extends AbstractFrReportListDataPlugin {

    private static final Log LOG = LogFactory.getLog(BillFRReportListDataPlugin.class);

    /**
     * Distributed cache in the "eafc" region; queryBatchBy writes the display-row count here as a
     * string under a per-user key, or "-1" when counting is turned off by configuration.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * getReportColumns 缓存，避免每次 query 都调用
     */
    private List<ReportColumn> reportColumns;

    /**
     * 非快速筛选的凭证条件反查得到的单据 uuid 缓存
     */
    private Set<String> nonFastVoucherBillUuids;

    /**
     * 过滤条件缓存，避免每次 query 都调用 getBillQf
     */
    private List<QFilter> cachedBillQfs;

    /**
     * 标记 reportColumns 是否已初始化
     */
    private boolean reportColumnsInited;

    /**
     * cachedBillQfs 的跨实例缓存，按 (userId, traceId) 复用 billQfs，避免重复复杂筛选。
     */
    private static final ConcurrentMap<String, BillQfsCacheEntry> CROSS_INSTANCE_CACHE = new ConcurrentHashMap<>();

    /**
     * Lifetime of a cross-instance entry: an entry written at time T is served until just before T
     * + 60 000 ms, because the read check requires expireAtMs to be strictly greater than the
     * current time.
     */
    private static final long CROSS_INSTANCE_CACHE_TTL_MS = 60_000L;

    /**
     * Value stored in CROSS_INSTANCE_CACHE: the filter list, handed by reference to every instance
     * that hits it, plus the absolute millisecond time after which the entry is ignored.
     */
    private static class BillQfsCacheEntry {
        final List<QFilter> billQfs;
        final long expireAtMs;

        BillQfsCacheEntry(List<QFilter> qfs, long expireAtMs) {
            this.billQfs = qfs;
            this.expireAtMs = expireAtMs;
        }
    }

    /**
     * Plans the batches: the returned DataSet has one row per page of at most pageSize bills, and
     * query later receives each row as its current batch row. Along the way it caches the bill
     * filters and the display count that later calls rely on.
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        long t0 = System.currentTimeMillis();
        // Columns must be loaded before the filters are computed, because getBillQf and
        // mapReportKeyToEntityField look up _k keys in reportColumns.
        this.reportColumns = getReportColumns(queryParam);
        this.reportColumnsInited = true;
        long t0a = System.currentTimeMillis();
        LOG.info("[Perf-BatchBy] getReportColumns: {}ms", t0a - t0);

        // 重置实例缓存，并移除本次请求的跨实例缓存，确保筛选条件变更后重新计算
        this.nonFastVoucherBillUuids = null;
        this.cachedBillQfs = null;
        // Removing this request's cross-instance entry forces computeBillQfsCached to recompute
        // below; query calls that follow within the same trace then reuse the fresh list until it
        // expires.
        String traceKey = buildBillQfsCacheKey();
        if (traceKey != null) {
            CROSS_INSTANCE_CACHE.remove(traceKey);
        }

        // Each batch row holds two long columns, the first and last bill id of a page; query reads
        // them back by exactly these names.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("firstId", DataType.LongType), new Field("lastId", DataType.LongType)});
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        long t0b = System.currentTimeMillis();
        // 将 computeBillQfsCached 提前执行，缓存结果供后续 query 复用
        List<QFilter> billQfs = computeBillQfsCached(queryParam);
        long t0c = System.currentTimeMillis();
        LOG.info("[Perf-BatchBy] getBillQf: {}ms, billQfs.size={}", t0c - t0b, billQfs.size());

        // 使用配置参数：bill-report-query-page-size（默认 2000）
        String pageSizeStr = ConfigHelper.getValueIfEmpty("bill-report-query-page-size", "2000");
        // The configured value must be a positive integer: parseInt rejects anything that is not
        // numeric, and the boundary arithmetic takes remainders modulo this value.
        int pageSize = Integer.parseInt(pageSizeStr);
        // fetchBatchBoundaries 在计算批次边界的同时返回总行数
        long t2 = System.currentTimeMillis();
        // Fills batchByDSBuilder as a side effect; the returned number is the count of matching
        // bills, not of display rows.
        int count = fetchBatchBoundaries(queryParam, billQfs, pageSize, batchByDSBuilder);
        long t3 = System.currentTimeMillis();
        LOG.info("[Perf-BatchBy] fetchBatchBoundaries: {}ms, count={}", t3 - t2, count);

        long t3a = t3;
        // 获取实际显示记录数；不显示凭证列时（isShowVoucher != 1），跳过凭证关联统计，直接使用单据数
        Map<String, Object> batchCustomParam = queryParam.getCustomParam();
        // Only an Integer equal to 1 turns voucher columns on; a String "1", any other value or a
        // null customParam leaves them off.
        boolean showVoucherColumns = batchCustomParam != null && Integer.valueOf(1).equals(batchCustomParam.get("isShowVoucher"));
        int displayCount = 0;
        String countEnabledStr = ConfigHelper.getValueIfEmpty("bill-report-display-count-enabled", "true");
        boolean countEnabled = "true".equalsIgnoreCase(countEnabledStr);
        if (countEnabled) {
            if (showVoucherColumns) {
                // Passes the bill count just computed, so the single-SQL path skips its own
                // COUNT(*) over the bill table.
                displayCount = getDisplayCount(queryParam, billQfs, count);
                long t1 = System.currentTimeMillis();
                LOG.info("[Perf-BatchBy] getDisplayCount(voucher join): {}ms, displayCount={}", t1 - t3a, displayCount);
            } else {
                // query performs no voucher join on this path, so the bill count is used directly
                // as the display count.
                displayCount = count;
                LOG.info("[Perf-BatchBy] displayCount=billCount={}, skip voucher join count", displayCount);
            }
            // The key holds only the user id, so a later queryBatchBy by the same user overwrites
            // this value.
            CACHE.put(getCountCacheKey(), String.valueOf(displayCount));
        } else {
            CACHE.put(getCountCacheKey(), "-1");
            LOG.info("[Perf-BatchBy] getDisplayCount: SKIPPED (disabled by config)");
        }

        // Ceiling division: 4 500 bills with pageSize 2 000 give (4 500 + 1 999) / 2 000 = 3
        // pages; the result is used only in the log line below.
        int totalPages = (count + pageSize - 1) / pageSize;

        IReportBatchQueryInfo batchByInfo = queryParam.byBatchInfo();
        // query reads only the first of the current batch rows, which matches one boundary row per
        // batch.
        batchByInfo.setCountPerBatch(1);
        // 每个 sheet 最大行数与每批行数均使用 page-size
        batchByInfo.setMaxExcelRowCountPerSheet(pageSize);
        batchByInfo.setMaxRowCountCached(pageSize);
        LOG.info("[Perf-BatchBy] TOTAL: {}ms, count={}, displayCount={}, pageSize={}, totalPages={}",
                System.currentTimeMillis() - t0, count, displayCount, pageSize, totalPages);

        return batchByDSBuilder.build();
    }

    /**
     * 获取实际显示记录总数，当 isShowVoucher=1 时调用。
     * 优先使用单条 SQL 计算，失败时降级到批量查询。
     *
     * @param queryParam    查询参数
     * @param billQfs       复用 queryBatchBy 阶段计算好的账表过滤条件，避免重复计算
     * @param billCountReuse 复用 fetchBatchBoundaries 计算好的账表数量，避免重复查询（-1 表示未复用，需自行计算）
     * @return 显示记录总数
     */
    private int getDisplayCount(ReportQueryParam queryParam, List<QFilter> billQfs, int billCountReuse) {
        // 任何异常时降级到批量查询
        try {
            // Any exception from the single-SQL path, including a database error on the translated
            // filter SQL, sends the count to the per-uuid path, which reads bills through the ORM
            // instead of hand-built SQL.
            int count = getDisplayCountSingleSql(queryParam, billQfs, billCountReuse);
            LOG.info("[Perf-SQL] getDisplayCount(singleSql) OK");
            return count;
        } catch (Exception e) {
            LOG.warn("[Perf-SQL] getDisplayCount singleSql failed, fallback to batch: {}", e.getMessage());
            return getDisplayCountBatch(queryParam, billQfs);
        }
    }

    /**
     * 单条 SQL 计算显示记录数
     * QueryA: COUNT(*) 获取账表总数（可复用 fetchBatchBoundaries 计算好的结果）
     * QueryB: voucher_bill COUNT(*) + COUNT(DISTINCT) 获取总匹配行数和有匹配行的账表数
     * 无凭证单据 = 1行: billCount + totalMatches - matchedBills
     *
     * @param billCountReuse fetchBatchBoundaries 已计算好的账表总数，-1 表示未复用需自行计算
     */
    private int getDisplayCountSingleSql(ReportQueryParam queryParam, List<QFilter> billQfs, int billCountReuse) {
        long s1 = System.currentTimeMillis();
        // 翻译 QFilter → SQL WHERE
        SqlClause billClause = translateQFiltersToSql(billQfs, "b");
        long s1a = System.currentTimeMillis();
        LOG.info("[Perf-SQL] getDisplayCount translateQFilters: {}ms", s1a - s1);

        // 翻译 FilterItemInfo period 条件
        List<Object> periodValues = new ArrayList<>();
        StringBuilder periodWhere = new StringBuilder();
        // Each period filter item becomes one placeholder compared against v.fk_eafc_period_new;
        // items with a null value or an operator that qcpToSqlOp does not map are dropped. For
        // example, a Date with compare type ">=" adds " AND v.fk_eafc_period_new >= ?" bound to
        // its yyyy-MM text.
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            if (!item.getPropName().contains("eafc_period")) continue;
            String periodStr = formatPeriodNew(item.getValue());
            if (periodStr == null) continue;
            String sqlOp = qcpToSqlOp(item.getCompareType());
            if (sqlOp == null) continue;
            periodWhere.append(" AND v.fk_eafc_period_new ").append(sqlOp).append(" ?");
            periodValues.add(periodStr);
        }
        boolean hasPeriodCondition = periodWhere.length() > 0;
        // True when translateQFiltersToSql emitted at least one condition; this decides whether
        // QueryB must join the bill table so that the b.-prefixed conditions have a table to refer
        // to.
        boolean hasBillCondition = billClause.whereClause.length() > 0;
        String dbRouteKey = EafcBaseBillConstant.DT.getDBRouteKey();

        // QueryA: COUNT(*) 获取账表总数，可复用 fetchBatchBoundaries 已计算的数量
        int billCount;
        // A reused count of zero or more skips QueryA; only a negative value, such as -1, makes
        // this method count the bills itself.
        if (billCountReuse >= 0) {
            billCount = billCountReuse;
            LOG.info("[Perf-SQL] getDisplayCount QueryA SKIPPED (reuse fetchBatchBoundaries count={})", billCount);
        } else {
            StringBuilder sqlA = new StringBuilder(256);
            sqlA.append("SELECT COUNT(*) AS bill_count FROM tk_eafc_bill b WHERE 1=1");
            sqlA.append(billClause.whereClause);
            long sA0 = System.currentTimeMillis();
            billCount = 0;
            try (DataSet dsA = DB.queryDataSet(this.getClass().getName() + "#displayCountBillCnt",
                    DBRoute.of(dbRouteKey), sqlA.toString(),
                    billClause.params.toArray())) {
                // COUNT(*) yields a single row; the loop reads it and stops, and billCount stays 0
                // if no row comes back.
                for (Row row : dsA) {
                    Integer cnt = row.getInteger("bill_count");
                    billCount = cnt != null ? cnt : 0;
                    break;
                }
            }
            long sA1 = System.currentTimeMillis();
            LOG.info("[Perf-SQL] getDisplayCount QueryA(COUNT bill): {}ms, billCount={}", sA1 - sA0, billCount);
        }

        // With no bills there can be no display rows, so QueryB is not run.
        if (billCount == 0) {
            LOG.info("[Perf-SQL] getDisplayCount(singleSql) billCount=0, skip voucher query");
            return 0;
        }

        // QueryB: 获取总匹配行数和有匹配行的账表数
        StringBuilder sqlB = new StringBuilder(512);
        // total_matches counts every relation row that passes the filters; matched_bills counts
        // the distinct bills among those rows, which the formula below needs.
        sqlB.append("SELECT COUNT(*) AS total_matches, COUNT(DISTINCT vb.fk_eafc_bill_no) AS matched_bills");

        sqlB.append(" FROM tk_eafc_voucher_bill vb");
        // 根据筛选条件决定是否 JOIN voucher 和 bill 表
        if (hasPeriodCondition) {
            // The voucher table is joined only when a period condition refers to
            // v.fk_eafc_period_new; otherwise the count runs over voucher_bill alone.
            sqlB.append(" INNER JOIN tk_eafc_voucher v ON vb.fk_eafc_voucher_no = v.fk_eafc_uniqueid");
        }
        if (hasBillCondition) {
            // Without bill conditions no join is made, and every voucher_bill row with a nonzero
            // voucher id is counted regardless of which bill it belongs to.
            sqlB.append(" INNER JOIN tk_eafc_bill b ON vb.fk_eafc_bill_no = b.fk_eafc_uniqueid");
        }

        // Excludes relation rows whose voucher id is 0, the same condition getRelationData and
        // both reverse lookups apply to eafc_voucher_bill.
        sqlB.append(" WHERE vb.fk_eafc_voucher_id <> 0");
        // Period placeholders come before the bill placeholders in the SQL text, and paramsB below
        // is filled in that same order.
        sqlB.append(periodWhere);
        sqlB.append(billClause.whereClause);

        LOG.info("[Perf-SQL] getDisplayCount QueryB SQL: hasPeriod={}, hasBillCondition={}", hasPeriodCondition, hasBillCondition);

        // 构建 QueryB 参数：period params + bill params
        Object[] paramsB = new Object[periodValues.size() + billClause.params.size()];
        // Copies the period values into the front of the array and the bill filter values after
        // them, so each value lines up with its placeholder.
        System.arraycopy(periodValues.toArray(), 0, paramsB, 0, periodValues.size());
        System.arraycopy(billClause.params.toArray(), 0, paramsB, periodValues.size(), billClause.params.size());

        long sB0 = System.currentTimeMillis();
        int totalMatches = 0;
        int matchedBills = 0;
        try (DataSet dsB = DB.queryDataSet(this.getClass().getName() + "#displayCountVoucher",
                DBRoute.of(dbRouteKey), sqlB.toString(), paramsB)) {
            for (Row row : dsB) {
                Integer tm = row.getInteger("total_matches");
                Integer mb = row.getInteger("matched_bills");
                totalMatches = tm != null ? tm : 0;
                matchedBills = mb != null ? mb : 0;
                break;
            }
        }
        long sB1 = System.currentTimeMillis();
        LOG.info("[Perf-SQL] getDisplayCount QueryB(COUNT voucher_bill): {}ms, totalMatches={}, matchedBills={}",
                sB1 - sB0, totalMatches, matchedBills);

        // 每张有匹配的单据展开为匹配行数，无凭证的单据 1 行
        int displayCount = billCount + totalMatches - matchedBills;
        long s2 = System.currentTimeMillis();
        LOG.info("[Perf-SQL] getDisplayCount TOTAL(singleSql): {}ms, billCount={}, totalMatches={}, matchedBills={}, displayCount={}, hasPeriod={}, hasBillCondition={}",
                s2 - s1, billCount, totalMatches, matchedBills, displayCount, hasPeriodCondition, hasBillCondition);
        return displayCount;
    }

    /**
     * 获取所有过滤后的单据 id（按 id 升序），在内存中计算批次边界（firstId/lastId 配对）。
     * 优先使用 native SQL，失败时降级到 ORM 查询。
     *
     * @param queryParam    查询参数
     * @param billQfs       单据过滤条件
     * @param pageSize      每批记录数
     * @param batchByDSBuilder 批次数据集构建器，每完成 pageSize 条记录时 append(firstId, lastId)
     * @return 账表总行数，用于后续 totalPages 计算
     */
    private int fetchBatchBoundaries(ReportQueryParam queryParam, List<QFilter> billQfs, int pageSize, DataSetBuilder batchByDSBuilder) {
        long s1 = System.currentTimeMillis();
        try {
            // Both paths produce the same boundaries: ids in ascending order, one row for each
            // full page, plus one for a trailing partial page.
            int count = fetchBatchBoundariesByNativeSql(billQfs, pageSize, batchByDSBuilder);
            long s2 = System.currentTimeMillis();
            LOG.info("[Perf-SQL] fetchBatchBoundaries(nativeSql): {}ms, count={}", s2 - s1, count);
            return count;
        } catch (Exception e) {
            LOG.warn("[Perf-SQL] fetchBatchBoundaries nativeSql failed, fallback to ORM: {}", e.getMessage());
        }
        // fallback: ORM 路径
        DataSet allIdsDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_bill", "id",
                billQfs.toArray(new QFilter[0]), null);
        DataSet sortedIdsDs = allIdsDs.orderBy(new String[]{"id asc"});
        int idx = 0;
        long firstId = 0;
        long lastId = 0;
        for (Row r : sortedIdsDs) {
            long id = r.getLong("id");
            // Example with pageSize 3 and ids 5, 7, 9, 12, 15: idx 0 sets firstId 5, idx 2 appends
            // (5, 9), idx 3 sets firstId 12, and after the loop the partial page appends (12, 15);
            // the method returns 5.
            if (idx % pageSize == 0) {
                firstId = id;
            }
            lastId = id;
            // 每满一批，append 批次边界
            if ((idx + 1) % pageSize == 0) {
                batchByDSBuilder.append(new Object[]{firstId, lastId});
            }
            idx++;
        }
        sortedIdsDs.close();
        allIdsDs.close();
        // 如果最后一批记录不足 pageSize，补充边界
        if (idx > 0 && idx % pageSize != 0) {
            batchByDSBuilder.append(new Object[]{firstId, lastId});
        }
        LOG.info("[Perf-SQL] fetchBatchBoundaries(ORM): {}ms, count={}", System.currentTimeMillis() - s1, idx);
        return idx;
    }

    /**
     * 通过一次 native SQL 查询获取所有单据 FId（按 FId 排序），在内存中计算批次边界。
     */
    private int fetchBatchBoundariesByNativeSql(List<QFilter> billQfs, int pageSize, DataSetBuilder batchByDSBuilder) {
        String dbRouteKey = EafcBaseBillConstant.DT.getDBRouteKey();
        SqlClause billClause = translateQFiltersToSql(billQfs, "b");

        StringBuilder sql = new StringBuilder(256);
        // "1=1" lets every translated condition begin with " AND ", whether or not any conditions
        // exist.
        sql.append("SELECT FId FROM tk_eafc_bill b WHERE 1=1");
        sql.append(billClause.whereClause);
        // Ascending FId order makes each (firstId, lastId) pair cover a contiguous run of matching
        // bills, which getBillData later reads back with an inclusive id range.
        sql.append(" ORDER BY FId");

        long sqlStart = System.currentTimeMillis();
        int idx = 0;
        long firstId = 0;
        long lastId = 0;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "#batchBoundaries", DBRoute.of(dbRouteKey),
                sql.toString(), billClause.params.toArray())) {
            long sqlExecMs = System.currentTimeMillis() - sqlStart;
            long iterateStart = System.currentTimeMillis();
            for (Row r : ds) {
                long id = r.getLong("FId");
                // Same page arithmetic as the ORM path: a page opens at each multiple of pageSize
                // and closes at the index just before the next one.
                if (idx % pageSize == 0) {
                    firstId = id;
                }
                lastId = id;
                if ((idx + 1) % pageSize == 0) {
                    batchByDSBuilder.append(new Object[]{firstId, lastId});
                }
                idx++;
            }
            long iterateMs = System.currentTimeMillis() - iterateStart;
            LOG.info("[Perf-SQL] fetchBatchBoundariesByNativeSql detail: sqlExec={}ms, iterate={}ms", sqlExecMs, iterateMs);
        }
        // 补充最后一批边界
        if (idx > 0 && idx % pageSize != 0) {
            batchByDSBuilder.append(new Object[]{firstId, lastId});
        }
        return idx;
    }

    /**
     * 分批 SQL 计算显示记录数：将匹配计数下推到 SQL，利用 COUNT(*) + GROUP BY + IN。
     *
     * @param queryParam 查询参数
     * @param billQfs    复用 queryBatchBy 阶段计算好的 billQfs，避免重复计算
     * @return 显示记录总数：无匹配1行，有匹配N行
     */
    private int getDisplayCountBatch(ReportQueryParam queryParam, List<QFilter> billQfs) {
        // 第一步：获取所有过滤后的 bill uuid
        long s1 = System.currentTimeMillis();
        // Reads the uuids through the ORM with the same billQfs, so this path does not use
        // translateQFiltersToSql; duplicate uuids collapse in the set.
        Set<String> billUuidSet = Sets.newHashSetWithExpectedSize(200);
        try (DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eafc_bill",
                "eafc_uniqueid as bill_uuid", billQfs.toArray(new QFilter[0]), null)) {
            for (Row row : billDs) {
                billUuidSet.add(row.getString("bill_uuid"));
            }
        }
        long s2 = System.currentTimeMillis();
        LOG.info("[Perf-SQL] getDisplayCount SQL(eafc_bill SELECT uuid): {}ms, rows={}", s2 - s1, billUuidSet.size());

        // No matching bills means no display rows, so no voucher query runs.
        if (billUuidSet.isEmpty()) {
            return 0;
        }

        // 提取 period 筛选条件（转为 SQL period_new 的过滤）
        List<Object> periodValues = new ArrayList<>();
        StringBuilder periodWhere = new StringBuilder();
        // Only =, >, >=, < and <= map to SQL here; a period item with any other compare type adds
        // no period condition.
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            if (!item.getPropName().contains("eafc_period")) continue;
            String periodStr = formatPeriodNew(item.getValue());
            if (periodStr == null) continue;
            String sqlOp = null;
            String compareType = item.getCompareType();
            if ("=".equals(compareType)) sqlOp = "=";
            else if (">".equals(compareType)) sqlOp = ">";
            else if (">=".equals(compareType)) sqlOp = ">=";
            else if ("<".equals(compareType)) sqlOp = "<";
            else if ("<=".equals(compareType)) sqlOp = "<=";

            if (sqlOp != null) {
                periodWhere.append(" AND v.fk_eafc_period_new ").append(sqlOp).append(" ?");
                periodValues.add(periodStr);
            }
        }

        // 第二步：分批聚合统计每个 bill 的匹配数量（每批 10000 个）
        String dbRouteKey = EafcBaseBillConstant.DT.getDBRouteKey();
        int totalDisplayCount = 0;
        // A fixed 10 000 uuids per IN list: 25 000 bills give batches of 10 000, 10 000 and 5 000.
        List<List<String>> batches = Lists.partition(new ArrayList<>(billUuidSet), 10000);
        long sqlTotalMs = 0;

        for (int i = 0; i < batches.size(); i++) {
            List<String> batch = batches.get(i);
            // 构建 SQL：关联 voucher_bill + voucher，过滤后 GROUP BY bill uuid
            String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
            StringBuilder sql = new StringBuilder(256);
            sql.append("SELECT vb.fk_eafc_bill_no, COUNT(*) AS match_count");
            sql.append(" FROM tk_eafc_voucher_bill vb");
            // The voucher join is always made on this path, even when there is no period
            // condition.
            sql.append(" INNER JOIN tk_eafc_voucher v ON vb.fk_eafc_voucher_no = v.fk_eafc_uniqueid");
            sql.append(" WHERE vb.fk_eafc_voucher_id <> 0");
            sql.append(periodWhere);
            sql.append(" AND vb.fk_eafc_bill_no IN (").append(placeholders).append(")");
            sql.append(" GROUP BY vb.fk_eafc_bill_no");

            // 构建参数列表
            Object[] params = new Object[periodValues.size() + batch.size()];
            for (int j = 0; j < periodValues.size(); j++) {
                params[j] = periodValues.get(j);
            }
            for (int j = 0; j < batch.size(); j++) {
                params[periodValues.size() + j] = batch.get(j);
            }

            long batchStart = System.currentTimeMillis();
            Map<String, Integer> matchedCountMap = Maps.newHashMapWithExpectedSize(batch.size());
            try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "#displayCount",
                    DBRoute.of(dbRouteKey), sql.toString(), params)) {
                for (Row row : ds) {
                    String uuid = row.getString("fk_eafc_bill_no");
                    Integer cnt = row.getInteger("match_count");
                    matchedCountMap.put(uuid, cnt);
                }
            }
            long batchMs = System.currentTimeMillis() - batchStart;
            sqlTotalMs += batchMs;

            // displayCount：有匹配 → N 行，没有匹配 → 1 行
            for (String uuid : batch) {
                // A bill missing from the grouped result has no matching relation row and still
                // counts as one row. Example: a batch of three uuids, one with 4 matches, one with
                // 2 and one with none, adds 4 + 2 + 1 = 7.
                Integer matchCount = matchedCountMap.get(uuid);
                totalDisplayCount += (matchCount != null ? matchCount : 1);
            }

            if (batches.size() > 1) {
                LOG.info("[Perf-SQL] getDisplayCount SQL batch[{}/{}]: {}ms, batchSize={}", i + 1, batches.size(), batchMs, batch.size());
            }
        }

        LOG.info("[Perf-SQL] getDisplayCount SQL(COUNT pushdown) ALL: {}ms, batches={}", sqlTotalMs, batches.size());
        LOG.info("[Perf-SQL] getDisplayCount TOTAL(batch): {}ms, displayCount={}", System.currentTimeMillis() - s1, totalDisplayCount);

        return totalDisplayCount;
    }

    /**
     * SQL 子句包装：WHERE 子句（带前导 AND）+ 参数列表
     */
    private static class SqlClause {
        /**
         * Either an empty string or a run of " AND …" fragments, so it can be appended after any
         * existing WHERE condition.
         */
        final String whereClause;
        final List<Object> params;

        SqlClause(String whereClause, List<Object> params) {
            this.whereClause = whereClause;
            this.params = params;
        }
    }

    /**
     * 翻译 QFilter 列表为 SQL WHERE 子句（带前导 AND）+ 参数列表
     *
     * @param qfs   QFilter 列表
     * @param alias 表别名，如 "b"
     * @return SqlClause
     */
    private SqlClause translateQFiltersToSql(List<QFilter> qfs, String alias) {
        // Conditions are emitted in list order, and params grows in step with their placeholders,
        // which keeps the positional binding correct.
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (QFilter qf : qfs) {
            appendQFilterToSql(qf, alias, where, params);
        }
        return new SqlClause(where.toString(), params);
    }

    /**
     * 将单个 QFilter 追加到 SQL WHERE 子句中
     *
     * @param qf     QFilter
     * @param alias  表别名
     * @param where  SQL WHERE 子句（累加）
     * @param params 参数列表（累加）
     */
    private void appendQFilterToSql(QFilter qf, String alias, StringBuilder where, List<Object> params) {
        String prop = qf.getProperty();
        String cp = qf.getCP();
        Object value = qf.getValue();
        // Column name from mapFieldToColumn under the given alias; for example, property
        // eafc_org.id with alias b becomes b.fk_eafc_org.
        String col = alias + "." + mapFieldToColumn(prop);

        String mainCondition;
        // The null tests bind no parameter.
        if ("is null".equals(cp)) {
            mainCondition = col + " IS NULL";
        } else if ("is not null".equals(cp)) {
            mainCondition = col + " IS NOT NULL";
        } else {
            String sqlOp = qcpToSqlOp(cp);
            // An operator with no SQL mapping leaves this filter, nests included, out of the SQL
            // entirely.
            if (sqlOp == null) {
                LOG.warn("[getDisplayCount] Unsupported QCP: {}, property: {}, skipped", cp, prop);
                return;
            }
            if ("in".equals(cp) || "not in".equals(cp)) {
                // A single value for in or not in is wrapped as a one-element list: value 7 gives
                // "col IN (?)" with params [7].
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
                String placeholders = String.join(",", Collections.nCopies(values.size(), "?"));
                mainCondition = col + " " + sqlOp + " (" + placeholders + ")";
                params.addAll(values);
            } else {
                mainCondition = col + " " + sqlOp + " ?";
                params.add(value);
            }
        }

        // 处理 nests（AND/OR 子条件），SQL 中按各自的连接符渲染
        List<QFilter.QFilterNest> nests = qf.getNests(false);
        // Nested filters go through this same method into the same where and params, so their
        // parameters stay in text order; the leading " AND " that call writes becomes the nest's own
        // operator.
        if (nests != null && !nests.isEmpty()) {
            where.append(" AND (").append(mainCondition);
            // Each nest is rendered by a recursive call, so a nest with its own nests becomes a
            // further parenthesised group. Example: a = 1 with an or nest b = 2 renders " AND
            // (b.fk_a = ? OR b.fk_b = ?)" with params [1, 2], the nest's operator text taking the
            // place of " AND ".
            for (QFilter.QFilterNest nest : nests) {
                int start = where.length();
                appendQFilterToSql(nest.getFilter(), alias, where, params);
                where.replace(start, start + 5, " " + nest.getOp() + " ");
            }
            where.append(")");
        } else {
            where.append(" AND ").append(mainCondition);
        }
    }

    /**
     * 将实体字段名映射为数据库列名：统一加 fk_ 前缀，
     * ".id" 结尾的关联字段去掉 ".id"，其余 "." 替换为 "_"
     *
     * @param entityField 实体字段名
     * @return 数据库列名
     */
    private static String mapFieldToColumn(String entityField) {
        // Examples: eafc_org.id gives fk_eafc_org, eafc_org.name gives fk_eafc_org_name, and
        // eafc_billno gives fk_eafc_billno.
        if (entityField.endsWith(".id")) {
            return "fk_" + entityField.substring(0, entityField.length() - 3);
        }
        if (entityField.contains(".")) {
            return "fk_" + entityField.replace(".", "_");
        }
        return "fk_" + entityField;
    }

    /**
     * 将 QCP 操作符转换为 SQL 比较操作符
     *
     * @param cp QCP 操作符
     * @return SQL 比较操作符，null 表示不支持
     */
    private static String qcpToSqlOp(String cp) {
        // A null return means the caller skips the condition, for example appendQFilterToSql logs
        // the operator and drops the filter.
        if (cp == null) return null;
        if ("=".equals(cp)) return "=";
        if ("!=".equals(cp)) return "<>";
        if ("in".equals(cp)) return "IN";
        if ("not in".equals(cp)) return "NOT IN";
        if ("like".equals(cp)) return "LIKE";
        if (">".equals(cp)) return ">";
        if (">=".equals(cp)) return ">=";
        if ("<".equals(cp)) return "<";
        if ("<=".equals(cp)) return "<=";
        return null;
    }

    /**
     * 将 period 筛选值转换为 period_new 字符串（Date 按 yyyy-MM 格式）
     *
     * @param value Date 或 String 类型的 period 值
     * @return period_new 字符串，null 表示无法转换
     */
    private String formatPeriodNew(Object value) {
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared; it formats in the default time zone, and types other than String and Date
        // fall back to toString.
        if (value == null) return null;
        if (value instanceof String) return (String) value;
        if (value instanceof Date) return new SimpleDateFormat("yyyy-MM").format((Date) value);
        return value.toString();
    }

    /**
     * DataSet 二分合并：将多个 DataSet 两两 union，逐轮合并为一个。
     * 空列表返回空 DataSet。
     */
    private DataSet unionAll(List<DataSet> dataSetList) {
        if (dataSetList == null || dataSetList.isEmpty()) {
            // An empty list yields a DataSet with no columns.
            return Algo.create(this.getClass().getName() + "#emptyUnion").createDataSetBuilder(new RowMeta(new Field[]{})).build();
        }
        List<DataSet> current = dataSetList;
        // Pairwise rounds keep the union tree balanced: five sets become three (0∪1, 2∪3, 4), then
        // two, then one, so the depth grows with the base-2 logarithm of the count.
        while (current.size() > 1) {
            List<DataSet> next = Lists.newArrayListWithExpectedSize((current.size() + 1) / 2);
            for (int i = 0; i < current.size(); i += 2) {
                if (i + 1 < current.size()) {
                    next.add(current.get(i).union(current.get(i + 1)));
                } else {
                    next.add(current.get(i));
                }
            }
            current = next;
        }
        return current.get(0);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        long q0 = System.currentTimeMillis();
        // An empty batch returns an empty DataSet with no columns, without touching the database.
        if (queryParam.byBatchInfo().getCurrentBatchRows().isEmpty()){
            return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(new Field[]{})).build();
        }
        // reportColumns 未初始化时在此赋值
        boolean reportColumnsHit = reportColumnsInited && reportColumns != null;
        // When this instance did not run queryBatchBy, the columns are loaded here, before
        // getBillData computes filters that read them.
        if (!reportColumnsHit) {
            this.reportColumns = getReportColumns(queryParam);
            this.reportColumnsInited = true;
        }
        long q1 = System.currentTimeMillis();
        LOG.info("[Perf-Query] getReportColumns: {}ms, cacheHit={}", q1 - q0, reportColumnsHit);

        // Only the first current batch row is read; queryBatchBy sets one row per batch.
        Row batchRow = (Row) queryParam.byBatchInfo().getCurrentBatchRows().get(0);
        long firstBillId = batchRow.getLong("firstId");
        long lastBillId = batchRow.getLong("lastId");
        // Bills whose id lies between the two bounds and that also pass the cached bill filters.
        DataSet dataSet = getBillData(queryParam, firstBillId, lastBillId);
        long q2 = System.currentTimeMillis();
        LOG.info("[Perf-Query] getBillData(firstId={}, lastId={}): {}ms", firstBillId, lastBillId, q2 - q1);

        // 通过一次遍历同时提取 billUuid 和 billFid
        Set<String> billUuidSet = Sets.newHashSetWithExpectedSize(200);
        Set<Object> billFidSet = Sets.newHashSetWithExpectedSize(200);
        // Iterates a copy so that dataSet itself remains unread for the joins below.
        try (DataSet idsDs = dataSet.copy().select(new String[]{"bill_uuid", "eafc_bill_fid"})) {
            for (Row r : idsDs) {
                billUuidSet.add(r.getString("bill_uuid"));
                Object fid = r.get("eafc_bill_fid");
                // Null ids are skipped so they never enter the IN list of the management status
                // query.
                if (fid != null) {
                    billFidSet.add(fid);
                }
            }
        }
        long q3 = System.currentTimeMillis();
        LOG.info("[Perf-Query] extractBillIds: {}ms, billUuidSet.size={}, billFidSet.size={}", q3 - q2, billUuidSet.size(), billFidSet.size());

        // 仅当 isShowVoucher=1 时才做 voucher JOIN
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Same Integer 1 test as queryBatchBy, so the choice between the two count formulas there
        // follows the same flag as the joins here.
        boolean needVoucherJoin = customParam != null && Integer.valueOf(1).equals(customParam.get("isShowVoucher"));
        LOG.info("[Perf-Query] needVoucherJoin={}, isShowVoucher={}", needVoucherJoin, customParam != null ? customParam.get("isShowVoucher") : "null");

        long q4, q5, q6, q7, q8;
        if (needVoucherJoin) {
            // Relation rows pair voucher_uuid with bill_uuid; after the left join a bill with n
            // linked vouchers gives n rows, and a bill with none keeps one row whose voucher_uuid
            // is null.
            DataSet relation = getRelationData(billUuidSet);
            q4 = System.currentTimeMillis();
            LOG.info("[Perf-Query] getRelationData: {}ms", q4 - q3);
            Set<String> voucherUuidSet = extractVoucherUuids(relation);
            q5 = System.currentTimeMillis();
            LOG.info("[Perf-Query] extractVoucherUuids: {}ms, voucherUuidSet.size={}", q5 - q4, voucherUuidSet.size());
            // Voucher rows are limited to the linked uuids and to any period filter items, so a
            // voucher outside the period leaves the joined columns null instead of removing the
            // bill row.
            DataSet voucher = getVoucherData(queryParam, voucherUuidSet);
            q6 = System.currentTimeMillis();
            LOG.info("[Perf-Query] getVoucherData: {}ms", q6 - q5);
            // 第一次 join: bill-relation，以 bill_uuid 为关联键
            JoinDataSet joinRelation = dataSet.join(relation, JoinType.LEFT);
            joinRelation = joinRelation.on("bill_uuid", "bill_uuid");
            // Keeps the bill display columns plus voucher_uuid, the key of the second join.
            joinRelation = joinRelation.select(getShowBillColumn(queryParam), new String[]{"voucher_uuid"});
            dataSet = joinRelation.finish();
            // 第二次 join: relation-voucher，以 voucher_uuid 为关联键
            q7 = System.currentTimeMillis();
            LOG.info("[Perf-Query] JOIN bill-relation: {}ms", q7 - q6);
            // Second left join brings in the voucher number, archive number and period; bills
            // without a matching voucher keep these as null.
            JoinDataSet joinVoucher = dataSet.join(voucher, JoinType.LEFT);
            joinVoucher = joinVoucher.on("voucher_uuid", "voucher_uuid");
            joinVoucher = joinVoucher.select(getShowBillColumn(queryParam),
                    new String[]{"voucher_uuid", "eafc_vnamenum_v", "eafc_archivenum", "eafc_period_new"});
            dataSet = joinVoucher.finish();
            q8 = System.currentTimeMillis();
            LOG.info("[Perf-Query] JOIN relation-voucher: {}ms", q8 - q7);
        } else {
            // 不显示凭证列时跳过 voucher JOIN，避免行数膨胀
            q4 = q3;
            q5 = q3;
            q6 = q3;
            q7 = q3;
            q8 = q3;
            LOG.info("[Perf-Query] SKIP voucher JOINs (no voucher columns/filters), avoid row expansion");
        }

        List<QFilter> mgmtFilters = Lists.newArrayListWithExpectedSize(2);
        // Status rows are limited to archive type FILE and, when any bill ids were seen, to those
        // ids; with no ids only the type condition applies.
        mgmtFilters.add(new QFilter("eafc_archive_type", "=", "FILE"));
        if (!billFidSet.isEmpty()) {
            mgmtFilters.add(new QFilter("eafc_archiveid", "in", billFidSet));
        }
        // 一次查询拉取所有管理状态，再通过 join 合并
        long mgmtSqlStart = System.currentTimeMillis();
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus", "eafc_archive_mgmt_status", "eafc_archiveid,eafc_mgmt_status", mgmtFilters.toArray(new QFilter[0]), null);
        long mgmtSqlEnd = System.currentTimeMillis();
        LOG.info("[Perf-SQL] query SQL(eafc_archive_mgmt_status): {}ms, fidSetSize={}", mgmtSqlEnd - mgmtSqlStart, billFidSet.size());
        JoinDataSet joinMgmt = dataSet.join(mgmtStatusDs, JoinType.LEFT);
        // Joins on the bill's id and renames the status to eafc_mgmt_status_m, so that head
        // filters ending in _m can address it in the voucher filter below.
        joinMgmt = joinMgmt.on("eafc_bill_fid", "eafc_archiveid");
        joinMgmt = joinMgmt.select(dataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"});
        dataSet = joinMgmt.finish();
        long q9 = System.currentTimeMillis();
        LOG.info("[Perf-Query] JOIN mgmtStatus: {}ms (sql={}ms + join={}ms)", q9 - q8, mgmtSqlEnd - mgmtSqlStart, q9 - mgmtSqlEnd);
        // 无管理状态时默认 '6'
        final String[] mgmtFields = dataSet.getRowMeta().getFieldNames();
        // The joined column is removed from the field list and re-added as a case expression under
        // the same name, so bills without a status row read as '6'.
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) selectFields.add(f);
        }
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        dataSet = dataSet.select(selectFields.toArray(new String[0]));

        // 按凭证相关过滤条件过滤
        long q10 = System.currentTimeMillis();
        long q11;
        if (needVoucherJoin) {
            // Voucher conditions have already narrowed the bills through the uuid pushdown in
            // getBillQf; this in-memory pass additionally drops the joined voucher rows that do
            // not match.
            List<QFilter> voucherQfs = getVoucherQf(queryParam);
            long q10a = System.currentTimeMillis();
            LOG.info("[Perf-Query] getVoucherQf: {}ms, filterCount={}", q10a - q10, voucherQfs.size());
            if (!voucherQfs.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                Map<String, Object> params = Maps.newHashMap();
                for (QFilter qFilter : voucherQfs) {
                    // A period filter with no nests and a String or Date value is compared for equality
                    // after parsing. Otherwise it is treated as a range: start inclusive, end
                    // exclusive, with the end taken from the first nest.
                    if ("eafc_period".equals(qFilter.getProperty())) {
                        if (qFilter.getNests(false).size() == 0) {
                            if (qFilter.getValue() instanceof String || qFilter.getValue() instanceof Date) {
                                params.put("period", DateUtils.parseDate(qFilter.getValue()));
                                sb.append("eafc_period = period");
                            }
                        } else {
                            params.put("periodStart", qFilter.getValue());
                            Object periodEnd = qFilter.getNests(false).get(0).getFilter().getValue();
                            params.put("periodEnd", periodEnd);
                            sb.append("eafc_period >= periodStart and eafc_period < periodEnd");
                        }
                    } else {
                        // Other filters are turned into expression text by getExpFilter; any text
                        // containing OR is parenthesised so the AND joins keep their precedence.
                        String filterSb = getExpFilter(qFilter);
                        if (filterSb.contains("OR")) {
                            sb.append("(");
                            sb.append(filterSb);
                            sb.append(")");
                        } else {
                            sb.append(filterSb);
                        }
                    }
                    // Each condition is followed by " AND "; the delete below cuts the last four
                    // characters of the final one, leaving a single trailing space.
                    sb.append(" AND ");
                }
                sb = sb.delete(sb.length() - 4, sb.length());
                long q10b = System.currentTimeMillis();
                // The names period, periodStart and periodEnd in the expression are bound from
                // params.
                dataSet = dataSet.filter(sb.toString(), params);
                LOG.info("[Perf-Query] dataSet.filter execute: {}ms", System.currentTimeMillis() - q10b);
            }
            q11 = System.currentTimeMillis();
            LOG.info("[Perf-Query] voucherFilter total: {}ms (getVoucherQf={}ms + build+execute={}ms)",
                    q11 - q10, q10a - q10, q11 - q10a);
        } else {
            q11 = q10;
            LOG.info("[Perf-Query] SKIP voucherFilter (no voucher JOIN)");
        }

        long q11a = System.currentTimeMillis();
        if (needVoucherJoin) {
            // With vouchers the output has the bill columns, the four voucher columns and the
            // status; without them, only the bill columns and the status.
            dataSet = dataSet.select(getShowClumn(queryParam));
        } else {
            dataSet = dataSet.select(StringUtils.join(getShowBillColumn(queryParam), ",") + ",eafc_mgmt_status_m");
        }
        long q11b = System.currentTimeMillis();
        LOG.info("[Perf-Query] select(showColumns): {}ms, needVoucherJoin={}", q11b - q11a, needVoucherJoin);

        List<String> orderList = new ArrayList<>();
        // Sort info is read as "key direction", and the key's suffix selects the column:
        // "eafc_billno_b desc" sorts by eafc_billno desc, and eafc_vnamenum_v keeps its name
        // because it exists only as a joined column.
        if(null != queryParam.getSortInfo()){
            String sortInfo = queryParam.getSortInfo();
            String[] split = StringUtils.split(sortInfo," ");
            String key = split[0];
            // 处理v
            if(StringUtils.endsWith(key,"_v")){
                if("eafc_vnamenum_v".equals(key)){
                    orderList.add(key +" "+ split[1]);
                }else{
                    orderList.add(StringUtils.substringBeforeLast(key,"_v") +" "+ split[1]);
                }
            }
            // 处理b
            else if(StringUtils.endsWith(key,"_b")){
                orderList.add(StringUtils.substringBeforeLast(key,"_b") +" "+ split[1]);
            }
            // 处理k
            else if(StringUtils.endsWith(key,"_k")){
                // A _k sort key must match a loaded report column; its date index, when set,
                // supplies the sort field with any trailing _k cut, otherwise the field key does.
                ReportColumn reportColumn = reportColumns.stream().filter(ite -> key.equals(ite.getFieldKey())).findFirst().get();
                String dateIndex = reportColumn.getDateIndex();
                String fieldKey = reportColumn.getFieldKey();
                if(StringUtil.isNotBlank(dateIndex)){
                    orderList.add(StringUtils.substringBeforeLast(dateIndex,"_k") +" "+ split[1]);
                }else{
                    orderList.add(StringUtils.substringBeforeLast(fieldKey,"_k") +" "+ split[1]);
                }
            }
        }
        dataSet = dataSet.orderBy(orderList.toArray(new String[0]));
        long q12 = System.currentTimeMillis();
        LOG.info("[Perf-Query] orderBy: {}ms", q12 - q11b);
        long totalMs = q12 - q0;
        LOG.info("[Perf-Query] BREAKDOWN bill={}ms, relation={}ms, voucher={}ms, mgmt={}ms, " +
                        "voucherFilter={}ms, otherJoin={}ms, total={}ms",
                q2 - q1,
                q4 - q3,
                q6 - q5,
                q9 - q8,
                q11 - q10,
                (q7 - q6) + (q8 - q7),
                totalMs);
        LOG.info("[Perf-Query] TOTAL: {}ms, firstId={}, lastId={}",
                totalMs,
                ((Row) queryParam.byBatchInfo().getCurrentBatchRows().get(0)).getLong("firstId"),
                ((Row) queryParam.byBatchInfo().getCurrentBatchRows().get(0)).getLong("lastId"));
        return dataSet;
    }

    /**
     * 获取 voucher 过滤
     * @param queryParam 参数
     * @return 过滤
     */
    private List<QFilter> getVoucherQf(ReportQueryParam queryParam){
        // 凭证过滤
        List<QFilter> voucherQfs = Lists.newArrayList();
        // Generic filters on _v fields are renamed in place through __setProperty to their
        // stripped names, nests included, and then reused unchanged.
        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        for(QFilter qf : qFilters){
            String fKey = qf.getProperty();
            if(isVoucher(fKey)){
                fKey = fKey.substring(0,fKey.length()-2);
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for(QFilter.QFilterNest qfn : nests){
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            }
        }
        // 处理左上快速过滤
        FastFilter fast = queryParam.getFilter().getFastFilter();
        if(fast != null){
            // Each fast-filter entry ORs one like condition per field and value pair, and
            // eafc_vnamenum1 is redirected to the joined eafc_vnamenum_v column. Example: fields
            // eafc_archivenum_v and eafc_billno_b with value x give eafc_archivenum like %x% OR
            // eafc_billno_b like %x%.
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for(Map<String, List<Object>> fNameValue : fastFilter){
                List<Object> listFieldName = fNameValue.get("FieldName");
                List<Object> listValue = fNameValue.get("Value");
                QFilter qf = null;
                for(Object fName : listFieldName){
                    String fKey = fName.toString();
                    if(isVoucher(fKey)){
                        fKey = fKey.substring(0,fKey.length()-2);
                    }
                    for(Object value : listValue){
                        QFilter qf1 = new QFilter(fKey,"like","%"+value+"%");
                        if("eafc_vnamenum1".equals(fKey)){
                            qf1.__setProperty("eafc_vnamenum_v");
                        }
                        if(qf != null){
                            qf.or(qf1);
                        }else{
                            qf = qf1;
                        }
                    }
                }
                // An entry with no values adds no condition.
                if(qf != null){
                    voucherQfs.add(qf);
                }
            }
        }

        // 处理顶部条件过滤
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        // Head filters on _v fields are renamed in place, and eafc_vnamenum goes to
        // eafc_vnamenum_v because the combined column exists only in the joined data; _m filters
        // pass through unchanged to address the status column.
        for(QFilter qf : headFilters){
            String fKey = qf.getProperty();
            // 对凭证字段的过滤
            if(isVoucher(fKey)){
                fKey = fKey.substring(0,fKey.length()-2);
                if("eafc_vnamenum".equals(fKey)){
                    qf.__setProperty("eafc_vnamenum_v");
                    List<QFilter.QFilterNest> nests = qf.getNests(false);
                    for(QFilter.QFilterNest qfn : nests){
                        qfn.getFilter().__setProperty("eafc_vnamenum_v");
                    }
                    voucherQfs.add(qf);
                }else{
                    qf.__setProperty(fKey);
                    List<QFilter.QFilterNest> nests = qf.getNests(false);
                    for(QFilter.QFilterNest qfn : nests){
                        qfn.getFilter().__setProperty(fKey);
                    }
                    voucherQfs.add(qf);
                }

            }
            // 管理状态字段的过滤
            else if(fKey.endsWith("_m")){
                voucherQfs.add(qf);
            }
        }
        return voucherQfs;
    }

    /**
     * 带缓存的 billQfs 计算入口：先查实例缓存，再查按 (userId, traceId) 的跨实例缓存，均未命中时计算。
     *
     * <p>线程安全：使用 ConcurrentHashMap，跨实例共享。
     */
    private List<QFilter> computeBillQfsCached(ReportQueryParam queryParam) {
        // Only queryBatchBy clears the instance cache, so repeated calls to query on one instance
        // reuse a single list.
        if (cachedBillQfs != null) {
            LOG.info("[Perf-Cache] cachedBillQfs HIT(instance), size={}", cachedBillQfs.size());
            return cachedBillQfs;
        }
        String traceKey = buildBillQfsCacheKey();
        if (traceKey != null) {
            BillQfsCacheEntry entry = CROSS_INSTANCE_CACHE.get(traceKey);
            long now = System.currentTimeMillis();
            // Expired entries are ignored here but stay in the map until
            // cleanupExpiredCacheEntries removes them.
            if (entry != null && entry.expireAtMs > now) {
                cachedBillQfs = entry.billQfs;
                LOG.info("[Perf-Cache] cachedBillQfs HIT(cross-instance), size={}, key={}",
                        cachedBillQfs.size(), traceKey);
                return cachedBillQfs;
            }
        }
        long t0 = System.currentTimeMillis();
        cachedBillQfs = getBillQf(queryParam);
        LOG.info("[Perf-Cache] cachedBillQfs MISS -> compute: {}ms, size={}, key={}",
                System.currentTimeMillis() - t0, cachedBillQfs.size(), traceKey);
        // Without a trace key the result is kept only on this instance.
        if (traceKey != null) {
            CROSS_INSTANCE_CACHE.put(traceKey,
                    new BillQfsCacheEntry(cachedBillQfs, System.currentTimeMillis() + CROSS_INSTANCE_CACHE_TTL_MS));
            cleanupExpiredCacheEntries();
        }
        return cachedBillQfs;
    }

    /**
     * 构建 cachedBillQfs 跨实例缓存 key：userId + traceId（取不到 getTraceId 时尝试 getRequestId）。
     * 无 traceId 时返回 null，不使用跨实例缓存。
     */
    private String buildBillQfsCacheKey() {
        try {
            // Both accessors are called by reflection; getRequestId is tried only when getTraceId
            // does not exist, and a getTraceId that returns null or blank yields no key.
            RequestContext ctx = RequestContext.get();
            if (ctx == null) return null;
            String traceId = null;
            try {
                Method m = ctx.getClass().getMethod("getTraceId");
                Object v = m.invoke(ctx);
                if (v != null) traceId = v.toString();
            } catch (NoSuchMethodException nsme) {
                // 尝试其他 API
                try {
                    Method m = ctx.getClass().getMethod("getRequestId");
                    Object v = m.invoke(ctx);
                    if (v != null) traceId = v.toString();
                } catch (Exception e) {
                    // 取不到 traceId，忽略
                }
            }
            if (StringUtils.isBlank(traceId)) return null;
            // Including the user id keeps two users with the same trace id from reading each
            // other's filters; the key reads BillFRReport_ followed by the user id, an underscore
            // and the trace id.
            return "BillFRReport_" + ctx.getUserId() + "_" + traceId;
        } catch (Exception e) {
            // Any failure, including an error thrown by the reflective call, turns off
            // cross-instance caching for this call.
            return null;
        }
    }

    private void cleanupExpiredCacheEntries() {
        // Sweeps only when the map holds 64 or more entries, so small maps skip the full scan;
        // entries whose expiry is at or before now are removed, matching the read check in
        // computeBillQfsCached.
        if (CROSS_INSTANCE_CACHE.size() < 64) return;
        long now = System.currentTimeMillis();
        CROSS_INSTANCE_CACHE.entrySet().removeIf(e -> e.getValue().expireAtMs <= now);
    }

    /**
     * 获取单据的过滤
     */
    private List<QFilter> getBillQf(ReportQueryParam queryParam){
        // 构建单据相关的过滤条件
        List<QFilter> billQfs = Lists.newArrayList();

        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        // Every generic filter whose field does not end in _v is taken as a bill filter as it is.
        for(QFilter qf : qFilters){
            String fKey = qf.getProperty();
            if(isBill(fKey)){
                billQfs.add(qf);
            }
        }
        // 处理顶部条件过滤
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        for(QFilter qf : headFilters){
            String fKey = qf.getProperty();
            // 对单据字段的过滤
            if(fKey.endsWith("_b")){
                // _b head filters are converted by getDataFilter using the loaded report columns.
                billQfs.add(getDataFilter(reportColumns, qf, "_b", true));
            }else if(fKey.endsWith("_k")){
                ReportColumn reportColumn = reportColumns.stream().filter(ite -> fKey.equals(ite.getFieldKey())).findFirst().orElse(null);
                Map<String, Object> customParam = queryParam.getCustomParam();
                // _k head filters are always kept in detail mode; otherwise a known column whose
                // date index is a dotted path is skipped, and all other _k filters, including ones
                // with no matching column, are kept.
                if (customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"))){
                    // 显示明细时直接加入过滤
                    billQfs.add(getDataFilter(reportColumns, qf, "_k", true));
                }else if(reportColumn!=null){
                    // 有 dateIndex 时，仅非嵌套字段加入过滤
                    String dateIndex = reportColumn.getDateIndex();
                    if(StringUtil.isNotBlank(dateIndex)){
                        // Example: date index eafc_bizdate splits into one part and the filter is
                        // kept; a.b splits into two parts and the filter is not added.
                        if(dateIndex.split("\\.").length < 2){
                            billQfs.add(getDataFilter(reportColumns, qf, "_k", true));
                        }
                    }else{
                        billQfs.add(getDataFilter(reportColumns, qf, "_k", true));
                    }
                }else{
                    billQfs.add(getDataFilter(reportColumns, qf, "_k", true));
                }
            }

            // Value "1" becomes fpy_rel_archiveent = eafc_bill, and "2" becomes eafc_voucher or
            // the empty string; the property is rewritten in place even when the value is neither,
            // and in that case nothing is added.
            if("eafc_archive_type".equals(fKey)){
                Object value = qf.getValue();
                qf.__setProperty("fpy_rel_archiveent");
                if("1".equals(value)){
                    qf.__setValue("eafc_bill");
                    billQfs.add(qf);
                }
                else if("2".equals(value)) {
                    qf.__setValue("eafc_voucher");
                    qf.or(new QFilter("fpy_rel_archiveent", "=", ""));
                    billQfs.add(qf);
                }
            }
        }

        // Fast Filter 下推：将快速筛选条件在分页前转为单据过滤条件
        long tFastPushdown = System.currentTimeMillis();
        // The pushdowns run after the plain filters and append their own conditions to billQfs, so
        // each is ANDed with the conditions above.
        addFastFilterPushdown(queryParam, billQfs);
        LOG.info("[Perf-BatchBy] getBillQf.addFastFilterPushdown: {}ms",
                System.currentTimeMillis() - tFastPushdown);

        // 非快速筛选的凭证条件反查单据集合
        long tNonFastPushdown = System.currentTimeMillis();
        addNonFastVoucherFilterBillUuids(queryParam, billQfs);
        LOG.info("[Perf-BatchBy] getBillQf.addNonFastVoucherFilterBillUuids: {}ms",
                System.currentTimeMillis() - tNonFastPushdown);

        // 数据状态过滤
        billQfs.add(new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue()));
        return billQfs;
    }

    /**
     * 处理账表快速筛选：单据字段直接转为 like 查询，
     * 凭证字段按关键词查询凭证表，反查凭证对应的单据，
     * 最终组合为单据过滤条件。
     */
    private void addFastFilterPushdown(ReportQueryParam queryParam, List<QFilter> billQfs) {
        FastFilter fast = queryParam.getFilter().getFastFilter();
        if (fast == null) {
            return;
        }
        List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
        if (fastFilter == null || fastFilter.isEmpty()) {
            return;
        }
        for (Map<String, List<Object>> fNameValue : fastFilter) {
            List<Object> listFieldName = fNameValue.get("FieldName");
            List<Object> listValue = fNameValue.get("Value");
            if (listFieldName == null || listValue == null || listValue.isEmpty()) {
                continue;
            }
            // For one entry, bill fields build an OR of likes, real voucher fields build an OR of
            // likes on the voucher entity, and the combined vnamenum fields build a uuid set
            // through native SQL; these parts are ORed into a single condition, while separate
            // entries are ANDed through billQfs.
            QFilter billLikeQf = null;
            QFilter fastVoucherQf = null;
            Set<String> vnamenumBillUuids = null;
            for (Object fName : listFieldName) {
                String fKey = fName.toString();
                // 凭证字段
                if (isVoucher(fKey)) {
                    String entityField = fKey.substring(0, fKey.length() - 2);
                    // The combined type-plus-number fields have no column on the voucher entity,
                    // so they cannot be expressed as a QFilter and are matched in SQL instead.
                    if (isVoucherVirtualColumn(entityField)) {
                        // 虚拟列在凭证表中不存在，通过 SQL 反查单据
                        Set<String> uuids = lookupBillUuidsByVnamenumLike(listValue);
                        if (vnamenumBillUuids == null) {
                            vnamenumBillUuids = uuids;
                        } else {
                            vnamenumBillUuids.addAll(uuids);
                        }
                        continue;
                    }
                    for (Object value : listValue) {
                        QFilter qf1 = new QFilter(entityField, "like", "%" + value + "%");
                        if (fastVoucherQf != null) {
                            fastVoucherQf.or(qf1);
                        } else {
                            fastVoucherQf = qf1;
                        }
                    }
                    continue;
                }
                String entityField = mapReportKeyToEntityField(fKey);
                if (entityField == null) {
                    continue;
                }
                for (Object value : listValue) {
                    QFilter qf1 = new QFilter(entityField, "like", "%" + value + "%");
                    if (billLikeQf != null) {
                        billLikeQf.or(qf1);
                    } else {
                        billLikeQf = qf1;
                    }
                }
            }
            Set<String> fastVBillUuids = null;
            if (fastVoucherQf != null) {
                long t0 = System.currentTimeMillis();
                // All voucher likes of the entry are already ORed into one filter, passed as a
                // one-element list.
                fastVBillUuids = lookupBillUuidsByVoucherQfs(Collections.singletonList(fastVoucherQf));
                long t1 = System.currentTimeMillis();
                LOG.info("[Perf-Pushdown] fastVoucherBillUuids: {}ms, billUuids={}", t1 - t0,
                        fastVBillUuids.size());
            }
            // 合并凭证匹配的单据集合（快速筛选凭证 + vnamenum 虚拟列）
            Set<String> allVoucherBillUuids = null;
            // Example: voucher likes match bills {A, B} and vnamenum matches {B, C}; the union {A,
            // B, C} becomes eafc_uniqueid in (A, B, C), ORed with any bill like.
            if (fastVBillUuids != null && vnamenumBillUuids != null) {
                allVoucherBillUuids = Sets.newHashSet(fastVBillUuids);
                allVoucherBillUuids.addAll(vnamenumBillUuids);
            } else if (fastVBillUuids != null) {
                allVoucherBillUuids = fastVBillUuids;
            } else {
                allVoucherBillUuids = vnamenumBillUuids;
            }
            // 组合为最终 QFilter: billLike OR (eafc_uniqueid in billUuidSet)
            QFilter combinedQf = null;
            if (billLikeQf != null) {
                combinedQf = billLikeQf;
            }
            if (allVoucherBillUuids != null) {
                if (allVoucherBillUuids.isEmpty()) {
                    // 凭证无匹配：有 billLike 时保留 billLike；否则加一个不可能成立的条件
                    if (combinedQf == null) {
                        combinedQf = new QFilter("eafc_uniqueid", "=", "__NEVER_MATCH__");
                    }
                } else {
                    QFilter voucherInQf = new QFilter("eafc_uniqueid", "in", allVoucherBillUuids);
                    if (combinedQf != null) {
                        combinedQf.or(voucherInQf);
                    } else {
                        combinedQf = voucherInQf;
                    }
                }
            }
            if (combinedQf != null) {
                // Entries that produced no part at all add no condition.
                billQfs.add(combinedQf);
                LOG.info("[Perf-Pushdown] FastFilter pushdown: billLike={}, voucherIn={}, vnamenumIn={}",
                        billLikeQf != null, fastVBillUuids != null, vnamenumBillUuids != null);
            }
        }
    }

    /**
     * 将非快速筛选的凭证级别条件（通用/头部/期间）反查为单据 uuid 集合，
     * 转换为单据 QFilter（eafc_uniqueid in billUuidSet），在分页前完成过滤。
     */
    private void addNonFastVoucherFilterBillUuids(ReportQueryParam queryParam, List<QFilter> billQfs) {
        // 快速检查：是否有对凭证的过滤
        if (!hasNonFastVoucherFilter(queryParam)) {
            // Without voucher or _m filters in the generic or head filters, nothing is added.
            return;
        }
        // 结果在实例内缓存
        if (nonFastVoucherBillUuids == null) {
            // queryBatchBy resets this field to null, so the lookup runs at most once per batch
            // planning on an instance.
            long t0 = System.currentTimeMillis();
            nonFastVoucherBillUuids = computeNonFastVoucherBillUuids(queryParam);
            long t1 = System.currentTimeMillis();
            LOG.info("[Perf-Pushdown] nonFastVoucherBillUuids: {}ms, billUuids={}", t1 - t0, nonFastVoucherBillUuids.size());
        }
        if (nonFastVoucherBillUuids.isEmpty()) {
            // 无匹配单据：加一个不可能成立的过滤条件，使查询结果为空
            billQfs.add(new QFilter("eafc_uniqueid", "=", "__NEVER_MATCH__"));
        } else {
            // On the native path, translateQFiltersToSql turns this IN into one placeholder per
            // uuid.
            billQfs.add(new QFilter("eafc_uniqueid", "in", nonFastVoucherBillUuids));
        }
    }

    /**
     * 检查通用/头部筛选中是否有凭证字段或管理状态字段的过滤条件
     */
    private boolean hasNonFastVoucherFilter(ReportQueryParam queryParam) {
        // 检查通用 QFilter 中是否有凭证字段
        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            // Only the generic and head filters are checked; period filter items alone do not
            // trigger the lookup.
            if (isVoucher(qf.getProperty())) {
                return true;
            }
        }
        // 检查头部 HeadFilters 中是否有凭证字段或管理状态字段
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                return true;
            }
            if (fKey.endsWith("_m")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将非快速筛选中对凭证字段（通用+头部+期间）的过滤条件转换为凭证表 QFilter，
     * 反查 voucher.uuid → eafc_voucher_bill → bill.eafc_uniqueid，
     * 返回满足所有凭证级别过滤条件的单据 uuid 集合。
     *
     * @param queryParam 账表参数
     * @return 满足所有凭证级别过滤条件的单据 uuid 集合
     */
    private Set<String> computeNonFastVoucherBillUuids(ReportQueryParam queryParam) {
        // 1. 构建凭证过滤 QFilter（将 _v 后缀字段名映射为实体字段），跳过虚拟列
        List<QFilter> voucherQfs = Lists.newArrayListWithExpectedSize(8);

        // 1a. 通用 QFilter 中的凭证字段
        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                String entityField = fKey.substring(0, fKey.length() - 2);
                if (isVoucherVirtualColumn(entityField)) {
                    LOG.info("[Perf-Pushdown] Skip virtual column pushdown for common filter: {}", entityField);
                    continue;
                }
                // Builds new filters instead of renaming the caller's: the condition on the
                // stripped field, then each nest added with or after its own _v suffix is cut,
                // skipping virtual columns.
                QFilter copy = new QFilter(entityField, qf.getCP(), qf.getValue());
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    String nestEntityField = nestFilter.getProperty();
                    if (nestEntityField.endsWith("_v")) {
                        nestEntityField = nestEntityField.substring(0, nestEntityField.length() - 2);
                    }
                    if (isVoucherVirtualColumn(nestEntityField)) {
                        continue;
                    }
                    copy.or(new QFilter(nestEntityField, nestFilter.getCP(), nestFilter.getValue()));
                }
                voucherQfs.add(copy);
            }
        }

        // 1b. 头部 HeadFilters 中的凭证字段
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                String entityField = fKey.substring(0, fKey.length() - 2);
                if (isVoucherVirtualColumn(entityField)) {
                    LOG.info("[Perf-Pushdown] Skip virtual column pushdown for head filter: {}", entityField);
                    continue;
                }
                QFilter copy = new QFilter(entityField, qf.getCP(), qf.getValue());
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    String nestEntityField = nestFilter.getProperty();
                    if (nestEntityField.endsWith("_v")) {
                        nestEntityField = nestEntityField.substring(0, nestEntityField.length() - 2);
                    }
                    if (isVoucherVirtualColumn(nestEntityField)) {
                        continue;
                    }
                    copy.or(new QFilter(nestEntityField, nestFilter.getCP(), nestFilter.getValue()));
                }
                voucherQfs.add(copy);
            }
        }

        // 1c. 期间条件(FilterItemInfo) → eafc_period 过滤条件
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            if (propName.contains("eafc_period")) {
                // Each period item is added with its own compare type and value, unchanged.
                voucherQfs.add(new QFilter("eafc_period", item.getCompareType(), item.getValue()));
            }
        }

        if (voucherQfs.isEmpty()) {
            // 没有可下推的凭证过滤条件
            return Sets.newHashSetWithExpectedSize(0);
        }

        // 2. 反查
        return lookupBillUuidsByVoucherQfs(voucherQfs);
    }

    /**
     * 根据凭证层级的 QFilter 列表反查匹配单据的 uuid。
     * voucher → voucher_bill（eafc_voucherid != 0）→ bill。
     *
     * @param voucherQfs 凭证层级的 QFilter 列表（字段已映射为实体字段名）
     * @return 匹配单据 uuid 集合
     */
    private Set<String> lookupBillUuidsByVoucherQfs(List<QFilter> voucherQfs) {
        if (voucherQfs.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        // 第一步：查询匹配的凭证 uuid
        Set<String> voucherUuids = Sets.newHashSetWithExpectedSize(256);
        // The query service ANDs all the given filters, so a voucher must satisfy every condition
        // to be returned.
        try (DataSet voucherDs = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "#voucherReverseLookup",
                "eafc_voucher", "eafc_uniqueid",
                voucherQfs.toArray(new QFilter[0]), null)) {
            for (Row row : voucherDs) {
                voucherUuids.add(row.getString("eafc_uniqueid"));
            }
        }
        LOG.info("[Perf-Pushdown] voucherReverseLookup: matched vouchers={}", voucherUuids.size());

        if (voucherUuids.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        // 第二步：按凭证 uuid 分批查询 eafc_voucher_bill，取 eafc_bill_no
        Set<String> billUuids = Sets.newHashSetWithExpectedSize(voucherUuids.size());
        String partitionSize = ConfigHelper.getValueIfEmpty("bill-report-in-query-batch-size", "10000");
        // Voucher uuids are split into IN lists of the configured size: 25 000 uuids with the
        // default 10 000 give three queries.
        List<List<String>> batches = Lists.partition(new ArrayList<>(voucherUuids), Integer.parseInt(partitionSize));
        for (List<String> batch : batches) {
            try (DataSet relDs = ORM.create().queryDataSet(
                    this.getClass().getName() + "#voucherBillReverseLookup",
                    "eafc_voucher_bill", "eafc_bill_no",
                    new QFilter[]{
                            new QFilter("eafc_voucherid", "!=", 0L),
                            new QFilter("eafc_voucher_no", "in", batch)
                    }, null)) {
                for (Row row : relDs) {
                    String billNo = row.getString("eafc_bill_no");
                    // Null bill numbers are skipped, and the set removes duplicates that arise
                    // when several vouchers link to the same bill.
                    if (billNo != null) {
                        billUuids.add(billNo);
                    }
                }
            }
        }
        LOG.info("[Perf-Pushdown] voucherBillReverseLookup: matched billUuids={}", billUuids.size());
        return billUuids;
    }

    /**
     * 判断是否为虚拟列（在凭证表中不存在的组合字段）：eafc_vnamenum1、eafc_vnamenum
     */
    private boolean isVoucherVirtualColumn(String entityField) {
        // Both names are combined voucher type and number fields that are matched through native
        // SQL rather than entity filters.
        return "eafc_vnamenum1".equals(entityField) || "eafc_vnamenum".equals(entityField);
    }

    /**
     * 根据 vnamenum 虚拟列（凭证类型 + 凭证号）的 LIKE 条件，反查匹配的单据 uuid。
     * <ul>
     *   <li>带非数字前缀的值（如 "a0637"）：拆分为 (fk_eafc_voucher_type = 'a' AND fk_eafc_voucher_num LIKE '%0637%')</li>
     *   <li>其他值：使用 CONCAT(fk_eafc_voucher_type, fk_eafc_voucher_num) LIKE 匹配</li>
     * </ul>
     * 各值之间为 OR。
     *
     * @param searchValues LIKE 搜索值列表
     * @return 匹配单据 uuid 集合
     */
    private Set<String> lookupBillUuidsByVnamenumLike(List<Object> searchValues) {
        if (searchValues == null || searchValues.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        String dbRouteKey = EafcBaseBillConstant.DT.getDBRouteKey();
        StringBuilder sql = new StringBuilder(256);
        sql.append("SELECT fk_eafc_uniqueid FROM tk_eafc_voucher WHERE ");
        List<Object> params = new ArrayList<>();
        boolean hasIndexOptimized = false;
        // Values are ORed. Example: ["a0637", "0637"] produce (fk_eafc_voucher_type = ? AND
        // fk_eafc_voucher_num LIKE ?) OR CONCAT(fk_eafc_voucher_type, fk_eafc_voucher_num) LIKE ?,
        // with params a, %0637%, %0637%.
        for (int i = 0; i < searchValues.size(); i++) {
            if (i > 0) sql.append(" OR ");
            String searchVal = String.valueOf(searchValues.get(i));
            String[] parts = splitVnamenumSearchValue(searchVal);
            if (parts != null) {
                // 有前缀：按凭证类型等值 + 凭证号模糊匹配
                sql.append("(fk_eafc_voucher_type = ? AND fk_eafc_voucher_num LIKE ?)");
                params.add(parts[0]);
                params.add("%" + parts[1] + "%");
                // Only reported in the log line below; it has no effect on the query.
                hasIndexOptimized = true;
            } else {
                // 无前缀：拼接后模糊匹配
                sql.append("CONCAT(fk_eafc_voucher_type, fk_eafc_voucher_num) LIKE ?");
                params.add("%" + searchVal + "%");
            }
        }

        Set<String> voucherUuids = Sets.newHashSetWithExpectedSize(256);
        try (DataSet ds = DB.queryDataSet(
                this.getClass().getName() + "#vnamenumReverseLookup",
                DBRoute.of(dbRouteKey), sql.toString(), params.toArray())) {
            for (Row row : ds) {
                voucherUuids.add(row.getString("fk_eafc_uniqueid"));
            }
        }
        LOG.info("[Perf-Pushdown] vnamenumReverseLookup: matched vouchers={}, indexOptimized={}",
                voucherUuids.size(), hasIndexOptimized);

        if (voucherUuids.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        // 第二步：按凭证 uuid 分批查询 eafc_voucher_bill，取 eafc_bill_no
        Set<String> billUuids = Sets.newHashSetWithExpectedSize(voucherUuids.size());
        String partitionSize = ConfigHelper.getValueIfEmpty("bill-report-in-query-batch-size", "10000");
        // Same batching and voucher id rule as lookupBillUuidsByVoucherQfs, applied to the uuids
        // found by the native SQL.
        List<List<String>> batches = Lists.partition(new ArrayList<>(voucherUuids), Integer.parseInt(partitionSize));
        for (List<String> batch : batches) {
            try (DataSet relDs = ORM.create().queryDataSet(
                    this.getClass().getName() + "#vnamenumBillReverseLookup",
                    "eafc_voucher_bill", "eafc_bill_no",
                    new QFilter[]{
                            new QFilter("eafc_voucherid", "!=", 0L),
                            new QFilter("eafc_voucher_no", "in", batch)
                    }, null)) {
                for (Row row : relDs) {
                    String billNo = row.getString("eafc_bill_no");
                    if (billNo != null) {
                        billUuids.add(billNo);
                    }
                }
            }
        }
        LOG.info("[Perf-Pushdown] vnamenumBillReverseLookup: matched billUuids={}", billUuids.size());
        return billUuids;
    }

    /**
     * 拆分 vnamenum LIKE 搜索值为 (voucherType, numPart) 对：
     * 以第一个数字为界，之前为凭证类型前缀，之后为凭证号部分（如 "a0637" → "a", "0637"）。
     *
     * @return {voucherType, numPart} 或 null（空值、无数字或无前缀）
     */
    private String[] splitVnamenumSearchValue(String searchValue) {
        if (searchValue == null || searchValue.isEmpty()) {
            return null;
        }
        // 查找第一个数字的位置
        int numStart = -1;
        for (int i = 0; i < searchValue.length(); i++) {
            if (Character.isDigit(searchValue.charAt(i))) {
                numStart = i;
                break;
            }
        }
        // numStart 0 means the value begins with a digit and has no type prefix, and -1 means it
        // has no digit. Examples: "ab" and "12" give null, "x9y" gives {"x", "9y"}.
        if (numStart <= 0) {
            // 无数字或无前缀
            return null;
        }
        String typePart = searchValue.substring(0, numStart);
        String numPart = searchValue.substring(numStart);
        return new String[]{typePart, numPart};
    }

    /**
     * 将 FastFilter 的 reportKey 映射为单据实体字段名
     * <ul>
     *   <li>{fKey}_v (凭证字段) → 返回 null（不生成单据 QFilter）</li>
     *   <li>{fKey}_b (单据字段) → 去掉 _b 后缀</li>
     *   <li>{fKey}_k → 从 reportColumns 取非嵌套的 dateIndex，无则去掉 _k 后缀</li>
     *   <li>其他 key → 原样返回</li>
     * </ul>
     */
    private String mapReportKeyToEntityField(String reportKey) {
        if (isVoucher(reportKey)) {
            // 凭证字段，不生成单据 QFilter
            return null;
        }
        if (reportKey.endsWith("_b")) {
            return reportKey.substring(0, reportKey.length() - 2);
        }
        if (reportKey.endsWith("_k")) {
            // 查询 reportColumns 获取 dateIndex
            if (reportColumns != null) {
                ReportColumn col = reportColumns.stream()
                        .filter(item -> reportKey.equals(item.getFieldKey()))
                        .findFirst()
                        .orElse(null);
                if (col != null && StringUtil.isNotBlank(col.getDateIndex())) {
                    String dateIndex = col.getDateIndex();
                    // Example: date index eafc_bizdate is returned as it is; a.b has two parts, so
                    // the key without _k is used instead.
                    if (dateIndex.split("\\.").length < 2) {
                        return dateIndex;
                    }
                }
            }
            return reportKey.substring(0, reportKey.length() - 2);
        }
        return reportKey;
    }

    /**
     * Complement of isVoucher: any key not ending in _v, including null, counts as a bill field.
     */
    private boolean isBill(String fKey) {
        return !StringUtils.endsWith(fKey, "_v");
    }

    private boolean isVoucher(String fKey) {
        return StringUtils.endsWith(fKey, "_v");
    }

    private DataSet getBillData(ReportQueryParam queryParam, long firstId, long lastId) {
        long s = System.currentTimeMillis();
        long s0 = System.currentTimeMillis();
        // Copies the cached list before adding the range, because that list is shared through the
        // instance and cross-instance caches.
        List<QFilter> filters = Lists.newArrayList(computeBillQfsCached(queryParam));
        long s1 = System.currentTimeMillis();
        LOG.info("[Perf-Query] getBillData.getBillQf: {}ms", s1 - s0);
        // FastFilter 已在 computeBillQfsCached 阶段下推，此处仅追加 firstId/lastId 范围过滤
        filters.add(new QFilter("id", ">=", firstId));
        filters.add(new QFilter("id", "<=", lastId));
        long s2 = System.currentTimeMillis();
        // The select list from getSelectBillColumn includes the aliases eafc_bill_fid and
        // bill_uuid that query joins on.
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill", StringUtils.join(getSelectBillColumn(queryParam), ","), filters.toArray(new QFilter[0]));
        LOG.info("[Perf-Query] getBillData ORM.queryDataSet: {}ms", System.currentTimeMillis() - s2);
        LOG.info("[Perf-SQL] getBillData SQL(id BETWEEN {} AND {}): {}ms", firstId, lastId, System.currentTimeMillis() - s);
        return ds;
    }

    /**
     * 通过 单据uuid 查询关联的凭证 uuid
     */
    private DataSet getRelationData(Set<String> billUuidSet){
        // Empty input yields a DataSet with no columns, and no query is run.
        if (billUuidSet.isEmpty()) {
            return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(new Field[]{})).build();
        }
        String[] relationField = new String[]{
            "eafc_voucher_no as voucher_uuid",
            "eafc_bill_no as bill_uuid"
        };
        // 使用配置参数：bill-report-in-query-batch-size（默认 10000）
        String partitionSize = ConfigHelper.getValueIfEmpty("bill-report-in-query-batch-size", "10000");
        // Splits the uuids into IN lists of the configured size and unions the per-list results;
        // rows with voucher id 0 are excluded.
        List<List<String>> partition = Lists.partition(new ArrayList<>(billUuidSet), Integer.parseInt(partitionSize));
        List<DataSet> dataSetList = Lists.newArrayListWithExpectedSize(partition.size());
        long sqlStart = System.currentTimeMillis();
        for (int i = 0; i < partition.size(); i++) {
            List<String> billUuidList = partition.get(i);
            long batchStart = System.currentTimeMillis();
            dataSetList.add(ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher_bill", StringUtils.join(relationField, ","), new QFilter[]{
                    new QFilter("eafc_voucherid", "!=", 0L),
                    new QFilter("eafc_bill_no", "in", billUuidList)
            }));
            if (partition.size() > 1) {
                LOG.info("[Perf-SQL] getRelationData SQL(eafc_voucher_bill) batch[{}/{}]: {}ms, inSize={}",
                        i + 1, partition.size(), System.currentTimeMillis() - batchStart, billUuidList.size());
            }
        }
        LOG.info("[Perf-SQL] getRelationData SQL(eafc_voucher_bill) ALL: {}ms, partitions={}, totalInSize={}",
                System.currentTimeMillis() - sqlStart, partition.size(), billUuidSet.size());
        return unionAll(dataSetList);
    }

    /**
     * 从关系数据集提取 voucher_uuid 集合（用于后续 getVoucherData 查询）
     */
    private Set<String> extractVoucherUuids(DataSet relation) {
        Set<String> voucherUuidSet = Sets.newHashSetWithExpectedSize(200);
        // Reads a copy so that the relation DataSet can still be joined in query.
        try (DataSet uuidDs = relation.copy().select("voucher_uuid")) {
            for (Row row : uuidDs) {
                String voucherUuid = row.getString("voucher_uuid");
                voucherUuidSet.add(voucherUuid);
            }
        }
        return voucherUuidSet;
    }

    /**
     * 通过 凭证uuid 查询相关的凭证信息，并附加期间过滤条件
     */
    private DataSet getVoucherData(ReportQueryParam queryParam, Set<String> voucherUuidSet){
        // 构建基础过滤条件（非 uuid 相关，只需构建一次）
        List<QFilter> baseFilterList = Lists.newArrayListWithExpectedSize(16);
        // 期间字段过滤统一使用 eafc_period
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        for(FilterItemInfo item : filterItems){
            String propName = item.getPropName();
            // Any filter item whose name contains eafc_period is rewritten to the eafc_period
            // field, keeping its compare type and value.
            if(propName.contains("eafc_period")){
                propName = "eafc_period";
                QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
                baseFilterList.add(qFilter);
            }
        }

        // 无凭证时用 "-1" 占位；分批 SQL IN（同 getRelationData）
        if (voucherUuidSet.isEmpty()) {
            // A one-element IN list keeps the query shape when no voucher is linked, so the union
            // still has the voucher columns that the joins in query select.
            voucherUuidSet = Sets.newHashSet("-1");
        }
        String partitionSize = ConfigHelper.getValueIfEmpty("bill-report-in-query-batch-size", "10000");
        List<List<String>> partition = Lists.partition(new ArrayList<>(voucherUuidSet), Integer.parseInt(partitionSize));
        List<DataSet> dataSetList = Lists.newArrayListWithExpectedSize(partition.size());
        long sqlStart = System.currentTimeMillis();
        for (int i = 0; i < partition.size(); i++) {
            List<String> voucherUuidList = partition.get(i);
            List<QFilter> batchFilterList = Lists.newArrayList(baseFilterList);
            batchFilterList.add(new QFilter("eafc_uniqueid", "in", voucherUuidList));
            long batchStart = System.currentTimeMillis();
            // Selects the columns of getVoucherClumn, including the concatenated type and number
            // as eafc_vnamenum_v.
            dataSetList.add(ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher", StringUtils.join(getVoucherClumn(), ","), batchFilterList.toArray(new QFilter[0])));
            if (partition.size() > 1) {
                LOG.info("[Perf-SQL] getVoucherData SQL(eafc_voucher) batch[{}/{}]: {}ms, inSize={}",
                        i + 1, partition.size(), System.currentTimeMillis() - batchStart, voucherUuidList.size());
            }
        }
        LOG.info("[Perf-SQL] getVoucherData SQL(eafc_voucher) ALL: {}ms, partitions={}, totalInSize={}",
                System.currentTimeMillis() - sqlStart, partition.size(), voucherUuidSet.size());
        return unionAll(dataSetList);
    }

    /**
     * 获取单据所属的字段
     */
    private String[] getSelectBillColumn(ReportQueryParam queryParam){
        // Adds the aliases the later joins depend on: eafc_bill_fid for management status and
        // bill_uuid for the voucher relation.
        List<String> billColumn = getBillColumn(queryParam);
        // 添加与管理状态关联的字段（id）
        billColumn.add("id as eafc_bill_fid");
        // 添加和凭证表关联的字段
        billColumn.add("eafc_uniqueid as bill_uuid");
        // 添加一个判断单据还是凭证的
        String sql = "(case fpy_rel_archiveent when 'eafc_bill' then '1' else '2' end) as eafc_archive_type";
        // Maps fpy_rel_archiveent eafc_bill to '1' and anything else, including null, to '2', the
        // same codes getBillQf accepts for the eafc_archive_type head filter.
        billColumn.add(sql);
        return billColumn.toArray(new String[0]);
    }

    /**
     * 获取单据所属的字段
     */
    private String[] getShowBillColumn(ReportQueryParam queryParam){
        // Names the aliased columns, since it selects from data already read through
        // getSelectBillColumn; both methods must stay in step.
        List<String> billColumn = getBillColumn(queryParam);
        // 添加和凭证表关联的字段
        billColumn.add("bill_uuid");
        // 与管理状态关联的字段（id）
        billColumn.add("eafc_bill_fid");
        billColumn.add("eafc_archive_type");
        return billColumn.toArray(new String[0]);
    }

    /**
     * 获取单据所属的字段
     */
    private List<String> getBillColumn(ReportQueryParam queryParam){
        // 获取单据所属字段，排除管理状态字段
        List<String> queryList = getHeadQueryList(reportColumns, null, new String[]{"_b","_k"}, true);
        // Management status columns are removed because the status comes from the join in query as
        // eafc_mgmt_status_m.
        queryList.removeIf(f -> f != null && f.contains("eafc_mgmt_status"));
        // 添加单据状态
        queryList.add("eafc_data_stauts");
        // 获取单据所属分录字段
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Detail mode adds entry (_i, _k) columns; getBillQf tests the same
        // EAFC_REPORT_SHOW_DETAIL flag against the string "1".
        if (customParam !=null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"))) {
            queryList.addAll(getEntryQueryList(reportColumns, null, new String[]{"_i","_k"}, true));
        }
        return queryList;
    }

    /**
     * 获取凭证所属字段
     */
    private String[] getVoucherClumn(){
        // The voucher uuid is aliased to voucher_uuid so that it matches the relation column used
        // as the join key.
        return new String[]{
                "eafc_uniqueid as voucher_uuid",
                "CONCAT(eafc_voucher_type,eafc_vouchernum) as eafc_vnamenum_v",
                "eafc_archivenum",
                "eafc_period_new"
        };
    }

    /**
     * 获取凭证所属字段
     */
    private String[] getShowVoucherClumn(){
        // Aliased names of getVoucherClumn in the same order, for selecting from the joined data.
        return new String[]{
                "voucher_uuid",
                "eafc_vnamenum_v",
                "eafc_archivenum",
                "eafc_period_new"
        };
    }

    private String getShowClumn(ReportQueryParam queryParam){
        // Comma-joined select list: the bill display columns, the four voucher columns, then the
        // status.
        return StringUtils.join(getShowBillColumn(queryParam),",") + "," +
                StringUtils.join(getShowVoucherClumn(),",") + ",eafc_mgmt_status_m";
    }

    /**
     * 获取实际显示记录数缓存key
     */
    private static String getCountCacheKey() {
        // The key depends only on the user, so every report run by one user writes to the same
        // entry; a RequestContext must be present here.
        String userId = RequestContext.get().getUserId();
        return "BillReportQueryCount_" + userId;
    }
}
