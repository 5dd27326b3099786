/*
 * Shows vouchers in the unified access viewer inside an iframe. Each id in the "voucherId" list is
 * loaded from eafc_voucher and turned into a sign_code token. The tokens are joined with commas
 * into the bizNo of a URL built from the unified_access_url setting and the tenant id. When that
 * setting is missing, an error is shown and the iframe source is left unset.
 */
package kd.eafc.fr.formplugin.search;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class FormVoucherViewFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> voucherIds = formShowParameter.getCustomParam("voucherId");
        List<String> vouchers = voucherIds.stream().map(voucherId -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(voucherId, "eafc_voucher", "id,eafc_file_sign,eafc_file_code");
            // For example, sign A1 and code 007 give A1_007, and two such vouchers give
            // bizNo=A1_007,B2_008.
            return String.format("%s_%s", dynamicObject.getString("eafc_file_sign"), dynamicObject.getString("eafc_file_code"));
        }).collect(Collectors.toList());

        // The vouchers are loaded before this check, so they are read even when the URL is not
        // configured.
        if (null == this.getUnifiedAccessUrl()) {
            // 未配置统一调阅地址
            this.getView().showErrorNotification(ResManager.loadKDString("未配置统一调阅地址", "FormVoucherViewFormPlugin_0", "eafc-fr",
                    new Object[0]));
            return;
        }
        String fileUrl = String.format("%s/m22/imageReview?appID=archive&user=%s&bizNo=%s",
                this.getUnifiedAccessUrl(), RequestContext.get().getTenantId(), StringUtils.join(vouchers, ","));
        IFrame iFrame = this.getView().getControl("eafc_iframeap");
        iFrame.setSrc(fileUrl);
    }

    /**
     * 获取统一调阅地址
     */
    private String getUnifiedAccessUrl() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_url");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        return null;
    }
}
