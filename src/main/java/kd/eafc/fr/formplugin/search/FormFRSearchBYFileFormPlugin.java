/*
 * Opens a single archive file in a custom preview control. afterCreateNewData finds the file from
 * the show parameters: a base bill id wins over a uuid, and a bare file address is used only when
 * neither is given. For a base bill, it reads the business entity name from the bill and queries
 * that entity's file entry. If unified access is on, it passes the unified access field straight
 * to the viewer. Otherwise it first passes the file URL through the watermark step. Every path
 * ends in showUrlFile, which builds the preview list and hands a JSON payload to the custom
 * control.
 */
package kd.eafc.fr.formplugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.watermark.WaterMark;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.service.impl.WaterCallRecordServiceImpl;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;
import kd.eafc.fr.formplugin.report.OrdinaryDetailFormPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 单文件查看
 */
public class FormFRSearchBYFileFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(OrdinaryDetailFormPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 当前档案ID
        Object baseBillId = formShowParameter.getCustomParam("rowId");
        // 当前档案UUID
        Object baseBillUuid = formShowParameter.getCustomParam("uuid");
        // 当前文件地址
        String file = formShowParameter.getCustomParam("file");
        log.info("【单文件查看】，baseBillId：{}，baseBillUuid：{}，file：{}", baseBillId,baseBillUuid,file);
        DynamicObject baseBill = null;
        // Only the business link and the unique id are loaded; later reads from baseBill use only
        // eafc_business.eafc_billid, reached through the eafc_business reference.
        String selectField = "eafc_business,eafc_uniqueid";
        if (null != baseBillId) {
            // 获取基础档案
            baseBill = BusinessDataServiceHelper.loadSingle(baseBillId, "eafc_base_bill", selectField);
        } else if (null != baseBillUuid) {
            QFilter uuidQf = new QFilter("eafc_uniqueid", "=", baseBillUuid);
            baseBill = BusinessDataServiceHelper.loadSingle("eafc_base_bill", selectField, new QFilter[]{uuidQf});
            if (null == baseBill) {
                this.getView().showTipNotification(ResManager.loadKDString("传输数据有误", "FormFRSearchBYFileFormPlugin_0",
                        "eafc-fr", new Object[0]));
                return;
            }
            // Replaces the null id with the primary key of the bill found by uuid, so the business
            // query below runs the same way as for a rowId call.
            baseBillId = baseBill.getPkValue();
        } else {
            // The raw file address is a fallback: it is shown only when neither rowId nor uuid was
            // passed, and it goes through the same watermark step as a business bill URL.
            if (StringUtils.isNotBlank(file)) {
                showFile(file);
                return;
            }
            // 传参错误
            this.getView().showTipNotification(ResManager.loadKDString("传输数据有误", "FormFRSearchBYFileFormPlugin_0",
                    "eafc-fr", new Object[0]));
            return;
        }
        // The business bill is looked up in the entity named by the base bill, using the base
        // bill's own id as its primary key; the id is parsed through toString, so a Long or a
        // numeric String both work.
        String bussinessEntity = baseBill.getString("eafc_business.eafc_billid");
        QFilter[] qFilter = {new QFilter("id", "=", Long.valueOf(baseBillId.toString()))};
        // 获取文件地址
        DynamicObject bussinessBill = QueryServiceHelper.queryOne(bussinessEntity, "eafc_entryfile.eafc_fileurl,eafc_entryfile.eafc_doc_filefd", qFilter);
        // 判断是否为统一调阅对接
        if (StringUtils.equals(this.getUnifiedAccessSwitch(), "1")) {
            // Unified access uses the eafc_doc_filefd value as it is and skips the watermark
            // lookup that the file URL path goes through in showFile.
            showUnifiedAccessFile(bussinessBill.getString("eafc_entryfile.eafc_doc_filefd"));
        } else {
            if (StringUtils.isNotBlank(bussinessBill.getString("eafc_entryfile.eafc_fileurl"))) {
                showFile(bussinessBill.getString("eafc_entryfile.eafc_fileurl"));
            } else {
                // 查看文件异常
                this.getView().showErrorNotification(ResManager.loadKDString("查看文件异常。", "FormFRSearchBYFileFormPlugin_1",
                        "eafc-fr", new Object[0]));
            }
        }
    }

    // 展示文件
    private void showFile(String url) {
        WaterCallRecordServiceImpl waterCallRecordService = new WaterCallRecordServiceImpl();
        WaterMark waterMark = PrintWaterMarkHelper.getWaterMarkInfoFromSetting("eafc_water_call_record");
        // 获取加水印用户
        Long waterMarkUserId = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");

        // Watermarking runs only when a non-zero watermark user id was passed and a watermark
        // setting exists for eafc_water_call_record; otherwise the URL is shown unchanged.
        if (waterMarkUserId == null || waterMarkUserId == 0L || waterMark == null) {
        } else {
            String waterMarkRemark = this.getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
            // The setting is sent as JSON text with a one-element URL list; an empty result keeps
            // the original URL, otherwise the first value of the map replaces it.
            Map<String, String> waterRelMap = waterCallRecordService.getFileByDbCache(waterMarkUserId, waterMarkRemark, JSON.toJSONString(waterMark), Collections.singletonList(url));
            if (!waterRelMap.isEmpty()) {
                url = waterRelMap.values().stream().findFirst().get();
            }
        }
        this.showUrlFile(url);
    }

    // 统一调阅查看文件
    private void showUnifiedAccessFile(String fd) {
        this.showUrlFile(fd);
    }

    /**
     * 获取是否启动统一调阅
     */
    private String getUnifiedAccessSwitch() {
        QFilter qFilter = new QFilter("eafc_configkey", "=", "unified_access_switch");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eafc_global_params", qFilter.toArray());
        // A missing setting yields "2", which afterCreateNewData treats as off, since only "1"
        // selects unified access.
        if (null != dynamicObject) {
            return dynamicObject.getString("eafc_configvalue");
        }
        // 默认为不启用
        return "2";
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

    /**
     * 获取档案列表
     *
     */
    private List<Map<String, Object>> getUrlList(String url) {
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        // The URL first goes through FileUtils.getOfdToPdfUrl, and the result, not the caller's
        // URL, decides the file type and the preview entry.
        url = FileUtils.getOfdToPdfUrl(url);
        Map<String, Object> urlMap = new HashMap<>(4);

        String fileType = FileUtils.getFileTypeByUrl(url);
        Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, null);
        urlMap.putAll(map);
        // Each call yields a list with exactly one map, holding the preview URL and type returned
        // for this file.
        urlList.add(urlMap);
        return urlList;
    }

    // 展示文件
    private void showUrlFile(String url) {
        String realPath = FileUtils.getRealPath(url);
        // The type is whatever follows the last dot of the real path, e.g. ".../scan.JPG" gives
        // "JPG", which is compared case-insensitively later; a path with no dot gives an empty
        // type and ends up as showOther.
        String fileType = StringUtils.substringAfterLast(realPath, ".");
        // getUrlList receives the original URL, not the real path used for the type.
        List<Map<String, Object>> urlList = this.getUrlList(url);
        this.showFile(urlList, fileType);
    }

    // 文件预览
    private void showFile(List<Map<String, Object>> urlList, String fileType) {
        String displayFlag;
        // png, jpg and jpeg choose showImage and anything else chooses showOther; markImage
        // overrides both when the list has more than one entry and the type is neither pdf nor
        // ofd, e.g. two png entries give markImage.
        if (!"png".equalsIgnoreCase(fileType) && !"jpg".equalsIgnoreCase(fileType) && !"jpeg".equalsIgnoreCase(fileType)) {
            displayFlag = "showOther";
        } else {
            displayFlag = "showImage";
        }
        if ((urlList != null && urlList.size() > 1) && !"pdf".equalsIgnoreCase(fileType) && !"ofd".equalsIgnoreCase(fileType)) {
            displayFlag = "markImage";
        }

        CustomControl customControl = this.getControl("eafc_customcontrolap");
        JSONObject customControlMap = new JSONObject();
        customControlMap.put("pageId", this.getView().getPageId());
        customControlMap.put("list", urlList);
        customControlMap.put("flexKey", "#eafc_image_view_flex");
        // This value is replaced just below, since every path above leaves displayFlag non-empty.
        customControlMap.put("displayFlag", "showImage");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(displayFlag)) {
            customControlMap.put("displayFlag", displayFlag);
        }

        // The current time changes on every call, so two payloads for the same file still differ.
        customControlMap.put("time", System.currentTimeMillis());

        // wpsView and customjs come from ConfigHelper and are added only when non-empty, so the
        // control gets these keys only when they are configured.
        String wpsView = ConfigHelper.getValue("wpsView");
        if (StringUtils.isNotEmpty(wpsView)) {
            customControlMap.put("wpsView", wpsView);
        }
        String customjs = ConfigHelper.getValue("customjs");
        if (StringUtils.isNotEmpty(customjs)) {
            customControlMap.put("customjs", customjs);
        }
        customControl.setData(customControlMap);
    }
}
