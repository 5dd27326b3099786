/*
 * Turns a request naming bill unique ids into a link that opens the voucher details form for the
 * matching records. It filters by the given ids and by business type, and returns only an error
 * code and name when nothing matches. Otherwise it collects the matching primary keys and stores
 * them as JSON in the EAFC cache under a random digest. It then returns a success code with the
 * link and a request timestamp.
 */
package kd.eafc.fr.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.custom.cache.CacheTypeConstant;
import kd.eafc.common.dto.formrep.DetailViewDto;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;
import kd.eafc.common.util.EncryptUtil;
import kd.eafc.fr.constant.ErrorType;
import kd.eafc.fr.openapi.v2.model.DetailViewByBillIdReqModel;

public class DetailViewApiService {
    private static final Log logger = LogFactory.getLog(DetailViewApiService.class);

    /**
     * 生成查看链接
     *
     * @param model 请求参数
     * @return 响应参数
     */
    public Map<String, Object> accessUrlByBillIds(DetailViewByBillIdReqModel model) {
        Map<String, String> respMap = new HashMap<>();
        // 创建请求时间
        respMap.put("timestamp", new Date().getTime() + "");
        Map<String, Object> resultMap = new HashMap<>();
        String businessType = model.getBusinessType();
        List<String> reqIds = model.getBillIds();
        // Records whose data status equals the VAR_9 value are excluded for every business type.
        QFilter reqQf = new QFilter("eafc_uniqueid", "in", reqIds).
                and("eafc_data_stauts", "!=", EafcBaseBillConstant.DataStauts.VAR_9.getValue());
        String formId = null;
        // 获取单据formid和查询条件
        if ("99".equals(businessType)) {
            formId = "eafc_invoice";
        } else if ("3".equals(businessType)) {
            formId = "eafc_base_bill";
            reqQf.and("eafc_business.number", "=", "DY");
        } else {
            formId = "eafc_base_bill";
            reqQf.and("eafc_business.number", "=", "PZ");
        }
        RequestContext context = RequestContext.get();
        String clientPath = context.getClientFullContextPath();
        String accountId = context.getAccountId();
        long userId = context.getCurrUserId();
        //查看单据详情 -凭证详情表单
        String detailViewFormId = "eafc_voucher_details";
        // On no match the result holds only code and name, with no data entry, so callers must
        // check the code before reading data.
        if (!QueryServiceHelper.exists(formId, reqQf.toArray())) {
            resultMap.put("code", ErrorType.DEAL_SERVER_1002.getCode());
            resultMap.put("name", ErrorType.DEAL_SERVER_1002.getName());
            logger.error("根据billIds参数未获取到数据，billIds={}", reqIds);
            return resultMap;
        }
        DetailViewDto detailViewDto = new DetailViewDto();
        // 查询匹配单据的主键
        List<String> billIds = QueryServiceHelper.queryPrimaryKeys(formId, reqQf.toArray(), null, 100000).
                stream().map(item -> item.toString()).collect(Collectors.toList());
        detailViewDto.setBusinessType(businessType);
        detailViewDto.setBillIds(billIds);
        String jsonString = JSONObject.toJSONString(detailViewDto);
        // 生成摘要
        String md5Str = EncryptUtil.accessMd5(accountId + "_" + UUID.randomUUID());
        // 生成缓存键
        String cacheKey = CacheTypeConstant.CACHE_DETAIL_VIEW_LOGIN_WATCH_KEY + "_" + md5Str;
        // 缓存信息
        CacheHelper.put(CacheDbEnum.EAFC, cacheKey, jsonString, 3600);
        // 拼接链接
        String url = String.format("%s?formId=%s&accountId=%s&userId=%s&eafcdetailviewId=%s",
                clientPath, detailViewFormId, accountId, userId, md5Str);
        respMap.put("url", url);
        resultMap.put("code", ErrorType.SUCCESS.getCode());
        resultMap.put("name", ErrorType.SUCCESS.getName());
        resultMap.put("data", respMap);
        return resultMap;
    }
}
