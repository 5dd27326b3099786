package kd.eafc.fr.formplugin.search;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ShowType;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineText;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import org.apache.commons.lang3.StringUtils;

public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements
        TreeNodeClickListener, TreeNodeCheckListener, CountDownListener,
        FilterContainerInitListener, AfterBindDataListener,
        AfterSearchClickListener, HyperLinkClickListener,
        UploadListener,
        SearchEnterListener {

    private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);
    private static final List<String> imageSysList = Arrays.asList("1", "2");

    /**
     * @param type    数据类型名称
     * @return 子节点文本
     */
    private String getNodeCaption(String type, DynamicObject billDyObj, DynamicObject file) {

        String text = "";
        if (ResManager
                .loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr", new Object[0]).equals(type)) {
            String invoiceNo = billDyObj.getString("invoice_no");
            int eafcEntityStatus = billDyObj.getInt("eafc_entity_status");
            // Status 2 takes the pattern from the resource bundle, and every other status uses the
            // literal pattern. In both, %S upper-cases the invoice type name, so type "vat" and
            // number "123" give "VAT_123".
            if (2 == eafcEntityStatus) {
                text = String.format(
                        ResManager.loadKDString("%S_%s",
                                "FormVoucherDetailsFormPlugin_33", "eafc-fr",
                                new Object[0]),
                        billDyObj.getString("invoice_type.name"), invoiceNo);
            } else {
                text = String.format("%S_%s", billDyObj.getString("invoice_type.name"), invoiceNo);
            }
        } else if (ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr", new Object[0])
                .equals(type)) {
            text = file.getString("eafc_sign");
        }
        return text;
    }

    /**
     * 图片预览默认文件
     */
    private void showDefaultFile(DynamicObject firstDynamicObject) {
        String fileUrl = "";
        String rotationAngle = "";
        if (!"eafc_invoice".equals(firstDynamicObject.getDataEntityType().getName())) {
            DynamicObjectCollection entryFileDyObjs = firstDynamicObject.getDynamicObjectCollection("eafc_entryfile");
            fileUrl = entryFileDyObjs.get(0).getString("eafc_fileurl");
            rotationAngle = entryFileDyObjs.get(0).getString("fpy_rotation_angle");
        } else {
            fileUrl = getInvoiceFileUrl(firstDynamicObject);
            rotationAngle = firstDynamicObject.getString("eafc_rotation_angle");
        }
        // The stored URL is resolved to a real path before its suffix is taken.
        String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(fileUrl);
        logger.info("文件地址={}，解密后地址={}", fileUrl, realPath);
        // substringAfterLast returns an empty suffix when the path has no dot. For "a/b/c.pdf" the
        // suffix is "pdf".
        String suffix = StringUtils.substringAfterLast(realPath, ".");
        showImage(realPath, suffix, rotationAngle);
    }

    /**
     * Shows the details panel for the selected tree node. The node type must map to a
     * FileViewTreeEnum value, because the result is used without a null check. pkValue is the key
     * of the record behind the node; for the "other" kinds it is an entry-file id.
     */
    private void showDefaultBusiness(Object pkValue, TreeNode treeNode) {
        String type = treeNode.getType();
        FileViewTreeEnum byTableName = FileViewTreeEnum.getEnumByType(type);
        getModel().setValue("eafc_file_type", byTableName.getName());
        // Baseline visibility. The branches below override it for their own kind.
        getView().setVisible(true, "eafc_flexpanelap7");
        getView().setVisible(true, "eafc_flexpanelap6");
        getView().setVisible(false, "eafc_eafc_invoice_detail_flex");
        if (FileViewTreeEnum.LEDGE == byTableName) {
            getView().setVisible(true, "eafc_other_item_flex");
        } else {
            getView().setVisible(false, "eafc_other_item_flex");
        }
        if (FileViewTreeEnum.VOUCHER_COVER == byTableName) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            getView().setVisible(false, "eafc_eafc_bill_number", "eafc_eafc_bill_type", "eafc_eafc_bill_maker",
                    "eafc_eafc_related_image_no");
            getView().setVisible(true, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater",
                    "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            // Common fields are filled before the voucher-specific fields.
            setohterInfo(dynamicObject);
            getModel().setValue("eafc_eafc_voucher_word", dynamicObject.getString("eafc_voucher_type"));
            getModel().setValue("eafc_eafc_voucher_no", dynamicObject.getString("eafc_vouchernum"));
            getModel().setValue("eafc_eafc_bill_creater", dynamicObject.getString("eafc_creater"));
            getModel().setValue("eafc_eafc_bill_auditor", dynamicObject.getString("eafc_auditing"));
            getModel().setValue("eafc_eafc_bill_reviewer", dynamicObject.getString("eafc_review"));
            getModel().setValue("eafc_eafc_bill_bookkeeper", dynamicObject.getString("eafc_posting"));
            getModel().setValue("eafc_eafc_bill_poster", dynamicObject.getString("eafc_accounter"));
            getModel().setValue("eafc_vouhcerid", dynamicObject.getLong("id"));
            showRelation(pkValue, byTableName);
        } else if (FileViewTreeEnum.BILL_COVER == byTableName) {
            getView().setVisible(false, "eafc_eafc_invoice_detail_flex");
            DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle(pkValue, byTableName.getTableName());
            getView().setVisible(false, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater",
                    "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            getView().setVisible(true, "eafc_eafc_bill_number", "eafc_eafc_bill_type", "eafc_eafc_bill_maker",
                    "eafc_eafc_related_image_no");
            setohterInfo(dynamicObject);
            getModel().setValue("eafc_eafc_bill_number", dynamicObject.getString("eafc_billno"));
            getModel().setValue("eafc_eafc_bill_type", dynamicObject.getString("eafc_billname"));
            getModel().setValue("eafc_eafc_bill_maker", dynamicObject.getString("eafc_creater"));
            getModel().setValue("eafc_eafc_related_image_no", dynamicObject.getString("eafc_scanbillno"));
            showRelationEx(pkValue, byTableName);
        } else if (FileViewTreeEnum.BILL_INVOICE == byTableName || FileViewTreeEnum.VOUCHER_INVOICE == byTableName
                || FileViewTreeEnum.ROOT_INVOICE == byTableName) {
            // Invoices and bank receipts hide the general panels and use the invoice detail area
            // instead.
            getView().setVisible(false, "eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9");
            getView().setVisible(true, "eafc_eafc_invoice_detail_flex");
            showInvoiceInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_BANK == byTableName || FileViewTreeEnum.ROOT_BANK == byTableName) {
            getView().setVisible(false, "eafc_flexpanelap6", "eafc_flexpanelap7", "eafc_flexpanelap9");
            getView().setVisible(true, "eafc_eafc_invoice_detail_flex");
            showBankReceiptInfo(pkValue, byTableName);
        } else if (FileViewTreeEnum.VOUCHER_OTHER == byTableName || FileViewTreeEnum.BILL_OTHER == byTableName
                || FileViewTreeEnum.OTHER == byTableName || FileViewTreeEnum.ASSETSCARD_OTHER == byTableName) {
            getView().setVisible(false, "eafc_flexpanelap6", "eafc_flexpanelap9");
            // For these kinds pkValue is an entry-file id, so the base bill is found through its
            // entry rows.
            QFilter[] bankFileFilter =
                    new QFilter[] {new QFilter("eafc_entryfile.id", "=", pkValue)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eafc_base_bill",
                    "org,eafc_book_type,eafc_entity_status,eafc_entryfile.id,eafc_entryfile.eafc_file_source,eafc_entryfile.eafc_collect_node",
                    bankFileFilter);
            // setohterInfo reads from the loaded bill, so a match must exist when this runs.
            setohterInfo(dynamicObject);

            boolean isImageFile = false;
            String collectNodeValue="";
            if(dynamicObject!=null){
                DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection("eafc_entryfile");
                for(DynamicObject entryFile:entryFiles){
                    // equals matches only when pkValue is a Long with the same value as the row
                    // id. The loop stops at the first matching row, whatever its source.
                    if(pkValue.equals(entryFile.getLong("id"))){
                        String fileSource = entryFile.getString("eafc_file_source");
                        // The collect node is shown only for rows whose file source is in
                        // imageSysList.
                        if(imageSysList.contains(fileSource)){
                            isImageFile=true;
                            collectNodeValue = entryFile.getString("eafc_collect_node");
                        }
                        break;
                    }
                }
            }
            if(isImageFile){
                getView().setVisible(true,new String[] {"eafc_collect_node"});
                getModel().setValue("eafc_collect_node",collectNodeValue);
            }else{
                getView().setVisible(false,new String[] {"eafc_collect_node"});
            }
        } else if (FileViewTreeEnum.VOUCHER_CUSBUS == byTableName || FileViewTreeEnum.CUSBUS == byTableName) {
            getView().setVisible(false, "eafc_eafc_invoice_detail_flex");
            getView().setVisible(false, "eafc_eafc_voucher_word", "eafc_eafc_voucher_no", "eafc_eafc_bill_creater",
                    "eafc_eafc_bill_auditor", "eafc_eafc_bill_reviewer", "eafc_eafc_bill_reviewer",
                    "eafc_eafc_bill_bookkeeper", "eafc_eafc_bill_poster", "eafc_eafc_flexpanelap1");
            getView().setVisible(true, "eafc_eafc_bill_number", "eafc_eafc_bill_type");
            getView().setVisible(false, "eafc_eafc_bill_maker", "eafc_eafc_related_image_no");
            // Custom business records are loaded in up to three steps. The base bill gives the
            // business type, the business type gives a form id, and the same pk is then loaded
            // under that form. If any step finds nothing, the fields keep their previous values
            // and only the relation is shown.
            DynamicObject base_bill = BusinessDataServiceHelper.loadSingle(pkValue, "eafc_base_bill",
                    "eafc_business");
            DynamicObject dynamicObject = null;
            if (base_bill != null && base_bill.get("eafc_business") != null) {
                Long businessId = base_bill.getLong("eafc_business.id");
                DynamicObject businessType =
                        BusinessDataServiceHelper.loadSingle(businessId, "eafc_business_type", "eafc_billid");
                if (businessType != null && StringUtils.isNotBlank(businessType.getString("eafc_billid"))) {
                    String formId = businessType.getString("eafc_billid");
                    dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, formId);
                }
            }
            if (dynamicObject != null) {
                setohterInfo(dynamicObject);
                getModel().setValue("eafc_eafc_bill_number", dynamicObject.getString("eafc_billno"));
                getModel().setValue("eafc_eafc_bill_type", dynamicObject.getString("eafc_billname"));
            }
            showRelationEx(pkValue, byTableName);
        } else {
            getView().setVisible(false, "eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_flexpanelap7",
                    "eafc_eafc_invoice_detail_flex");
            getView().setVisible(true, "eafc_flexpanelap9");

            // Any other kind opens its own bill form in view status inside eafc_flexpanelap9, with
            // the kind name passed as "viewbill".
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(byTableName.getTableName());
            bsp.setPkId(pkValue);
            bsp.getOpenStyle().setShowType(ShowType.InContainer);
            bsp.getOpenStyle().setTargetKey("eafc_flexpanelap9");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("viewbill", byTableName.getName());
            bsp.setHasRight(true);
            getView().showForm(bsp);
        }

        // The "other" kinds never show the behavior tab. Every other kind loads the behavior log
        // for pkValue.
        if (FileViewTreeEnum.VOUCHER_OTHER == byTableName || FileViewTreeEnum.BILL_OTHER == byTableName
                || FileViewTreeEnum.OTHER == byTableName || FileViewTreeEnum.ASSETSCARD_OTHER == byTableName) {
            getView().setVisible(false, "eafc_tab_beh");
        } else {
            showBehavior(pkValue);
        }
    }

    /**
     * Fills the behavior timeline from the log rows whose eafc_bill_relationid equals pkValue,
     * ordered by time and then by behavior. With no rows the tab is hidden and the timeline keeps
     * its old options.
     */
    private void showBehavior(Object pkValue) {
        Timeline timeline = getView().getControl("eafc_timeline_behavior");

        QFilter idFilter = new QFilter("eafc_bill_relationid", "=", pkValue);
        DynamicObject[] behaviors = BusinessDataServiceHelper.load("fpy_behavior_log",
                "id,eafc_behavior_time,eafc_user_name,eafc_behavior,eafc_behavior_source, description, behaviorbasis",
                new QFilter[]{idFilter}, "eafc_behavior_time,eafc_behavior");
        if (behaviors.length == 0) {
            getView().setVisible(false, "eafc_tab_beh");
            return;
        } else {
            getView().setVisible(true, "eafc_tab_beh");
        }

        List<TimelineOption> timelineOptions = new ArrayList<>(16);

        for (DynamicObject behavior : behaviors) {
            TimelineOption timelineOption = new TimelineOption();
            List<TimelineText> descriptions = new ArrayList<>();

            // The time line is added only when a time exists. The source, description and basis
            // lines are always added, with an empty value when the field is null.
            if (null != behavior.getDate("eafc_behavior_time")) {
                String date = DateUtils.formatDate(behavior.getDate("eafc_behavior_time"), "yyyy-MM-dd HH:mm:ss");
                descriptions.add(new TimelineText(new LocaleString(
                        ResManager.loadKDString("行为时间：", "FormVoucherDetailsFormPlugin_55", "eafc-fr", new Object[0]) + date),
                        new TimeLineStyle("#999999")));
            }

            String behaviorSource = (behavior.getString("eafc_behavior_source") == null) ? ""
                    : behavior.getString("eafc_behavior_source");
            String userName = (behavior.getString("eafc_user_name") == null) ? ""
                    : behavior.getString("eafc_user_name");

            descriptions.add(new TimelineText(new LocaleString(
                    ResManager.loadKDString("行为来源：", "FormVoucherDetailsFormPlugin_56", "eafc-fr", new Object[0])
                            + behaviorSource),
                    new TimeLineStyle("#999999")));

            String description = (behavior.getString("description") == null) ? ""
                    : behavior.getString("description");
            descriptions.add(new TimelineText(new LocaleString(
                    ResManager.loadKDString("行为描述：", "FormVoucherDetailsFormPlugin_57", "eafc-fr", new Object[0]) + description),
                    new TimeLineStyle("#999999")));

            String behaviorBasis = (behavior.getString("behaviorbasis") == null) ? ""
                    : behavior.getString("behaviorbasis");
            descriptions
                    .add(new TimelineText(new LocaleString(
                            ResManager.loadKDString("行为依据：", "FormVoucherDetailsFormPlugin_58", "eafc-fr", new Object[0])
                                    + behaviorBasis),
                            new TimeLineStyle("#999999")));

            // The executor name is the entry title. The description lines sit below it.
            TimelineText title = new TimelineText(
                    new LocaleString(ResManager.loadKDString("执行人：", "FormVoucherDetailsFormPlugin_59", "eafc-fr",
                            new Object[0]) + userName),
                    new TimeLineStyle("#999999"));

            timelineOption.setContent(new TimelineContentOption(title, descriptions));
            // The label is the name of the behavior enum value. The stored eafc_behavior value
            // must map to an enum entry, because the lookup result is used directly.
            timelineOption.setLabel(new TimelineLabelOption(
                    new TimelineText(new LocaleString(
                            FpyBehaviorLogConstant.Behavior.getEnumByValue(behavior.getString("eafc_behavior")).getName()),
                            new TimeLineStyle("#212121")),
                    new TimelineText(new LocaleString(""), new TimeLineStyle("#999999"))));
            // Every entry is drawn as finished with the default dot.
            timelineOption.setStatus(TimelineOption.Status.FINISH.getValue());
            timelineOption.setDotDisplay(TimelineOption.DotDisplay.DEFAULT.getValue());
            timelineOptions.add(timelineOption);
        }
        timeline.setClientTimelineOptions(timelineOptions);
    }


    /**
     * 设置页面字段
     */
    private void setohterInfo(DynamicObject dynamicObject) {
        getModel().setValue("eafc_eafc_entity_status1", dynamicObject.getInt("eafc_entity_status"));
        DynamicObject org = dynamicObject.getDynamicObject("org");
        if(org != null){
            getModel().setValue("eafc_org", dynamicObject.getDynamicObject("org").getPkValue());
        }
        getModel().setValue("eafc_eafc_book_type", dynamicObject.getDynamicObject("eafc_book_type").getString("name"));
    }


}
