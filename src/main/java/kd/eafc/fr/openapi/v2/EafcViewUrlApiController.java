/*
 * Exposes a POST endpoint, geturl under the view mapping, that takes a request body of items and
 * an expiry. It logs the body and hands it unchanged to the view-URL service, returning that
 * service's result as is.
 */
package kd.eafc.fr.openapi.v2;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.eafc.fr.openapi.v2.model.EafcViewUrlReqModel;
import kd.eafc.fr.openapi.v2.model.EafcViewUrlRespModel;
import kd.eafc.fr.service.EafcViewUrlApiService;

/**
 * 获取电子会计档案链接
 */
@ApiController(value = "dev", desc = "获取电子会计档案查看链接API")
@ApiMapping("/view")
public class EafcViewUrlApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(EafcViewUrlApiController.class);

    /**
     * One service instance is held statically, so every request and every controller instance
     * share it, along with any state it keeps.
     */
    private static final EafcViewUrlApiService service = new EafcViewUrlApiService();

    @ApiPostMapping(value = "geturl", desc = "获取电子会计档案查看链接")
    public CustomApiResult<@ApiResponseBody("电子会计档案查看链接响应") EafcViewUrlRespModel>
    getEafcViewUrl(@ApiRequestBody(value = "电子会计档案查看链接请求体", required = true) EafcViewUrlReqModel model) {
        // The parameters are logged before delegation, so they are recorded even when the service
        // call fails.
        logger.info("EafcViewUrlApiController.getEafcViewUrl,param:{}", model);
        return service.generateViewUrl(model);
    }
}
