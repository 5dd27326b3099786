/*
 * Turns a batch of archive lookups into a single detail-view link. generateViewUrl checks the
 * batch with validateParams and reads the user's permitted archive-organisation ids once through
 * getUserPermArcOrgIds. It then runs matchOne for each item, which either matches by unique id or
 * resolves orgName to organisation ids and queries through buildFilter and appendPeriodFilter.
 * Rows that were removed or are past their retention date are reported as failed. buildViewUrl
 * serialises the ids of the remaining rows into a cache entry under a random key and embeds that
 * key in the returned URL.
 */
package kd.eafc.fr.service;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.dto.formrep.DetailViewDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EncryptUtil;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.fr.constant.EafcViewUrlErrorType;
import kd.eafc.fr.openapi.v2.model.EafcViewUrlFailedItemModel;
import kd.eafc.fr.openapi.v2.model.EafcViewUrlItemReqModel;
import kd.eafc.fr.openapi.v2.model.EafcViewUrlReqModel;
import kd.eafc.fr.openapi.v2.model.EafcViewUrlRespModel;

/**
 * 档案详情预览URL聚合API服务
 * <p>
 * 接收一批档案信息, 按凭证/单据 ID 或 orgName+公共维度+业务类型 匹配本地档案单据,
 * 校验数据状态与档案保管期, 聚合成多 ID 拼接的查看档案详情链接返回。
 * </p>
 */
public class EafcViewUrlApiService {

    private static final Log logger = LogFactory.getLog(EafcViewUrlApiService.class);

    /**
     * Request-side business type codes. validateParams accepts only these two values, and
     * resolveFormId and resolveDetailViewBusinessType map anything other than 1 to the bill side.
     */
    public static final int BUSINESS_TYPE_VOUCHER = 1;
    public static final int BUSINESS_TYPE_BILL = 3;

    /**
     * 详情视图业务类型: 2=凭证, 3=单据
     */
    private static final String DETAIL_VIEW_BUSINESS_VOUCHER = "2";
    private static final String DETAIL_VIEW_BUSINESS_BILL = "3";

    /**
     * Placed in the returned URL as its formId parameter.
     */
    private static final String DETAIL_VIEW_FORM_ID = "eafc_voucher_details";

    /** 单次请求最大条目数 */
    private static final int MAX_ITEM_SIZE = 50;
    /** 默认链接有效期(分钟) */
    private static final int DEFAULT_EXPIRE_MINUTES = 30;
    /** 凭证类型维度字段 */
    private static final String VOUCHER_TYPE_FIELD = "eafc_voucher_type";
    /** 单据类型维度字段 */
    private static final String BILL_TYPE_FIELD = "eafc_billname";
    /** 查询回填所需字段(基础档案字段) */
    private static final String QUERY_FIELDS =
            "id,eafc_uniqueid,eafc_data_stauts,eafc_fexpire_time,eafc_arcorg.id";

