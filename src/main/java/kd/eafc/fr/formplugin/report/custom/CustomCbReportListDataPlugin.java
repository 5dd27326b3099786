/*
 * Builds a report of one business type's bills, optionally left-joined to their linked vouchers
 * and always to their archive management status, then narrowed by the report's filters. query
 * reads the custom parameters into the fields first, since every helper reads those fields. It
 * then loads bills through getBillData with the bill-side filters from getBillQf. Voucher-side
 * filters from getVoucherQf are applied afterwards, to the joined dataset. Field-key suffixes
 * route filters and columns: "_b" and "_k" are bill fields, "_v" voucher fields, "_m" management
 * status. getBillData runs before getVoucherData and rewrites the shared sort info that
 * getVoucherData then reads.
 */
package kd.eafc.fr.formplugin.report.custom;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Report data plugin whose query returns bills with status '5' of the business type passed in the
 * custom parameters, projected to the report's columns.
 */
public class CustomCbReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * Report columns read once per query; their field keys, with suffix, drive every column list
     * and filter rewrite below.
     */
    private List<ReportColumn> reportColumns;
    private String businessNum;
    private Long businessId;
    /**
     * Entity name of the bill form; getBillData queries it.
     */
    private String businessFormId;
    /**
     * Business type parsed from the custom parameters; isRelVoucher decides whether the voucher
     * joins and voucher columns are used.
     */
    private BusinessTypeDto businessTypeDto;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        super.query(queryParam, selectedObj);
        this.reportColumns = getReportColumns(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // The DTO arrives as a JSON string under CUS_TYPE_BUSINESS_DTO and is parsed into a
        // BusinessTypeDto.
        this.businessTypeDto = JSONObject.parseObject((String) customParam.get("CUS_TYPE_BUSINESS_DTO"), BusinessTypeDto.class);
        this.businessNum = (String) customParam.get("CUS_TYPE_BUSINESS_NUM");
        this.businessFormId = this.businessTypeDto.getFormId();
        BusinessTypeDto pzBusinessDto = BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ");
        // Looks up at most five business-type keys whose number equals the DTO's number and keeps
        // the first. If none match, get(0) throws.
        List<Object> businessIds = QueryServiceHelper.queryPrimaryKeys("eafc_business_type", new QFilter[]{new QFilter("number", "=", this.businessTypeDto.getNumber())}, null, 5);
        this.businessId = (Long) businessIds.get(0);
        List<String> relationBusNums = pzBusinessDto.getRelationBusNums();
        if (relationBusNums != null && relationBusNums.contains(this.businessNum)) {
        }
        // getBillData must run before getVoucherData: it rewrites or clears the sort info kept on
        // the query param, and getVoucherData works from what is left.
        DataSet dataSet = getBillData();
        DataSet relation = getRelationData();
        // Only for types linked to vouchers: bill fid is matched to the relation's child pk, then
        // the relation's parent pk to the voucher id. Both joins are LEFT, so bills without a
        // voucher stay, with null voucher columns.
        if (this.businessTypeDto.isRelVoucher()) {
            DataSet voucher = getVoucherData();
            JoinDataSet joinRelation = dataSet.join(relation, JoinType.LEFT);
            joinRelation = joinRelation.on("eafc_bill_fid", "rel_bill_id");
            joinRelation = joinRelation.select(getShowBillColumn(), new String[]{"rel_voucher_id"});
            dataSet = joinRelation.finish();
            JoinDataSet joinVoucher = dataSet.join(voucher, JoinType.LEFT);
            joinVoucher = joinVoucher.on("rel_voucher_id", "voucher_id");
            joinVoucher = joinVoucher.select(getShowBillColumn(), new String[]{"voucher_id", "eafc_voucher_type", "eafc_vouchernum", "eafc_archivenum", "eafc_period_new"});
            dataSet = joinVoucher.finish();
        }
        // Management status rows for archive type FILE, keyed by archive id, which is matched to
        // the bill fid below.
        DataSet mgmtStatusDs = ORM.create().queryDataSet(getClass().getName() + "_mgmtStatus", "eafc_archive_mgmt_status", "eafc_archiveid,eafc_mgmt_status", new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);
        JoinDataSet joinMgmt = dataSet.join(mgmtStatusDs, JoinType.LEFT);
        joinMgmt = joinMgmt.on("eafc_bill_fid", "eafc_archiveid");
        // The status is aliased with "_m" so it matches the key of "_m" head filters, which
        // getVoucherQf passes through unchanged.
        joinMgmt = joinMgmt.select(dataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"});
        dataSet = joinMgmt.finish();
        // Rebuilds the select list with the raw status column swapped for the defaulting
        // expression, so the alias appears only once.
        String[] mgmtFields = dataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) {
                selectFields.add(f);
            }
        }
        // Records without a management status row default to status '6'
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        dataSet = dataSet.select(selectFields.toArray(new String[0]));
        // Voucher and status filters are applied here, not in a query, because their columns exist
        // only in the joined dataset.
        List<QFilter> voucherQfs = getVoucherQf();
        if (voucherQfs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = Maps.newHashMap();
            for (QFilter qFilter : voucherQfs) {
                // eafc_period is rewritten into a parameterised expression. A filter with a nested
                // part becomes a half-open range: the top value is the start and the first nest's
                // value the end.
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
                    sb.append(qFilter.toString());
                }
                // Every condition is followed by " AND ", so the tail must be trimmed after the
                // loop.
                sb.append(" AND ");
            }
            // Deletes the last four characters, "AND ". For example, "a AND b AND " becomes "a AND
            // b ", leaving a harmless trailing space.
            sb = sb.delete(sb.length() - 4, sb.length());
            dataSet = dataSet.filter(sb.toString(), params);
        }
        // Filters on eafc_data_stauts before the final select, because getShowClumn does not keep
        // that column.
        dataSet = dataSet.where("eafc_data_stauts = '5'");
        dataSet = dataSet.select(getShowClumn());
        return dataSet;
    }

    /**
     * Collects the conditions evaluated against the joined dataset: "_v" keys with the suffix
     * stripped, fast-filter entries, and "_m" head filters. Filters are renamed in place on the
     * query param's own QFilter objects, nests included.
     */
    private List<QFilter> getVoucherQf() {
        List<QFilter> voucherQfs = Lists.newArrayList();
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            // A voucher key loses its two-character suffix, so "eafc_archivenum_v" filters on
            // "eafc_archivenum", matching the column from the voucher join.
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0, fKey.length() - 2);
                qf.__setProperty(fKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(fKey);
                }
                voucherQfs.add(qf);
            }
        }
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            // Each fast-filter entry becomes a single OR over every field and value pair. For
            // example, fields [a_v, b_b] and value x give "a like %x%" OR "b_b like %x%"; only
            // "_v" keys are stripped.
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
                        QFilter qf1 = new QFilter(fKey, "like", "%" + value + "%");
                        if (qf != null) {
                            qf.or(qf1);
                        } else {
                            qf = qf1;
                        }
                    }
                }
                // An entry with no values adds no condition.
                if (qf != null) {
                    voucherQfs.add(qf);
                }
            }
        }
        // Head filters: "_v" keys are stripped and renamed like the plain filters. "_m" keys are
        // kept as they are, because the joined column carries that suffix. Any other key is left
        // to getBillQf.
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            if (isVoucher(fKey)) {
                fKey = fKey.substring(0, fKey.length() - 2);
                if ("eafc_vnamenum".equals(fKey)) {
                    qf.__setProperty("eafc_voucher_type");
                    // The displayed "eafc_vnamenum_v" joins voucher type and number, so one head
                    // filter becomes type OR number, with the same operator and value; so does each
                    // nested alternative.
                    for (QFilter.QFilterNest qfn : qf.getNests(false)) {
                        QFilter nest = qfn.getFilter();
                        nest.__setProperty("eafc_voucher_type");
                        nest.or(new QFilter("eafc_vouchernum", nest.getCP(), nest.getValue()));
                    }
                    voucherQfs.add(qf.or(new QFilter("eafc_vouchernum", qf.getCP(), qf.getValue())));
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
     * Collects the conditions pushed into the bill query: plain filters on any non-"_v" key,
     * fast-filter entries, "_b" and "_k" head filters, and always the business-type id.
     */
    private List<QFilter> getBillQf() {
        List<QFilter> billQfs = Lists.newArrayList();
        List<QFilter> qFilters = getQueryParam().getFilter().getQFilters();
        for (QFilter qf : qFilters) {
            String fKey = qf.getProperty();
            if (isBill(fKey)) {
                billQfs.add(qf);
            }
        }
        FastFilter fast = getQueryParam().getFilter().getFastFilter();
        if (fast != null) {
            List<Map<String, List<Object>>> fastFilter = fast.getFastFilter();
            // Each fast-filter entry becomes one full-text condition on property "1", with the
            // value "fields#values". For example, fields [name_b, code_b] and values [x, y] give
            // "name_b,code_b#x\by".
            for (Map<String, List<Object>> fNameValue : fastFilter) {
                StringBuilder sbQv = new StringBuilder();
                List<Object> listFieldName = fNameValue.get("FieldName");
                for (Object fName : listFieldName) {
                    String fKey = fName.toString();
                    if (isBill(fKey)) {
                        sbQv.append(fName);
                        sbQv.append(",");
                    }
                }
                // An entry with no values adds no condition.
                if (sbQv.length() > 0 && !fNameValue.get("Value").isEmpty()) {
                    // Removes the trailing comma left after the last field name.
                    sbQv.deleteCharAt(sbQv.length() - 1);
                    sbQv.append("#");
                    List<Object> listValue = fNameValue.get("Value");
                    for (Object value : listValue) {
                        sbQv.append(value);
                        sbQv.append("\b");
                    }
                    // Removes the trailing "\b" left after the last value.
                    sbQv.delete(sbQv.length() - 1, sbQv.length());
                    billQfs.add(new QFilter("1", "ftlike", sbQv.toString()));
                }
            }
        }
        List<QFilter> headFilters = getQueryParam().getFilter().getHeadFilters();
        for (QFilter qf : headFilters) {
            String fKey = qf.getProperty();
            // "_b" head filters go through the inherited getFilter; "_k" head filters go through
            // getCusFilter below. Both are given the report columns so they can map the key to a
            // real field.
            if (fKey.endsWith("_b")) {
                billQfs.add(getFilter(this.reportColumns, qf, "_b", true));
            }
            if (fKey.endsWith("_k")) {
                billQfs.add(getCusFilter(this.reportColumns, qf, "_k", true));
            }
        }
        // Every bill query is limited to the business type resolved in query.
        billQfs.add(new QFilter("eafc_business", "=", this.businessId));
        return billQfs;
    }

    /**
     * Rewrites a head filter, and its nested filters, in place so its property names a real field
     * of its report column. If no column has the filter's key, the filter is returned unchanged.
     */
    public static QFilter getCusFilter(List<ReportColumn> reportColumns, QFilter qf, String suffix, boolean isFilterDate) {
        String fKey = qf.getProperty();
        ReportColumn reportColumn = reportColumns.stream().filter(item -> {
            return fKey.equals(item.getFieldKey());
        }).findFirst().orElse(null);
        if (reportColumn != null) {
            String newfKey = null;
            // Basedata columns filter on a display property: either dateIndex.displayProp or the
            // stripped key plus the display property. For example, "org_k" with displayProp "name"
            // and no dateIndex becomes "org.name".
            if ("basedata".equals(reportColumn.getFieldType())) {
                String dateIndex = reportColumn.getDateIndex();
                String displayProp = reportColumn.getDisplayProp();
                if (StringUtil.isNotBlank(dateIndex)) {
                    newfKey = dateIndex + "." + displayProp;
                } else {
                    newfKey = fKey.substring(0, fKey.length() - suffix.length()) + "." + displayProp;
                }
                qf.__setProperty(newfKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(newfKey);
                }
            } else if (isFilterDate && "date".equals(reportColumn.getFieldType())) {
                String dateIndex = reportColumn.getDateIndex();
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                if (StringUtil.isNotBlank(dateIndex)) {
                    qf.__setProperty(dateIndex);
                } else {
                    newfKey = fKey.substring(0, fKey.length() - suffix.length());
                    qf.__setProperty(newfKey);
                }
                Object qfVal = qf.getValue();
                if (qfVal instanceof String) {
                    Date tmpVal = null;
                    if (StringUtil.isNotBlank((String) qfVal)) {
                        tmpVal = DateUtils.parseDateTime((String) qfVal, "yyyy-MM-dd");
                        qf.__setValue(tmpVal);
                    } else {
                        qf.__setValue(tmpVal);
                    }
                }
                // Nested filters get the same property and date conversion as the top filter, so
                // every part of a compound condition refers to one field.
                for (QFilter.QFilterNest qfn : nests) {
                    QFilter qfnFilter = qfn.getFilter();
                    if (StringUtil.isNotBlank(dateIndex)) {
                        qfnFilter.__setProperty(dateIndex);
                    } else {
                        newfKey = fKey.substring(0, fKey.length() - suffix.length());
                        qfnFilter.__setProperty(newfKey);
                    }
                    Object qfnVal = qfnFilter.getValue();
                    if (qfnVal instanceof String) {
                        Date tmpVal = null;
                        if (StringUtil.isNotBlank((String) qfnVal)) {
                            tmpVal = DateUtils.parseDateTime((String) qfnVal, "yyyy-MM-dd");
                            qfnFilter.__setValue(tmpVal);
                        } else {
                            qfnFilter.__setValue(tmpVal);
                        }
                    }
                }
            } else if (StringUtil.isNotBlank(suffix) && fKey.endsWith(suffix)) {
                // Two characters are cut whatever suffix is, which matches the two-character
                // suffixes used here.
                newfKey = fKey.substring(0, fKey.length() - 2);
                qf.__setProperty(newfKey);
                List<QFilter.QFilterNest> nests = qf.getNests(false);
                for (QFilter.QFilterNest qfn : nests) {
                    qfn.getFilter().__setProperty(newfKey);
                }
            }
        }
        return qf;
    }

    /**
     * Exact complement of isVoucher. A null key does not end with "_v", so it counts as a bill
     * key.
     */
    private boolean isBill(String fKey) {
        return !StringUtils.endsWith(fKey, "_v");
    }

    private boolean isVoucher(String fKey) {
        return StringUtils.endsWith(fKey, "_v");
    }

    private DataSet getBillData() {
        // Sort info is expected as "field direction". "_b" and "_k" fields lose the suffix, so
        // "amount_b desc" becomes "amount desc"; any other field clears sorting for the bill
        // query. The result is stored back on the query param.
        if (null != getQueryParam().getSortInfo()) {
            String sortInfo = getQueryParam().getSortInfo();
            String[] split = StringUtils.split(sortInfo, " ");
            if (StringUtils.endsWith(split[0], "_b")) {
                String sortInfoStr = StringUtils.join(new String[]{StringUtils.substringBeforeLast(split[0], "_b"), " ", split[1]});
                getQueryParam().setSortInfo(sortInfoStr);
            } else if (StringUtils.endsWith(split[0], "_k")) {
                String sortInfoStr = StringUtils.join(new String[]{StringUtils.substringBeforeLast(split[0], "_k"), " ", split[1]});
                getQueryParam().setSortInfo(sortInfoStr);
            } else {
                getQueryParam().setSortInfo(null);
            }
        }
        // getBillQf is evaluated here, so the head-filter rewrites it makes happen before
        // getVoucherQf reads the same filters.
        return ORM.create().queryDataSet(getClass().getName(), this.businessFormId, StringUtils.join(getSelectBillColumn(), ","), getBillQf().toArray(new QFilter[0]), getQueryParam().getSortInfo());
    }

    /**
     * Relation rows whose parent is a voucher (busnum "PZ") and whose two pks are non-zero,
     * aliased to the join keys used in query.
     */
    private DataSet getRelationData() {
        String[] relationField = {"fpy_parent_pk as rel_voucher_id", "fpy_child_pk as rel_bill_id"};
        return ORM.create().queryDataSet(getClass().getName(), "fpy_business_relation", StringUtils.join(relationField, ","), new QFilter[]{new QFilter("fpy_parent_pk", "!=", 0L), new QFilter("fpy_parent_busnum", "=", "PZ"), new QFilter("fpy_child_pk", "!=", 0L)});
    }

    private DataSet getVoucherData() {
        // Reads the sort info as getBillData left it. A "_v" field is stripped, and the composite
        // "eafc_vnamenum_v" becomes "eafc_voucher_type,eafc_vouchernum" with the same direction;
        // anything else clears the sort.
        if (null != getQueryParam().getSortInfo()) {
            String sortInfo = getQueryParam().getSortInfo();
            String[] split = StringUtils.split(sortInfo, " ");
            if (StringUtils.endsWith(split[0], "_v")) {
                if (StringUtils.equals("eafc_vnamenum_v", split[0])) {
                    getQueryParam().setSortInfo(StringUtils.join(new String[]{"eafc_voucher_type,eafc_vouchernum", " ", split[1]}));
                } else {
                    getQueryParam().setSortInfo(StringUtils.join(new String[]{StringUtils.substringBeforeLast(split[0], "_v"), " ", split[1]}));
                }
            } else {
                getQueryParam().setSortInfo(null);
            }
        }
        // All vouchers are loaded with no condition; voucher filtering happens later, on the
        // joined dataset.
        return ORM.create().queryDataSet(getClass().getName(), "eafc_voucher", StringUtils.join(getVoucherClumn(), ","), new QFilter[0], getQueryParam().getSortInfo());
    }

    /**
     * Columns for the bill query. The bill id is aliased to eafc_bill_fid, the key that both joins
     * and the final projection rely on.
     */
    private String[] getSelectBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("id as eafc_bill_fid");
        billColumn.add("eafc_data_stauts");
        billColumn.add("eafc_business");
        return billColumn.toArray(new String[0]);
    }

    /**
     * The same columns as they are named after the query (the alias is now plain), used as the
     * bill-side select list of the joins.
     */
    private String[] getShowBillColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("eafc_bill_fid");
        billColumn.add("eafc_data_stauts");
        return billColumn.toArray(new String[0]);
    }

    /**
     * Like getShowBillColumn, but each "_k" field is moved to the end under its suffixed name, so
     * "org" becomes "org as org_k".
     */
    private String[] getShowBillVoucherColumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("eafc_bill_fid");
        billColumn.add("eafc_data_stauts");
        List<String> kzFields = this.reportColumns.stream().filter(item -> {
            return item.getFieldKey().endsWith("_k");
        }).map(item -> {
            return item.getFieldKey().substring(0, item.getFieldKey().length() - 2);
        }).collect(Collectors.toList());
        for (int i = 0; i < kzFields.size(); i++) {
            String kzField = kzFields.get(i);
            billColumn.remove(kzField);
            billColumn.add(kzField + " as " + kzField + "_k");
        }
        return billColumn.toArray(new String[0]);
    }

    /**
     * Strips the two-character suffix from "_b" and "_k" report keys. Each call builds a fresh
     * list, so callers can append to it without affecting one another.
     */
    private List<String> getBillColumn() {
        List<String> billColumn = this.reportColumns.stream().filter(item -> {
            return item.getFieldKey().endsWith("_b") || item.getFieldKey().endsWith("_k");
        }).map(item -> {
            return item.getFieldKey().substring(0, item.getFieldKey().length() - 2);
        }).collect(Collectors.toList());
        // For voucher-linked types the voucher join supplies eafc_archivenum and eafc_period_new,
        // so the bill side drops those fields together with eafc_period.
        if (this.businessTypeDto.isRelVoucher()) {
            billColumn.remove("eafc_period");
            billColumn.remove("eafc_period_new");
            billColumn.remove("eafc_archivenum");
        }
        return billColumn;
    }

    /**
     * Voucher fields from the "_v" report keys, stripped. The composite eafc_vnamenum_v is skipped
     * because it is built from type and number, which are always added along with the id used as
     * the join key.
     */
    private List<String> getVoucherClumn() {
        List<String> voucherColumn = this.reportColumns.stream().filter(item -> {
            return !"eafc_vnamenum_v".equals(item.getFieldKey()) && item.getFieldKey().endsWith("_v");
        }).map(item -> {
            return item.getFieldKey().substring(0, item.getFieldKey().length() - 2);
        }).collect(Collectors.toList());
        voucherColumn.add("eafc_voucher_type");
        voucherColumn.add("eafc_vouchernum");
        voucherColumn.add("id as voucher_id");
        return voucherColumn;
    }

    /**
     * The voucher part of the final projection, aliased back to the "_v" keys that the report
     * columns use.
     */
    private String[] getShowVoucherClumn() {
        return new String[]{"voucher_id", "(eafc_voucher_type + eafc_vouchernum) as eafc_vnamenum_v", "eafc_archivenum as eafc_archivenum_v", "eafc_period_new as eafc_period_new_v"};
    }

    /**
     * Final projection as a comma-separated string: the bill columns, "_k" fields with their
     * display names restored, the voucher columns when linked, and always the management status.
     */
    private String getShowClumn() {
        List<String> billColumn = getBillColumn();
        billColumn.add("eafc_bill_fid");
        // "_k" fields without a dateIndex are selected under their suffixed key, so "org" becomes
        // "org as org_k".
        List<String> kzNoDataIndexFields = this.reportColumns.stream().filter(item -> {
            return StringUtil.isBlank(item.getDateIndex()) && item.getFieldKey().endsWith("_k");
        }).map(item -> {
            return item.getFieldKey().substring(0, item.getFieldKey().length() - 2);
        }).collect(Collectors.toList());
        for (int i = 0; i < kzNoDataIndexFields.size(); i++) {
            String kzField = kzNoDataIndexFields.get(i);
            billColumn.remove(kzField);
            billColumn.add(kzField + " as " + kzField + "_k");
        }
        // "_k" fields with a dateIndex are moved to the end of the list under the dateIndex name
        // itself.
        List<String> kzDataIndexFields = this.reportColumns.stream().filter(item -> {
            return StringUtil.isNotBlank(item.getDateIndex()) && item.getFieldKey().endsWith("_k");
        }).map(item -> {
            return item.getDateIndex();
        }).collect(Collectors.toList());
        for (int i = 0; i < kzDataIndexFields.size(); i++) {
            String kzField = kzDataIndexFields.get(i);
            billColumn.remove(kzField);
            billColumn.add(kzField);
        }
        StringBuilder retSql = new StringBuilder();
        retSql.append(StringUtils.join(billColumn, ","));
        if (this.businessTypeDto.isRelVoucher()) {
            String voucherColumnSql = StringUtils.join(getShowVoucherClumn(), ",");
            retSql.append(",").append(voucherColumnSql);
        }
        // Always appended, because the management-status join in query runs for every business
        // type.
        retSql.append(",eafc_mgmt_status_m");
        return retSql.toString();
    }
}
