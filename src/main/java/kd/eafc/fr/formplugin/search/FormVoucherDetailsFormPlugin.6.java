package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcCustomBusDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds the file tree under a voucher: attachments, image-system files, invoices, bank receipts
 * and custom business documents. Each leaf carries a VoucherTreeNodeDto with the file id and a tag
 * naming the builder method.
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements
        TreeNodeClickListener, TreeNodeCheckListener,
        CountDownListener, FilterContainerInitListener, AfterBindDataListener,
        AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {
    // 影像系统的文件来源
    private static final List<String> imageSysList = Arrays.asList(new String[]{"1", "2"});

    /**
     * Adds one cover node per business type under voucherCover. Each cover is added even when none
     * of its documents produced a node.
     */
    private void createCusBusTree(FilterDto filterDto, ArcVoucherDto voucherDto, TreeNode voucherCover, String voucherId, List<String> showNodeIds) {
        // 获取凭证关联的自定义业务，按业务类型分组
        Set<ArcCustomBusDto> customBuss = voucherDto.getCustomBuss();
        BusinessTypeConfig businessConfig = new BusinessTypeConfig();
        // groupingBy gives one cover node per business type. Its map has no defined order, so the
        // cover order is not guaranteed.
        Map<String, List<ArcCustomBusDto>> cusBusDtoByBusNumMap = customBuss.stream().collect(Collectors.groupingBy(item -> item.getBusinessType()));
        Set<Map.Entry<String, List<ArcCustomBusDto>>> busEntries = cusBusDtoByBusNumMap.entrySet();
        for (Map.Entry<String, List<ArcCustomBusDto>> entry : busEntries) {
            String busNum = entry.getKey();
            List<ArcCustomBusDto> customBusDtos = entry.getValue();
            BusinessTypeDto businessDto = businessConfig.getBusinessObjByBusNum(busNum);
            // The id is random on every build, so a cover node's id differs between builds. The
            // fixed suffix is kept after the 32-character hex UUID.
            TreeNode cusbusCover = new TreeNode(voucherCover.getId(), UUID.randomUUID().toString().replace("-", "") + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL", ResManager.loadKDString("凭证-", "FormVoucherDetailsFormPlugin_45", "eafc-fr") + businessDto.getName());
            cusbusCover.setType(FileViewTreeEnum.VOUCHER_CUSBUS.getType());
            for (ArcCustomBusDto customBusDto : customBusDtos) {
                // A fresh list per document, so getVoucherCustomBus adds at most one node per
                // document.
                List<TreeNode> cusBusNodeList = new ArrayList<>();
                getVoucherCustomBus(businessDto, filterDto, customBusDto, cusbusCover, cusBusNodeList);
                for (TreeNode cusBusNode : cusBusNodeList) {
                    cusbusCover.addChild(cusBusNode);
                }
            }
            voucherCover.addChild(cusbusCover);
        }
    }

    /**
     * Lists the voucher's attachments (type "2") that are not from the image system. Nothing is
     * added when the filter hides the voucher attachment group.
     */
    private void getVoucherAppend(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherAppendList, TreeNode voucherAppend) {
        DynamicObject voucher = voucherDto.getQueryObj();
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-附件", "FormVoucherDetailsFormPlugin_43", "eafc-fr"))) {
            return;
        }
        // 附加类型为附件，附件来源不为影像系统
        List<DynamicObject> collect = voucher.getDynamicObjectCollection("eafc_entryfile")
                .stream().filter(
                        dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype"))
                ).filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source"))
                ).collect(Collectors.toList());
        // 开启配置时按附件标识排序
        if (ConfigHelper.getSysConfig("fpy_append_sort_name")) {
            // Sorting by sign only happens when the system config is on. Otherwise the entry order
            // is kept.
            collect.sort(Comparator.comparing(dynamicObject -> dynamicObject.getString("eafc_sign")));
        }
        for (DynamicObject file : collect) {
            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getVoucherAppend");

            // The paper status comes from the voucher, not the file, so every attachment gets the
            // same status. Status 2 maps to VAR_2; any other value maps to VAR_1.
            int eafcEntityStatus = voucher.getInt("eafc_entity_status");
            String text = file.getString("eafc_sign");
            if (2 == eafcEntityStatus) {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            TreeNode voucherAppendNode = new TreeNode(voucherAppend.getId(), createNodeId(file.getString("id")), text);
            setInvoiceSignList(file, dto);
            voucherAppendNode.setData(dto);
            voucherAppendList.add(voucherAppendNode);
        }
    }

    /**
     * Adds one node for the document's first main file (type "1"). Its attachments go under a
     * child node. A document without a main file adds nothing, attachments included.
     */
    public void getVoucherCustomBus(BusinessTypeDto businessDto, FilterDto filterDto, ArcCustomBusDto customBusDto, TreeNode cusbusCover, List<TreeNode> cusBusNodeList) {
        DynamicObject customBusObj = customBusDto.getQueryObj();
        customBusDto.getBusinessType();
        String busName = businessDto.getName();
        String busNum = businessDto.getNumber();

        String cusBusText = customBusObj.getString("eafc_billname") + "-" + customBusObj.getString("eafc_billno");
        int eafcEntityStatus = customBusObj.getInt("eafc_entity_status");
        // 附加类型为主文件
        List<DynamicObject> mainFiles = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream().filter(
                dynamicObject -> "1".equals(dynamicObject.getString("eafc_filetype"))
        ).collect(Collectors.toList());
        if (mainFiles.isEmpty()) {
            return;
        }
        // Only the first main file is shown; any other main files are ignored.
        DynamicObject mainFile = mainFiles.get(0);

        VoucherTreeNodeDto cusBusNodeDto = new VoucherTreeNodeDto(mainFile.getString("id"), null, busNum + "_getVoucherCustomBus");
        if (2 == eafcEntityStatus) {
            cusBusNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
        } else {
            cusBusNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
        }
        TreeNode cusBusNode = new TreeNode(cusbusCover.getId(), createNodeId(mainFile.getString("id")), cusBusText);
        setSignList(customBusObj, cusBusNodeDto);
        cusBusNode.setData(cusBusNodeDto);
        cusBusNode.setType(FileViewTreeEnum.CUSBUS.getType());
        cusBusNodeList.add(cusBusNode);
        String cusBusId = customBusObj.getString("id");
        List<DynamicObject> collect = customBusObj.getDynamicObjectCollection("eafc_entryfile").stream().filter(
                dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype"))
        ).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)) {
            return;
        }
        // This id is built from the custom business id plus the same suffix, so unlike the cover
        // node it stays the same between builds.
        TreeNode cusBusAppend = new TreeNode(cusBusNode.getId(), createNodeId(cusBusId + "FPY-EAFC-CUS-BUS-TYPE-SPECIAL"), busName + ResManager.loadKDString("-附件", "FormVoucherDetailsFormPlugin_46", "eafc-fr"));
        for (DynamicObject file : collect) {

            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, busNum + "_getVoucherCustomBus");
            String sign = file.getString("eafc_filename");
            String text;
            // Status is taken from the business document, so all its attachments share it.
            int appendEntityStatus = customBusObj.getInt("eafc_entity_status");
            text = sign;
            if (2 == appendEntityStatus) {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
            } else {
                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
            }
            TreeNode appendNode = new TreeNode(cusBusAppend.getId(), createNodeId(file.getString("id")), text);
            setInvoiceSignList(file, dto);
            appendNode.setData(dto);
            appendNode.setType(FileViewTreeEnum.CUSBUS.getType());
            cusBusAppend.addChild(appendNode);
        }
        // The attachment group is attached only when it holds at least one file node.
        if (cusBusAppend.getChildren() != null && !cusBusAppend.getChildren().isEmpty()) {
            cusBusNode.addChild(cusBusAppend);
        }
    }


    /**
     * Lists image-system attachments for the voucher. Nothing is added when the filter hides the
     * voucher image group.
     */
    public void getVoucherImage(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherImageList, TreeNode voucherImage) {
        DynamicObject voucher = voucherDto.getQueryObj();
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-影像", "FormVoucherDetailsFormPlugin_44", "eafc-fr"))) {
            return;
        }
        // 取附件中来自影像系统的文件，没有时只取发票影像
        List<DynamicObject> collectList = voucher.getDynamicObjectCollection("eafc_entryfile").stream().filter(
                dynamicObject -> "2".equals(dynamicObject.getString("eafc_filetype"))
        ).filter(dynamicObject -> imageSysList.contains(dynamicObject.getString("eafc_file_source"))).sorted(Comparator.comparing((DynamicObject dynamicObject) -> dynamicObject.getString("eafc_scan_type"), Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing((DynamicObject dynamicObject) -> dynamicObject.getInt("eafc_file_order"), Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
        // No image-system attachments: the voucher's invoices from an image source are used
        // instead, and no file nodes are added.
        if (CollectionUtils.isEmpty(collectList)) {
            Set<ArcInvoiceDto> invoiceListCollect = voucherDto.getVoucherInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
            return;
        }
        // With source "1", invoice images are listed before the image-system files. With source
        // "2", only the files are listed.
        String fileSource = collectList.get(0).getString("eafc_file_source");
        if (fileSource.equals("1")) {
            Set<ArcInvoiceDto> invoiceListCollect = voucherDto.getVoucherInvoices();
            getImageInvoiceTreeNode(invoiceListCollect, voucherImage, voucherImageList);
        }
        getImageFileTreeNode(voucher, collectList, voucherImage, voucherImageList);
    }

    /**
     * Adds one node per file to imageList, typed by the parent's label. An empty or null list adds
     * nothing.
     */
    public void getImageFileTreeNode(DynamicObject dynamicObject, List<DynamicObject> fileDataList, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(fileDataList)) {
            for (DynamicObject file : fileDataList) {
                // Status comes from the owning object, not the file.
                int eafcEntityStatus = dynamicObject.getInt("eafc_entity_status");
                String fileType = null;
                String scanType = file.getString("eafc_scan_type");
                // Scan type "0" is a cover and "1" an invoice. Any other value, null included, is
                // an attachment.
                if ("0".equals(scanType)) {
                    fileType = ResManager.loadKDString("封面", "FormVoucherDetailsFormPlugin_48", "eafc-fr");
                } else if ("1".equals(scanType)) {
                    fileType = ResManager.loadKDString("发票", "FormVoucherDetailsFormPlugin_49", "eafc-fr");
                } else {
                    fileType = ResManager.loadKDString("附件", "FormVoucherDetailsFormPlugin_50", "eafc-fr");
                }
                // A blank sign becomes "unknown" plus the file type. Scan type "0" with no sign
                // gives the text 封面_未知封面.
                String sign = StringUtils.isBlank(file.getString("eafc_sign")) ?
                        ResManager.loadKDString("未知", "FormVoucherDetailsFormPlugin_51", "eafc-fr") + fileType :
                        file.getString("eafc_sign");
                String text = fileType + "_" + sign;

                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getImageFileTreeNode");
                boolean isPaper = isMarkPaper(file.getString("fpy_file_label"), eafcEntityStatus, file.getString("eafc_file_source"));
                // Paper marking wins. Otherwise only status 1 sets VAR_1, and any other status
                // leaves the entity status unset.
                if (isPaper) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else if (1 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode fileNode = new TreeNode(node.getId(), createNodeId(file.getString("id")), text);
                setInvoiceSignList(file, dto);
                fileNode.setData(dto);
                // The node type is chosen by comparing the parent's text with the localized
                // labels. Parents must be built from these same resource keys, or nodes fall to
                // OTHER.
                if (node.getText().equals(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"))) {
                    fileNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
                } else if (node.getText().equals(ResManager.loadKDString("凭证-影像", "FormVoucherDetailsFormPlugin_44", "eafc-fr"))) {
                    fileNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
                } else {
                    fileNode.setType(FileViewTreeEnum.OTHER.getType());
                }
                imageList.add(fileNode);
            }

        }
    }

    /**
     * Adds invoices from an image source ("1" or "2"). Invoices with no query object or an empty
     * source are skipped.
     */
    public void getImageInvoiceTreeNode(Set<ArcInvoiceDto> invoiceListCollect, TreeNode node, List<TreeNode> imageList) {
        if (CollectionUtils.isNotEmpty(invoiceListCollect)) {
            for (ArcInvoiceDto arcInvoiceDto : invoiceListCollect) {
                DynamicObject invoiceObject = arcInvoiceDto.getQueryObj();
                if (null != invoiceObject) {
                    String fileSource = invoiceObject.getString("eafc_file_source");
                    if (!StringUtils.isEmpty(fileSource)) {
                        if (imageSysList.contains(fileSource)) {
                            VoucherTreeNodeDto dto = new VoucherTreeNodeDto(invoiceObject.getString("id"), null, "getImageInvoiceTreeNode");
                            int eafcEntityStatus = invoiceObject.getInt("eafc_entity_status");
                            String invoiceNo = invoiceObject.getString("invoice_no");
                            DynamicObject invoiceType = invoiceObject.getDynamicObject("invoice_type");

                            boolean isPaper = isMarkPaper(invoiceObject.getString("fpy_file_label"), eafcEntityStatus, invoiceObject.getString("eafc_file_source"));
                            String fileName;
                            if (isPaper) {
                                // %S upper-cases the invoice type name. Type "vat" with number
                                // "001" gives VAT_001. Only the paper case uses the localized
                                // format string.
                                fileName = String.format(ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33", "eafc-fr"), invoiceType.getString("name"), invoiceNo);
                                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                            } else {
                                fileName = String.format("%S_%s", invoiceType.getString("name"), invoiceNo);
                                dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                            }

                            String text = ResManager.loadKDString("发票_", "FormVoucherDetailsFormPlugin_52", "eafc-fr") + fileName;
                            TreeNode invoiceNode;
                            // With no invoice number the node shows "unknown invoice", and the
                            // formatted text is not used.
                            if (StringUtils.isEmpty(invoiceNo)) {
                                invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceObject.getString("id")), ResManager.loadKDString("未知发票", "FormVoucherDetailsFormPlugin_32", "eafc-fr"));
                            } else {
                                invoiceNode = new TreeNode(node.getId(), createNodeId(invoiceObject.getString("id")), text);
                            }
                            dto.setInvoiceType(invoiceType.getString("id"));//发票类型ID
                            setInvoiceSignList(invoiceObject, dto);
                            invoiceNode.setData(dto);
                            if (node.getText().equals(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"))) {
                                invoiceNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
                            } else {
                                invoiceNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
                            }
                            imageList.add(invoiceNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists the voucher's invoices whose source is not the image system; a null source counts as
     * non-image. Nothing is added when the filter hides the voucher invoice group.
     */
    private void getVoucherInvoice(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> voucherinvoiceList, TreeNode voucherInvoiceNode) {
        Set<ArcInvoiceDto> voucherInvoices = voucherDto.getVoucherInvoices();
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-发票", "FormVoucherDetailsFormPlugin_42", "eafc-fr"))) {
            return;
        }

        for (ArcInvoiceDto voucherInvoice : voucherInvoices) {
            DynamicObject voucherInvoiceFileListObj = voucherInvoice.getQueryObj();
            if (null != voucherInvoiceFileListObj && !imageSysList.contains(voucherInvoiceFileListObj.getString("eafc_file_source"))) {

                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(voucherInvoiceFileListObj.getString("id"), null, "getVoucherInvoice");
                int eafcEntityStatus = voucherInvoiceFileListObj.getInt("eafc_entity_status");
                String text = ResManager.loadKDString("未知发票", "FormVoucherDetailsFormPlugin_32", "eafc-fr");
                String invoiceNo = voucherInvoiceFileListObj.getString("invoice_no");

                boolean isPaper = isMarkPaper(voucherInvoiceFileListObj.getString("fpy_file_label"), eafcEntityStatus, voucherInvoiceFileListObj.getString("eafc_file_source"));
                if (isPaper) {
                    // The type name and id are read through the invoice_type path rather than a
                    // loaded type object.
                    text = String.format(ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33", "eafc-fr"), voucherInvoiceFileListObj.getString("invoice_type.name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    text = String.format("%S_%s", voucherInvoiceFileListObj.getString("invoice_type.name"), invoiceNo);
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }
                TreeNode voucherinvoiceNode;
                // A missing number shows "unknown invoice number" here, a different label from the
                // image branch.
                if (StringUtils.isEmpty(invoiceNo)) {
                    voucherinvoiceNode = new TreeNode(voucherInvoiceNode.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), ResManager.loadKDString("未知发票号", "FormVoucherDetailsFormPlugin_35", "eafc-fr"));
                } else {
                    voucherinvoiceNode = new TreeNode(voucherInvoiceNode.getId(), createNodeId(voucherInvoiceFileListObj.getString("id")), text);
                }
                dto.setInvoiceType(voucherInvoiceFileListObj.getString("invoice_type.id"));//发票类型ID
                setInvoiceSignList(voucherInvoiceFileListObj, dto);
                voucherinvoiceNode.setData(dto);
                voucherinvoiceList.add(voucherinvoiceNode);

            }
        }
    }

    /**
     * Adds one node per bank receipt. Receipts without a query object or without entry files add
     * nothing.
     */
    private void getBank(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> bankList, TreeNode bank) {
        // Copied into a list so receipts can be read by index.
        List<ArcBankDto> voucherBanks = new ArrayList<ArcBankDto>(voucherDto.getVoucherBanks());
        if (filterDto.isNotMakeFileShow(ResManager.loadKDString("凭证-回单", "FormVoucherDetailsFormPlugin_41", "eafc-fr"))) {
            return;
        }
        for (int i = 0; i < voucherBanks.size(); i++) {
            ArcBankDto voucherBank = voucherBanks.get(i);
            DynamicObject bankObject = voucherBank.getQueryObj();
            if (null != bankObject) {
                VoucherTreeNodeDto dto = new VoucherTreeNodeDto(bankObject.getString("id"), null, "getBank");
                int eafcEntityStatus = bankObject.getInt("eafc_entity_status");
                DynamicObjectCollection bankFiles = bankObject.getDynamicObjectCollection("eafc_entryfile");
                String text = "";
                // The label is the first file's sign, or empty when there are no files.
                if (CollectionUtils.isNotEmpty(bankFiles)) {
                    text = bankFiles.get(0).getString("eafc_sign");
                }
                if (2 == eafcEntityStatus) {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
                } else {
                    dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
                }

                DynamicObjectCollection entryFiles = bankObject.getDynamicObjectCollection("eafc_entryfile");
                if (!entryFiles.isEmpty()) {
                    // The node id comes from the first entry file, not from the receipt, so it
                    // matches the file-based ids of the other nodes.
                    TreeNode bankNode = new TreeNode(bank.getId(), createNodeId(entryFiles.get(0).getString("id")), text);
                    setSignList(bankObject, dto);
                    bankNode.setData(dto);
                    bankList.add(bankNode);
                }
            }
        }
    }
}