    /**
     * Returns one of four results: a fail with the validation code; a fail with ALL_FAILED and
     * per-item reasons in data when nothing matched; a success with the URL and expiry; or a fail
     * with INTERNAL_ERROR and no data on any exception. Partial success still returns success,
     * with failedItems listing the rejected items.
     */
    public CustomApiResult<EafcViewUrlRespModel> generateViewUrl(EafcViewUrlReqModel req) {
        try {
            // 1. 参数校验
            EafcViewUrlErrorType paramErr = validateParams(req);
            if (paramErr != null) {
                logger.warn("EafcViewUrlApiService.validateParams failed: {}", paramErr.getCode());
                return CustomApiResult.fail(paramErr.getCode(), paramErr.getMessage());
            }

            List<EafcViewUrlItemReqModel> items = req.getItems();
            int totalCount = items.size();
            // Reading only the first item is enough because validateParams rejects mixed business
            // types; a batch with types 1 and 3 returns BILLTYPE_INVALID before reaching here.
            int businessType = items.get(0).getBusinessType();
            String formId = resolveFormId(businessType);
            String detailViewBusinessType = resolveDetailViewBusinessType(businessType);

            // 2. 一次性拿到当前用户在 collect 页面有权限的全部归档组织 ID
            Set<Long> permOrgIds = getUserPermArcOrgIds();

            List<EafcViewUrlFailedItemModel> failedItems = new ArrayList<>();
            EafcViewUrlRespModel resp = new EafcViewUrlRespModel();
            resp.setTotalCount(totalCount);

            // Short-circuits without querying any rows: every item fails as no_permission, and
            // totalCount is still set so the caller sees that nothing succeeded.
            if (permOrgIds.isEmpty()) {
                // 当前用户对所有归档组织均无权限, 全部判为无权限
                String noPermMsg = ResManager.loadKDString(
                        "当前用户对所有归档组织均无权限", "EafcViewUrlApiService_3", "eafc-fr");
                for (EafcViewUrlItemReqModel item : items) {
                    failedItems.add(EafcViewUrlFailedItemModel.of(item, "no_permission", noPermMsg));
                }
                resp.setSuccessCount(0);
                resp.setFailedItems(failedItems);
                resp.setViewUrl(null);
                resp.setExpireTime(null);
                CustomApiResult<EafcViewUrlRespModel> fail = CustomApiResult.fail(
                        EafcViewUrlErrorType.ALL_FAILED.getCode(), EafcViewUrlErrorType.ALL_FAILED.getMessage());
                fail.setData(resp);
                return fail;
            }

            // 3. 逐条匹配单据并校验状态
            Set<Long> successIds = new HashSet<>(16);
            Date today = new Date();
            // Each item lands in exactly one of failedItems or successIds. Because successIds is a
            // set, items resolving to the same row count once; for example, three items with two
            // pointing at row 42 and none failing give a successCount of 2.
            for (EafcViewUrlItemReqModel item : items) {
                MatchResult mr = matchOne(formId, businessType, item, permOrgIds);
                if (mr.row == null) {
                    failedItems.add(EafcViewUrlFailedItemModel.of(item, mr.status, mr.message));
                    continue;
                }
                DynamicObject row = mr.row;
                String dataStauts = row.getString("eafc_data_stauts");
                // 已移除
                if (EafcBaseBillConstant.DataStauts.VAR_9.getValue().equals(dataStauts)) {
                    failedItems.add(EafcViewUrlFailedItemModel.of(item, "not_found",
                            ResManager.loadKDString("档案已被移除",
                                    "EafcViewUrlApiService_1", "eafc-fr")));
                    continue;
                }
                // 档案保管期已过
                Date expireTime = row.getDate("eafc_fexpire_time");
                // A null expiry means no retention limit. The comparison uses the current instant,
                // so a row that expired earlier today already fails.
                if (expireTime != null && expireTime.before(today)) {
                    failedItems.add(EafcViewUrlFailedItemModel.of(item, "archived_expired",
                            ResManager.loadKDString("档案保管期已过",
                                    "EafcViewUrlApiService_2", "eafc-fr")));
                    continue;
                }
                successIds.add(row.getLong("id"));
            }

            // Counts distinct rows, not items.
            resp.setSuccessCount(successIds.size());
            resp.setFailedItems(failedItems);

            if (successIds.isEmpty()) {
                resp.setViewUrl(null);
                resp.setExpireTime(null);
                CustomApiResult<EafcViewUrlRespModel> fail = CustomApiResult.fail(
                        EafcViewUrlErrorType.ALL_FAILED.getCode(), EafcViewUrlErrorType.ALL_FAILED.getMessage());
                fail.setData(resp);
                return fail;
            }

            // 4. 构造链接 + 写缓存 + 返回
            int expireMinutes = (req.getExpireMinutes() == null) ? DEFAULT_EXPIRE_MINUTES
                    : req.getExpireMinutes();
            // A null expireMinutes falls back to 30 minutes. A value of 0 passes through and means
            // no expiry, both for the cache TTL and for expireTime.
            String viewUrl = buildViewUrl(detailViewBusinessType, successIds, expireMinutes);
            resp.setViewUrl(viewUrl);
            resp.setExpireTime(formatExpireTime(expireMinutes));
            return CustomApiResult.success(resp);
        } catch (Exception e) {
            // Failures from queries, the cache or the request context all end here, and the caller
            // gets no partial data.
            logger.error("EafcViewUrlApiService.generateViewUrl error", e);
            return CustomApiResult.fail(EafcViewUrlErrorType.INTERNAL_ERROR.getCode(),
                    EafcViewUrlErrorType.INTERNAL_ERROR.getMessage());
        }
    }

    // ========== 参数校验 ==========

