/*
 * Builds the rows of an invoice report by linking invoices to vouchers in two ways: through a
 * bill, or directly. The query method first stores the report columns that every column helper
 * reads, then loads invoices, bills and vouchers with filters pushed down to each load. It then
 * joins them along both paths, unions the results and attaches an archive management status to
 * each row. Finally it applies the remaining filters in memory, renames bill and voucher columns
 * with the _b and _v suffixes, removes duplicate rows and sorts.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.parser.IParser;
import kd.bos.entity.report.parser.QFilterParserFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * Set at the start of each query call; getInvoiceQfs, getBillFilter, getVoucherFilter and all
     * the column helpers read it, so none of them may run before it is assigned.
     */
    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        super.query(queryParam, selectedObj);

        // Must come right after super.query and before any data set is built, because the invoice,
        // bill and voucher loads below derive their columns and filters from reportColumns.
        this.reportColumns = getReportColumns(queryParam);

        DataSet invoiceDataSet = getInvoiceDataSet();
        DataSet billDataSet = getBillDataSet();
        DataSet voucherDataSet = getVoucherDataSet();

        // The two link paths are built separately: an invoice with a bill keeps real bill fields,
        // while an invoice linked to a voucher directly has no bill.
        DataSet invocieBillVoucherDataSet = getInvoiceBillVoucher(invoiceDataSet, billDataSet, voucherDataSet);

        DataSet invocieVoucherDataSet = getInvoiceVoucher(invoiceDataSet, voucherDataSet);

        // One column list serves both halves of the union. Bill fields are written as "'-' as
        // bill_uuid,'-' as eafc_billno", so the direct-voucher rows get the constant '-'. Removing
        // "'-' as" turns the same text into " bill_uuid, eafc_billno" for the bill path, which has
        // real values there. Both selects then name the same columns in the same order.
        String invVouSelect = StringUtils.join(getInvoiceSelectColumn(), ",");
        invVouSelect = invVouSelect + ",'-' as bill_uuid,'-' as eafc_billno";
        invVouSelect = invVouSelect + "," + StringUtils.join(getVoucherSelectColumn(), ",");
        //发票-单据-凭证结果取真实单据字段，发票-凭证结果的单据字段以'-'占位后合并
        DataSet resultDataSet = invocieBillVoucherDataSet.select(invVouSelect.replace("'-' as", ""))
                .union(invocieVoucherDataSet.select(invVouSelect));

        // Only archive status rows of type FILE are read. They are keyed by archive id, which is
        // matched against the invoice id below.
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus", "eafc_archive_mgmt_status"
                , "eafc_archiveid,eafc_mgmt_status"
                , new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);
        // The left join keeps invoices that have no status row. The status is renamed
        // eafc_mgmt_status_m so it does not clash with invoice columns; those were already
        // stripped of any eafc_mgmt_status field by the column helpers.
        resultDataSet = resultDataSet.join(mgmtStatusDs, JoinType.LEFT).on("eafc_invoice_fid", "eafc_archiveid")
                .select(resultDataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"}).finish();
        // Rebuilds the field list with the status column replaced by a null-defaulting expression.
        // The other names pass through unchanged.
        String[] mgmtFields = resultDataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) {
                selectFields.add(f);
            }
        }
        //没有管理状态时默认为'6'
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        resultDataSet = resultDataSet.select(selectFields.toArray(new String[0]));

        //过滤查询条件
        resultDataSet = getOtherQfs(resultDataSet);
        // getVoucherFilter always contains the data-status filter, so this block runs on every
        // query.
        List<QFilter> voucherFilter = getVoucherFilter();
        if (voucherFilter.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = Maps.newHashMap();
            for (QFilter qFilter : voucherFilter) {
                // A period filter with a nested filter is read as a half-open range. Start is
                // inclusive and end is exclusive, so a start of 2024-01 with an end of 2024-03
                // keeps January and February.
                if ("eafc_period_v".equals(qFilter.getProperty())) {
                    if (qFilter.getNests(false).size() != 0) {
                        params.put("periodStart", qFilter.getValue());
                        params.put("periodEnd", qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append("eafc_period >= periodStart and eafc_period < periodEnd");
                    } else if (qFilter.getValue() instanceof String || qFilter.getValue() instanceof Date) {
                        // A single period arrives as a string or a date, and is bound to "period"
                        // as a date.
                        params.put("period", DateUtils.parseDate(qFilter.getValue()));
                        // A period filter whose value is neither a String nor a Date appends
                        // nothing here, yet " AND " is still appended after it below.
                        sb.append("eafc_period = period");
                    }
                } else {
                    String filterSb = getExpFilter(qFilter);
                    sb.append(filterSb);
                }
                // Every clause is followed by " AND ". Deleting the last four characters drops
                // "AND " and leaves one space, so "a AND b AND " becomes "a AND b ".
                sb.append(" AND ");
            }
            sb = sb.delete(sb.length() - 4, sb.length());
            resultDataSet = resultDataSet.filter(sb.toString(), params);
        }
        // Only rows whose invoice data status is '5' are kept. Bills and vouchers get the same
        // status restriction in their own filters.
        resultDataSet = resultDataSet.where("eafc_data_stauts = '5'");
        // Duplicates come from the left joins and the union, for example one invoice linked to
        // several relation rows that lead to the same result. Distinct runs after the final select
        // so rows that differ only in dropped columns collapse into one.
        resultDataSet = resultDataSet.select(getShowColumn()).distinct();//distinct最后做

        List<String> orderList = new ArrayList<>();
        // The sort key carries its column's suffix. Invoice columns are shown without a suffix, so
        // "_c" is stripped, while bill and voucher columns really carry _b and _v after
        // getShowSql. For example, "x_c desc" becomes "x desc" and "eafc_billno_b asc" stays as it
        // is.
        String sortInfo = getQueryParam().getSortInfo();
        if (StringUtils.isNotBlank(sortInfo)) {
            String[] split = StringUtils.split(sortInfo, " ");
            String key = split[0];
            if (StringUtils.endsWith(key, "_c")) {
                orderList.add(StringUtils.substringBeforeLast(key, "_c") + " " + split[1]);
            } else if (StringUtils.endsWith(key, "_b")) {
                orderList.add(key + " " + split[1]);
            } else if (StringUtils.endsWith(key, "_v")) {
                orderList.add(key + " " + split[1]);
            }
        }
        // When there is no sort info, or the key has another suffix, the list is empty and no
        // ordering is added.
        resultDataSet = resultDataSet.orderBy(orderList.toArray(new String[0]));
        return resultDataSet;
    }

    //发票关联单据，再经单据关联到业务凭证
    private DataSet getInvoiceBillVoucher(DataSet invoiceDataSet, DataSet billDataSet, DataSet voucherDataSet) {
        // Both relation queries drop rows with a zero id on either side, so unlinked placeholder
        // rows cannot join.
        ORM orm = ORM.create();
        DataSet invoiceBillRelation = orm.queryDataSet(
                this.getClass().getName(), "eafc_bill_invoice", "eafc_billid,eafc_invoiceid",
                new QFilter[]{
                        new QFilter("eafc_billid", "!=", 0L),
                        new QFilter("eafc_invoiceid", "!=", 0L)
                }
        );
        // This relation links bills to vouchers through their number fields, aliased to the same
        // names as the bill and voucher unique ids so the joins below can match on bill_uuid and
        // voucher_uuid.
        DataSet billVoucherRelation = orm.queryDataSet(
                this.getClass().getName(), "eafc_voucher_bill", "eafc_voucher_no as voucher_uuid,eafc_bill_no as bill_uuid",
                new QFilter[]{
                        new QFilter("eafc_voucherid", "!=", 0L),
                        new QFilter("eafc_billid", "!=", 0L)
                }
        );
        // The chain runs invoice, then invoice-bill relation, then bill, then bill-voucher
        // relation, then voucher. Each step is a left join that keeps all earlier columns and adds
        // only the key needed for the next join.
        DataSet resultDataSet = invoiceDataSet
                .join(invoiceBillRelation, JoinType.LEFT).on("eafc_invoice_fid", "eafc_invoiceid")
                .select(getInvoiceSelectColumn(), new String[]{"eafc_billid"}).finish()
                .join(billDataSet, JoinType.LEFT).on("eafc_billid", "billfid")
                .select(getInvoiceSelectColumn(), new String[]{"eafc_billno", "bill_uuid"}).finish()
                .join(billVoucherRelation, JoinType.LEFT).on("bill_uuid", "bill_uuid")
                .select(getInvoieBillColumn(), new String[]{"voucher_uuid"}).finish()
                .join(voucherDataSet, JoinType.LEFT).on("voucher_uuid", "voucher_uuid")
                .select(getInvoieBillColumn(), getVoucherSelectColumn()).finish();
        // The left joins keep invoices that have no bill. This filter keeps only rows whose bill
        // was found, while voucher columns may still be null when the bill has no voucher.
        resultDataSet = resultDataSet.where("bill_uuid is not null and bill_uuid != '' and bill_uuid != ' '");
        return resultDataSet;
    }

    private DataSet getInvoiceVoucher(DataSet invoiceDataSet, DataSet voucherDataSet) {
        DataSet invoiceVoucherRelation = ORM.create().queryDataSet(
                this.getClass().getName(), "eafc_voucher_invoice", "eafc_voucherid,eafc_invoiceid",
                new QFilter[]{
                        new QFilter("eafc_voucherid", "!=", 0L),
                        new QFilter("eafc_invoiceid", "!=", 0L)
                }
        );
        // The invoice is joined directly to the voucher through the invoice-voucher relation on
        // voucher id. The bill columns are added later as '-' placeholders by the caller.
        DataSet resultDataSet = invoiceDataSet
                .join(invoiceVoucherRelation, JoinType.LEFT).on("eafc_invoice_fid", "eafc_invoiceid")
                .select(getInvoiceSelectColumn(), new String[]{"eafc_voucherid"}).finish()
                .join(voucherDataSet, JoinType.LEFT).on("eafc_voucherid", "voucherfid")
                .select(getInvoiceSelectColumn(), getVoucherSelectColumn()).finish();
        // Only invoices that reached a voucher remain; invoices with neither a bill nor a voucher
        // appear in neither half of the union.
        resultDataSet = resultDataSet.where("voucher_uuid is not null and voucher_uuid != '' and voucher_uuid != ' '");
        return resultDataSet;
    }

    //获取非发票单据的其他查询条件
    private DataSet getOtherQfs(DataSet resultDataSet) {
        // Collects filters that cannot be pushed into the invoice load because they refer to
        // joined columns. They are applied in memory to the combined result.
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        List<QFilter> invoiceQfs = Lists.newArrayListWithExpectedSize(filterItems.size());
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            // Filter names that only contain these keys are mapped to the plain column name, or to
            // eafc_org.id, so they resolve against the result set.
            if (propName.contains("eafc_book_type")) {
                propName = "eafc_book_type";
            }
            if (propName.contains("com_eafc_org")) {
                propName = "eafc_org.id";
            }
            QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
            invoiceQfs.add(qFilter);
        }

        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            // In each fast-filter entry, every field is combined with every value into one OR of
            // "like %value%" tests. Two fields and three values give six alternatives.
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                List<Object> listFieldName = fNameValue.get("FieldName");
                List<Object> listValue = fNameValue.get("Value");
                QFilter qf = null;
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    for (Object value : listValue) {
                        QFilter qf1 = new QFilter(fKey, "like", "%" + value + "%");
                        if (qf != null) {
                            qf.or(qf1);
                        } else {
                            qf = qf1;
                        }
                    }
                }
                invoiceQfs.add(qf);
            }
        }

        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            // Only head filters on the _m status column belong here. The other suffixes are
            // handled by the invoice, bill and voucher loaders.
            if (fKey.endsWith("_m")) {
                invoiceQfs.add(qf);
            }
        }

        clearExtFilterKey(invoiceQfs);

        if (invoiceQfs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = Maps.newHashMap();
            for (QFilter qFilter : invoiceQfs) {
                // Period filters are rewritten into bound parameters. A range becomes start
                // inclusive and end exclusive; >=, < and = each produce a single bound. Any other
                // operator adds no clause.
                if ("eafc_period".equals(qFilter.getProperty())) {
                    if (qFilter.getNests(false).size() != 0) {
                        params.put("periodStart", qFilter.getValue());
                        params.put("periodEnd", qFilter.getNests(false).get(0).getFilter().getValue());
                        sb.append("eafc_period >= periodStart and eafc_period < periodEnd");
                    } else if (">=".equals(qFilter.getCP())) {
                        params.put("periodStart", qFilter.getValue());
                        sb.append("eafc_period >= periodStart");
                    } else if ("<".equals(qFilter.getCP())) {
                        params.put("periodEnd", qFilter.getValue());
                        sb.append("eafc_period < periodEnd");
                    } else if ("=".equals(qFilter.getCP())) {
                        params.put("period", qFilter.getValue());
                        sb.append("eafc_period = period");
                    }
                } else {
                    // Non-period filters are written out as text through QFilter.toString.
                    sb.append(qFilter.toString());
                }
                sb.append(" AND ");
            }
            // The same trailing-" AND " trimming as in query applies: four characters are removed,
            // leaving one space.
            sb = sb.delete(sb.length() - 4, sb.length());
            resultDataSet = resultDataSet.filter(sb.toString(), params);
        }
        return resultDataSet;
    }

    //发票查询条件
    private QFilter[] getInvoiceQfs() {
        List<QFilter> invoiceQfs = Lists.newArrayList();
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            // Each filter item is turned into a QFilter by the parser registered for its compare
            // type.
            IParser parser = QFilterParserFactory.createQFilterProcessor(item.getCompareType());
            QFilter qfilter = parser.buildQFilterByFilterItem(item);
            // Period filters are left out of the invoice load; bills and vouchers apply them
            // instead.
            if (!qfilter.getProperty().endsWith("eafc_period")) {
                invoiceQfs.add(qfilter);
            }
        }

        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                StringBuilder sbQv = new StringBuilder();
                List<Object> listFieldName = fNameValue.get("FieldName");

                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    // Only fields without "_eafc_" in their key count as invoice fields. An entry
                    // with no such field adds no filter.
                    if (isInvoice(fKey)) {
                        sbQv.append(clearExtFilterKey(fKey));
                        sbQv.append(",");
                    }
                }

                if (sbQv.length() > 0) {
                    // Builds a full-text value of the form "f1,f2#v1\bv2". Field names are joined
                    // by commas, "#" separates them from the values, and the values are separated
                    // by the backspace character, with the last one trimmed off.
                    sbQv.deleteCharAt(sbQv.length() - 1);
                    sbQv.append("#");
                    List<Object> listValue = fNameValue.get("Value");
                    for (Object value : listValue) {
                        sbQv.append(value);
                        sbQv.append("\b");//\b分隔多个值
                    }
                    sbQv.delete(sbQv.length() - 1, sbQv.length());
                    // The property "1" is a placeholder. The ftlike value itself names the fields
                    // to search.
                    invoiceQfs.add(new QFilter("1", "ftlike", sbQv.toString()));
                }
            }
        }

        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (fKey.endsWith("_c")) {
                String key = fKey.substring(0, fKey.length() - 2);
                // A _c head filter is pushed into the invoice load only when its base name is one
                // of the loaded invoice column entries. _i filters are always pushed.
                if (getInvoiceColumn().stream().anyMatch(column -> column.equals(key))) {
                    invoiceQfs.add(getDataFilter(reportColumns, qf, "_c", true));
                }
            } else if (fKey.endsWith("_i")) {
                invoiceQfs.add(getDataFilter(reportColumns, qf, "_i", true));
            }
        }

        clearExtFilterKey(invoiceQfs);

        return invoiceQfs.toArray(new QFilter[0]);
    }

    //判断快速过滤字段是否属于发票
    private boolean isInvoice(String fKey) {
        // A field counts as an invoice field when its key does not contain "_eafc_".
        return !StringUtils.contains(fKey, "_eafc_");
    }

    //查询发票数据
    private DataSet getInvoiceDataSet() {
        // Loads invoices with the report's invoice columns, the row id aliased as the join key,
        // and all filters that can be applied at load time.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_invoice"
                , StringUtils.join(getInvoiceColumn(), ",")
                , getInvoiceQfs());

    }

    //选择报表需要的字段
    private String[] getInvoiceSelectColumn() {
        // Uses the aliased name eafc_invoice_fid. Once the data set is loaded the id column exists
        // only under that name, unlike getInvoiceColumn, which reads it as "id as
        // eafc_invoice_fid".
        List<String> queryList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        queryList.add("eafc_invoice_fid");//作为关联键
        queryList.add("eafc_register");
        queryList.add("eafc_register_time");
        return queryList.toArray(new String[0]);

    }

    //选择报表需要的字段
    private List<String> getInvoiceColumn() {
        // Used only at load time, so the key is written as an alias of id. The rest of the list
        // matches getInvoiceSelectColumn.
        List<String> queryList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_invoice_fid");
        queryList.add("eafc_register");
        queryList.add("eafc_register_time");
        return queryList;

    }

    private DataSet getBillDataSet() {
        // Loads bills already restricted by status, bill head filters and period, so the left join
        // in getInvoiceBillVoucher drops links to bills outside those limits.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_bill"
                , StringUtils.join(getBillColumn(), ",")
                , getBillFilter());
    }

    private QFilter[] getBillFilter() {
        List<QFilter> filterList = new ArrayList<>();
        //公共过滤
        QFilter defFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        filterList.add(defFilter);
        //报表列条件过滤
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            // The _b suffix is stripped and the key is compared with whole entries of
            // getBillColumn. Of the three entries, only eafc_billno can equal a bare field name.
            if (fKey.endsWith("_b")) {
                fKey = fKey.substring(0, fKey.length() - 2);
            }
            String key = fKey;
            if (getBillColumn().stream().anyMatch(item -> item.equals(key))) {
                filterList.add(getFilter(reportColumns, qf, "_b", true));
            }
        }
        //过滤条件
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            // Period filter items are turned into a plain eafc_period filter on the bill.
            if (propName.contains("com_eafc_period")) {
                propName = "eafc_period";
                QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
                filterList.add(qFilter);
            }
        }

        return filterList.toArray(new QFilter[0]);

    }

    private List<String> getBillColumn() {
        // The id and unique id are aliased to the join keys used in getInvoiceBillVoucher.
        return Lists.newArrayList("id as billfid", "eafc_uniqueid as bill_uuid", "eafc_billno");
    }

    private DataSet getVoucherDataSet() {
        List<QFilter> filterList = Lists.newArrayList();
        List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : filterItems) {
            String propName = item.getPropName();
            // Only period filter items are pushed into the voucher load. Other voucher filters are
            // applied after the union through getVoucherFilter.
            if (propName.contains("com_eafc_period")) {
                propName = "eafc_period";
                QFilter qFilter = new QFilter(propName, item.getCompareType(), item.getValue());
                filterList.add(qFilter);
            }
        }
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_voucher"
                , StringUtils.join(getVoucherColumn(), ",")
                , filterList.toArray(new QFilter[0]));
    }

    /**
     * Returns filters for the in-memory pass in query, always starting with the data-status
     * filter.
     */
    private List<QFilter> getVoucherFilter() {
        List<QFilter> filterList = new ArrayList<>();
        QFilter defFilter = new QFilter("eafc_data_stauts", "=", EafcBaseBillConstant.DataStauts.VAR_5.getValue());
        filterList.add(defFilter);
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter filter : headFilters) {
            String fKey = filter.getProperty();
            if (fKey.endsWith("_v")) {
                fKey = fKey.substring(0, fKey.length() - 2);
            }
            String key = fKey;
            // Only the plain entries eafc_period, eafc_archivenum and eafc_period_new can match a
            // stripped key exactly, since the others are written as "x as y".
            if (getVoucherColumn().stream().anyMatch(item -> item.equals(key))) {
                filterList.add(getFilter(reportColumns, filter, "_v", true));
            } else if ("eafc_vnamenum".equals(key)) {
                filter.__setProperty("eafc_vnamenum");
                List<QFilter.QFilterNest> nests = filter.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty("eafc_vnamenum");
                }
                filterList.add(filter);
            }
        }
        return filterList;
    }

    /**
     * Renames beforeKey to afterKey on the filter itself and on its nested filters, one level
     * deep.
     */
    private void setNestProperty(QFilter filter, String beforeKey, String afterKey) {
        String property = filter.getProperty();
        if (property.equals(beforeKey)) {
            filter.__setProperty(afterKey);
        }
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest qfn : nests) {
            String nKey = qfn.getFilter().getProperty();
            if (nKey.equals(beforeKey)) {
                qfn.getFilter().__setProperty(afterKey);
            }
        }
    }

    /**
     * 设置业务凭证查询列
     */
    private String[] getVoucherSelectColumn() {
        // These are the voucher names after the aliases in getVoucherColumn; the order must match
        // in both halves of the union.
        List<String> voucherColumn = Lists.newArrayList("voucher_uuid", "eafc_period", "eafc_vnamenum", "eafc_archivenum", "eafc_period_new");
        return voucherColumn.toArray(new String[0]);
    }

    /**
     * 设置业务凭证列
     */
    private List<String> getVoucherColumn() {
        // eafc_vnamenum joins voucher type and voucher number into one display value.
        return Lists.newArrayList("id as voucherfid", "eafc_uniqueid as voucher_uuid"
                , "eafc_period", "CONCAT(eafc_voucher_type,eafc_vouchernum) as eafc_vnamenum"
                , "eafc_archivenum", "eafc_period_new");
    }

    /**
     * Same as getInvoiceSelectColumn, with the bill key and bill number carried through the joins
     * toward the voucher.
     */
    private String[] getInvoieBillColumn() {
        List<String> invoieBillColumnList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        invoieBillColumnList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        invoieBillColumnList.add("eafc_data_stauts");
        invoieBillColumnList.add("eafc_invoice_fid");
        invoieBillColumnList.add("bill_uuid");
        invoieBillColumnList.add("eafc_billno");
        invoieBillColumnList.add("eafc_register");
        invoieBillColumnList.add("eafc_register_time");
        return invoieBillColumnList.toArray(new String[0]);
    }


    /**
     * 重新设置结果集的字段，根据前端的填字段。
     */
    private String getShowColumn() {
        // The invoice columns keep their names. The data status and invoice key stay in the list
        // so later filters and duplicate removal can see them.
        List<String> queryList = getQueryList(reportColumns, Lists.newArrayList("eafc_view_item_c"), "_c", false);
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        queryList.add("eafc_invoice_fid");
        String invoiceColumn = queryList.stream().collect(Collectors.joining(","));
        //查看详情操作字段
        String invoiceOp = ResManager.loadKDString("'查看详情' as eafc_view_item_c", "InvoiceFRReportListDataPlugin_0", "eafc-fr", new Object[0]);
        invoiceColumn = invoiceColumn + "," + invoiceOp;
        //单据字段和凭证字段
        String billColumn = "bill_uuid,eafc_billno";
        // The register fields are placed in the voucher list, so they are shown as eafc_register_v
        // and eafc_register_time_v.
        String voucherColumn = "voucher_uuid,eafc_period,eafc_vnamenum,eafc_archivenum,eafc_register,eafc_register_time,eafc_period_new";
        return invoiceColumn + "," + getShowSql(billColumn, "_b", Collections.singletonList("bill_uuid")) + ","
                + getShowSql(voucherColumn, "_v", Collections.singletonList("voucher_uuid")) + ",eafc_mgmt_status_m";
    }


    /**
     * 获取页面展示需要的列名
     *
     * @param sql          select出的列名
     * @param suffix       需要替换的字段后缀
     * @param excludeField 不需要重命名的字段列表
     */
    private String getShowSql(String sql, String suffix, List<String> excludeField) {
        // Each field is renamed to itself plus the suffix, unless it is excluded. For example,
        // ("bill_uuid,eafc_billno", "_b", [bill_uuid]) gives "bill_uuid,eafc_billno as
        // eafc_billno_b". A comma is added only between fields, never after the last one.
        String[] split = sql.split(",");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            String field = split[i];
            if (excludeField == null || (!excludeField.contains(field))) {
                if (i == split.length - 1) {
                    sb.append(field).append(" as ").append(field).append(suffix);
                } else {
                    sb.append(field).append(" as ").append(field).append(suffix).append(",");
                }
            } else {
                if (i == split.length - 1) {
                    sb.append(field);
                } else {
                    sb.append(field).append(",");
                }
            }
        }

        return sb.toString();
    }


}