    /**
     * 参数校验
     * 通过返回 null, 失败返回对应 {@link EafcViewUrlErrorType}
     */
    EafcViewUrlErrorType validateParams(EafcViewUrlReqModel req) {
        // The checks run in a fixed order and stop at the first failure, so a request with 60
        // items and a negative expiry reports PARAMS_OVER_LIMIT.
        if (req == null || req.getItems() == null || req.getItems().isEmpty()) {
            return EafcViewUrlErrorType.PARAMS_INVALID;
        }
        List<EafcViewUrlItemReqModel> items = req.getItems();
        if (items.size() > MAX_ITEM_SIZE) {
            return EafcViewUrlErrorType.PARAMS_OVER_LIMIT;
        }
        // Zero is allowed and means a permanent link; only negative values are rejected.
        if (req.getExpireMinutes() != null && req.getExpireMinutes() < 0) {
            return EafcViewUrlErrorType.EXPIRE_INVALID;
        }
        Set<Integer> businessTypes = new HashSet<>(25);
        for (EafcViewUrlItemReqModel item : items) {
            if (item == null || item.getBusinessType() == null) {
                return EafcViewUrlErrorType.PARAMS_INVALID;
            }
            int bt = item.getBusinessType();
            if (bt != BUSINESS_TYPE_VOUCHER && bt != BUSINESS_TYPE_BILL) {
                return EafcViewUrlErrorType.BILLTYPE_INVALID;
            }
            // 按 businessType 校验必填字段
            if (bt == BUSINESS_TYPE_VOUCHER) {
                // When the id is present, the org name and number are not needed. Without the id
                // both become required, and orgName is checked first.
                if (isBlank(item.getVoucherId())) {
                    if (isBlank(item.getOrgName())) {
                        return EafcViewUrlErrorType.VOUCHER_ORG_NAME_MISSING;
                    }
                    if (isBlank(item.getVoucherNum())) {
                        return EafcViewUrlErrorType.VOUCHER_NUM_MISSING;
                    }
                }
            } else {
                if (isBlank(item.getBillId())) {
                    if (isBlank(item.getOrgName())) {
                        return EafcViewUrlErrorType.BILL_ORG_NAME_MISSING;
                    }
                    if (isBlank(item.getBillNo())) {
                        return EafcViewUrlErrorType.BILL_NO_MISSING;
                    }
                }
            }
            // Types are collected so a mixed batch is rejected only after every item passes on its
            // own. With just two valid types, a size above one means both types appear.
            businessTypes.add(bt);
        }
        // 整批单据类型必须一致
        if (businessTypes.size() > 1) {
            return EafcViewUrlErrorType.BILLTYPE_INVALID;
        }
        return null;
    }

    private String resolveFormId(int businessType) {
        return businessType == BUSINESS_TYPE_VOUCHER
                ? "eafc_voucher" : "eafc_bill";
    }

    /** 详情视图页缓存里的 businessType 与入参 businessType 语义不同: 凭证=2、单据=3 */
    private String resolveDetailViewBusinessType(int businessType) {
        return businessType == BUSINESS_TYPE_VOUCHER
                ? DETAIL_VIEW_BUSINESS_VOUCHER : DETAIL_VIEW_BUSINESS_BILL;
    }

    // ========== 单条匹配 ==========

    /** 单条匹配结果 */
    static class MatchResult {
        /**
         * row is non-null only for found. status and message are set only for failures and are
         * passed straight into EafcViewUrlFailedItemModel.of.
         */
        final DynamicObject row;
        final String status;
        final String message;

        private MatchResult(DynamicObject row, String status, String message) {
            this.row = row;
            this.status = status;
            this.message = message;
        }

        static MatchResult found(DynamicObject row) {
            return new MatchResult(row, null, null);
        }

        static MatchResult notFound(String message) {
            return new MatchResult(null, "not_found", message);
        }

        static MatchResult noPermission(String message) {
            return new MatchResult(null, "no_permission", message);
        }
    }

    /**
     * 一次性获取当前用户在 collect 页面有权限的全部归档组织 ID 集合
     * <p>基于 {@link PageUtils#getPermOrgIdByFormIds} 取得 {@code Map<entityNumber, List<orgId>>},
     * 再展平为去重后的 {@code Set<orgId>}, 后续按入参 orgName 解析出的候选 orgId 集合做 retainAll 校验即可</p>
     */
    Set<Long> getUserPermArcOrgIds() {
        // Queried once per request so matchOne can test every item against the set without
        // repeating permission lookups. An empty map yields an empty set, which generateViewUrl
        // treats as no permission at all.
        Map<String, List<Long>> collectPermMap =
                PageUtils.getPermOrgIdByFormIds("ecollect",
                        EafcCollectConstant.getEntityMap().values().toArray(new String[0]),
                        "47150e89000000ac");
        return collectPermMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Has two lookup paths. A non-blank voucherId or billId matches eafc_uniqueid directly and
     * ignores orgName and the numbers; otherwise the org name is resolved first. Both paths take
     * the first returned row when several match.
     */
    MatchResult matchOne(String formId, int businessType,
                                         EafcViewUrlItemReqModel item,
                                         Set<Long> permOrgIds) {
        String notFoundMsg = ResManager.loadKDString("档案不存在", "EafcViewUrlApiService_4", "eafc-fr");
        String noPermMsg = ResManager.loadKDString("当前用户对该归档组织无权限",
                "EafcViewUrlApiService_5", "eafc-fr");

        String id = (businessType == BUSINESS_TYPE_VOUCHER)
                ? item.getVoucherId() : item.getBillId();
        if (!isBlank(id)) {
            QFilter filter = new QFilter("eafc_uniqueid", "=", id);
            DynamicObjectCollection rows = QueryServiceHelper.query(formId, QUERY_FIELDS, filter.toArray());
            if (rows == null || rows.isEmpty()) {
                return MatchResult.notFound(notFoundMsg);
            }
            DynamicObject row = rows.get(0);
            long arcOrgId = row.getLong("eafc_arcorg.id");
            // Permission is checked against the found row's own archive org, so an id belonging to
            // an org outside permOrgIds yields no_permission rather than not_found.
            if (!permOrgIds.contains(arcOrgId)) {
                return MatchResult.noPermission(noPermMsg);
            }
            return MatchResult.found(row);
        }

        // Org names match by substring, so one name can give several ids. For example, ids {5,7}
        // with permissions {7,9} leave {7} as the candidates, while ids {5} alone give
        // no_permission.
        Set<Long> allOrgIds = findArcOrgIdsByName(item.getOrgName());
        if (allOrgIds.isEmpty()) {
            return MatchResult.notFound(notFoundMsg);
        }
        Set<Long> candidateOrgIds = new HashSet<>(allOrgIds);
        candidateOrgIds.retainAll(permOrgIds);
        if (candidateOrgIds.isEmpty()) {
            return MatchResult.noPermission(noPermMsg);
        }
        QFilter filter = buildFilter(businessType, item, candidateOrgIds);
        // A null filter means the period string could not be parsed, and the item is treated as
        // not found.
        if (filter == null) {
            return MatchResult.notFound(notFoundMsg);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(formId, QUERY_FIELDS, filter.toArray());
        if (rows == null || rows.isEmpty()) {
            return MatchResult.notFound(notFoundMsg);
        }
        return MatchResult.found(rows.get(0));
    }

    /**
     * 通过归档组织名称模糊匹配归档组织ID
     */
    Set<Long> findArcOrgIdsByName(String orgName) {
        // The name is wrapped in % for a contains match; an empty result means no organisation
        // matched.
        QFilter filter = new QFilter("name", "like", "%" + orgName + "%");
        DynamicObjectCollection rows = QueryServiceHelper.query("eafc_arc_org", "id", filter.toArray());
        Set<Long> ids = new HashSet<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 按业务类型构造查询 QFilter
     * <ol>
     *   <li>归档组织: candidateOrgIds in (orgName 解析得到的，并且在用户有权限的组织 ID 集合)</li>
     *   <li>凭证号/单据编号 = {voucherNum/billNo}</li>
     *   <li>period 非空时 加入 period 时间范围过滤</li>
     *   <li>voucherType 非空时 加入凭证类型过滤(仅凭证)</li>
     *   <li>billType 非空时 加入单据类型过滤(仅单据)</li>
     * </ol>
     *
     * @param candidateOrgIds 已经过交集的"orgName 解析 ∩ 用户有权限"候选组织 ID 集合
     * @return 过滤器; 当 period 解析失败时返回 null
     */
    QFilter buildFilter(int businessType, EafcViewUrlItemReqModel item, Set<Long> candidateOrgIds) {
        // The org restriction is always present, so the query never returns rows from
        // organisations outside the candidates.
        QFilter filter = new QFilter("eafc_arcorg", "in", candidateOrgIds);

        if (businessType == BUSINESS_TYPE_VOUCHER) {
            // The number is added unconditionally; validateParams guarantees it is non-blank on
            // this path because the id was blank.
            filter.and("eafc_vouchernum", "=", item.getVoucherNum());
            if (!appendPeriodFilter(filter, item.getPeriod())) {
                return null;
            }
            if (!isBlank(item.getVoucherType())) {
                filter.and(VOUCHER_TYPE_FIELD, "=", item.getVoucherType());
            }
        } else {
            filter.and("eafc_billno", "=", item.getBillNo());
            if (!appendPeriodFilter(filter, item.getPeriod())) {
                return null;
            }
            if (!isBlank(item.getBillType())) {
                filter.and(BILL_TYPE_FIELD, "=", item.getBillType());
            }
        }
        return filter;
    }

    /**
     * 若 period 非空则解析为所在月份的起止日期范围, 追加过滤条件
     *
     * @return 解析失败返回 false(调用方应视为单据未命中), 其余情况返回 true
     */
    boolean appendPeriodFilter(QFilter filter, String period) {
        // A blank period adds no condition, so rows from any period can match.
        if (isBlank(period)) {
            return true;
        }
        Date periodDate = DateUtils.parseDate(period);
        if (periodDate == null) {
            logger.warn("period parse failed: {}", period);
            return false;
        }
        // Widens the parsed date to its month's start and end and bounds eafc_period inclusively
        // on both sides, so any day within a month selects that whole month.
        Date[] range = VolumeUtil.getDateMonthStartAndEnd(periodDate);
        filter.and("eafc_period", ">=", range[0]);
        filter.and("eafc_period", "<=", range[1]);
        return true;
    }

    // ========== URL 拼装 + 写缓存 ==========

    String buildViewUrl(String detailViewBusinessType, Set<Long> successIds, int expireMinutes) {
        // Stores the ids and the detail-view type as a JSON payload in the EAFC cache under a
        // random key. The returned URL carries only that key plus the account and user, so the ids
        // themselves never appear in the link.
        RequestContext context = RequestContext.get();
        String clientPath = context.getClientFullContextPath();
        String accountId = context.getAccountId();
        long userId = context.getCurrUserId();

        DetailViewDto dto = new DetailViewDto();
        dto.setBusinessType(detailViewBusinessType);
        List<String> idStrList = new ArrayList<>(successIds.size());
        for (Long id : successIds) {
            idStrList.add(String.valueOf(id));
        }
        dto.setBillIds(idStrList);
        String payload = JSONObject.toJSONString(dto);

        // Hashing the account id with a random UUID gives each call its own key. The same md5 goes
        // into the cache key and into eafcdetailviewId, so the two must stay in step.
        String md5 = EncryptUtil.accessMd5(accountId + "_" + UUID.randomUUID());
        String cacheKey = CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + md5;
        int ttlSeconds = resolveTtlSeconds(expireMinutes);
        CacheHelper.put(CacheDbEnum.EAFC, cacheKey, payload, ttlSeconds);

        return String.format("%s?formId=%s&accountId=%s&userId=%s&eafcdetailviewId=%s",
                clientPath, DETAIL_VIEW_FORM_ID, accountId, userId, md5);
    }

    /**
     * 将分钟数转为 ttl 秒数, 0=永久(Integer.MAX_VALUE 视为永久)
     * <p>入口校验已保证非负, 此处仅作防御性兜底: 防止极端大值导致 *60 int 溢出</p>
     */
    int resolveTtlSeconds(int expireMinutes) {
        // 0 maps to Integer.MAX_VALUE seconds. For example, 30 gives 1800, while 40,000,000
        // overflows int when multiplied by 60 and also falls back to Integer.MAX_VALUE.
        if (expireMinutes == 0) {
            return Integer.MAX_VALUE;
        }
        try {
            return Math.multiplyExact(expireMinutes, 60);
        } catch (ArithmeticException overflow) {
            logger.warn("expireMinutes={} overflow int when *60, fallback to Integer.MAX_VALUE", expireMinutes);
            return Integer.MAX_VALUE;
        }
    }

    String formatExpireTime(int expireMinutes) {
        // Mirrors resolveTtlSeconds: 0 means no expiry, so no time is returned. Otherwise the
        // result is now plus the minutes in server local time without a zone, so 10:00 plus 30
        // gives a time part of 10:30:00.
        if (expireMinutes == 0) {
            return null;
        }
        return LocalDateTime.now().plusMinutes(expireMinutes)
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    private static boolean isBlank(String s) {
        // Only null and empty count as blank, so whitespace-only strings pass as present.
        return s == null || s.isEmpty();
    }
}
