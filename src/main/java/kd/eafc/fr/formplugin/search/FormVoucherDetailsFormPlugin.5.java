package kd.eafc.fr.formplugin.search;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 凭证详情
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin
    implements TreeNodeClickListener, TreeNodeCheckListener, CountDownListener,
    FilterContainerInitListener, AfterBindDataListener, AfterSearchClickListener,
    HyperLinkClickListener, UploadListener, SearchEnterListener {

  // 影像文件的来源取值
  private static final List<String> imageSysList = Arrays.asList("1", "2");

  /**
   * 获取固定资产卡片中的所有节点
   * 
   * @param filterDto
   * @param voucherDto
   * @param linkParentNode
   * @param linkId
   * @param closeNodeIds
   */
  private void getAssetsCardTree(FilterDto filterDto, ArcVoucherDto voucherDto, TreeNode linkParentNode, String linkId,
      List<String> closeNodeIds) {
    // Card images are read from this query object, while the attachments above are read through
    // voucherDto.
    DynamicObject assetsCard = voucherDto.getQueryObj();
    // 【固定资产卡片-附件】
    TreeNode assetsCardAppend = new TreeNode(linkParentNode.getId(), linkId + "assetsCardAppend",
        ResManager.loadKDString("固定资产卡片-附件", "FormVoucherDetailsFormPlugin_30", "eafc-fr"));
    // Attachments are collected into a separate list first, so the folder node is added to the
    // parent only when it has children.
    List<TreeNode> assetsCardAppendList = new ArrayList<>();
    // 附件，赋值到卡片-附件中
    this.getVoucherAppend(filterDto, voucherDto, assetsCardAppendList, assetsCardAppend);
    // 附件
    if (assetsCardAppendList.size() > 0) {
      // 固定资产卡片
      linkParentNode.addChild(assetsCardAppend);
      assetsCardAppend.addChildren(assetsCardAppendList);
      assetsCardAppend.setText(ResManager.loadKDString("固定资产卡片-附件", "FormVoucherDetailsFormPlugin_30",
          "eafc-fr") + " (" + assetsCardAppendList.size() + ")");
      // 【固定资产卡片-附件】下的子节点
      for (TreeNode treeNode : assetsCardAppendList) {
        // Nodes under the fixed asset card attachment folder get the ASSETSCARD_OTHER type after
        // they are collected.
        treeNode.setType(FileViewTreeEnum.ASSETSCARD_OTHER.getType());
        closeNodeIds.add(linkId);
      }
    }
    TreeNode assetsCardImage = new TreeNode(linkParentNode.getId(), linkId + "assetsCardImage",
        ResManager.loadKDString("固定资产卡片-影像", "FormVoucherDetailsFormPlugin_31", "eafc-fr"));
    List<TreeNode> assetsCardImageList = new ArrayList<>();
    // 影像，赋值到卡片-影像中
    this.getAssetsCardImageInfo(assetsCard, assetsCardImageList, assetsCardImage);
    // 影像
    if (assetsCardImageList.size() > 0) {
      // 固定资产卡片
      linkParentNode.addChild(assetsCardImage);
      assetsCardImage.addChildren(assetsCardImageList);
      assetsCardImage.setText(ResManager.loadKDString("固定资产卡片-影像", "FormVoucherDetailsFormPlugin_31",
          "eafc-fr") + " (" + assetsCardImageList.size() + ")");
      // 【固定资产卡片-影像】下的子节点
      for (TreeNode treeNode : assetsCardImageList) {
        closeNodeIds.add(linkId);
      }
    }
  }

  /**
   * 获取固定资产卡片的影像list，赋值到assetsCardImageList
   * 
   * @param assetsCard
   * @param assetsCardImageList
   * @param assetsCardImage
   */
  private void getAssetsCardImageInfo(DynamicObject assetsCard, List<TreeNode> assetsCardImageList,
      TreeNode assetsCardImage) {
    // 【固定资产卡片】中的影像
    // 文件类型为影像且来源为影像系统的文件，按扫描类型和文件顺序排序
    List<DynamicObject> imageFilterList = assetsCard.getDynamicObjectCollection("eafc_entryfile")
        .stream()
        .filter(dy -> "2".equals(
            dy.getString("eafc_filetype")))
        .filter(dy -> imageSysList.contains(dy.getString("eafc_file_source")))
        .sorted(Comparator
            .comparing(
                (DynamicObject dy) -> dy
                    .getString("eafc_scan_type"),
                Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(
                dy -> dy
                    .getInt("eafc_file_order"),
                Comparator.nullsFirst(Comparator.naturalOrder())))
        .collect(
            Collectors.toList());
    // Rows are ordered by scan type, with null scan types first, then by file order as an int. For
    // example, (null,5), (A,2), (A,1) sort to (null,5), (A,1), (A,2). An empty result leaves the
    // list empty, so the caller does not attach the image folder.
    if (CollectionUtils.isEmpty(imageFilterList)) {
      return;
    }
    this.getImageFileTreeNode(assetsCard, imageFilterList, assetsCardImage, assetsCardImageList);
  }

  /**
   * 构建发票节点并挂到根节点下
   * 
   * @param voucherInvoiceFileListObj
   * @param root
   * @param closeNodeIds
   */
  private void getInvoiceTree(DynamicObject voucherInvoiceFileListObj, TreeNode root,
      List<String> closeNodeIds) {
    if (null != (voucherInvoiceFileListObj)) {
      String nodeName = "";
      int entity_status = voucherInvoiceFileListObj.getInt("eafc_entity_status");
      nodeName = ResManager.loadKDString("未知发票", "FormVoucherDetailsFormPlugin_32", "eafc-fr");// 默认名称----未知发票
      String no = voucherInvoiceFileListObj.getString("invoice_no");
      DynamicObject type = voucherInvoiceFileListObj.getDynamicObject("invoice_type");
      VoucherTreeNodeDto voucherTreeNodeDto = new VoucherTreeNodeDto(
          voucherInvoiceFileListObj.getString("id"), null, "getInvoiceTree");// 不存在关联id
      // 是否备案影像
      boolean isLabel = this
          .isMarkPaper(voucherInvoiceFileListObj.getString("fpy_file_label"), entity_status,
              voucherInvoiceFileListObj.getString("eafc_file_source"));
      if (isLabel) {
        // 备案影像
        nodeName = String.format(ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33",
            "eafc-fr"),
            type.getString("name"), no);
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
      } else {
        // %S upper-cases the invoice type name while the number keeps its case, so type "vat" with
        // number "0012" gives "VAT_0012". The invoice_type reference must be set, since its name
        // and id are read without a null check.
        nodeName = String.format("%S_%s", type.getString("name"), no);
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
      }
      // 类型是影像数据（附件）才需要加【影】，实体数据不需要
      String fileSource = voucherInvoiceFileListObj.getString("eafc_file_source");
      // 判断是否是影像
      if (fileSource != null && (fileSource.equals("1") || fileSource.equals("2"))) {
        // This applies only to sources "1" and "2", the same values as imageSysList. For example,
        // "VAT_0012" becomes "【影】VAT_0012".
        nodeName = String.format(
            ResManager.loadKDString("【影】%s", "FormVoucherDetailsFormPlugin_34", "eafc-fr"),
            nodeName);
      }
      // 无发票号时显示未知发票号
      TreeNode voucherinvoiceNode;
      // With no invoice number, the node text is always "未知发票号". That replaces the name built
      // above, including any 【影】 prefix. The node id still comes from the record id.
      if (StringUtils.isEmpty(no)) {
        voucherinvoiceNode = new TreeNode(root.getId(),
            this.createNodeId(voucherInvoiceFileListObj.getString("id")),
            ResManager.loadKDString("未知发票号", "FormVoucherDetailsFormPlugin_35", "eafc-fr"));
      } else {
        // 设置发票的实体名称和发票号码
        voucherinvoiceNode = new TreeNode(root.getId(),
            this.createNodeId(voucherInvoiceFileListObj.getString("id")), nodeName);
      }
      // 发票类型选项ID
      voucherTreeNodeDto.setInvoiceType(type.getString("id"));
      // Sign data is copied onto the DTO before the DTO is attached to the node.
      this.setInvoiceSignList(voucherInvoiceFileListObj, voucherTreeNodeDto);
      voucherinvoiceNode.setData(voucherTreeNodeDto);
      // Invoice nodes under the root always use the ROOT_INVOICE type, whatever their status or
      // source.
      voucherinvoiceNode.setType(FileViewTreeEnum.ROOT_INVOICE.getType());
      root.addChild(voucherinvoiceNode);
      // Each invoice node id is recorded so that it is handled together with the other listed
      // nodes.
      closeNodeIds.add(voucherinvoiceNode.getId());
    }
  }

  /**
   * 构建回单节点并挂到根节点下
   * 
   * @param billFileListObj
   * @param fileObj
   * @param root
   * @param closeNodeIds
   * @param billCount
   */
  private void getBnakTree(DynamicObject billFileListObj, DynamicObject fileObj, TreeNode root,
      List<String> closeNodeIds, int billCount) {
    if (null != (billFileListObj)) {
      String nodeName = "";
      int entity_status = billFileListObj.getInt("eafc_entity_status");
      String no = billFileListObj.getString("eafc_file_sign");
      String type = billFileListObj.getString("eafc_file_code");
      nodeName = fileObj.getString("eafc_sign");
      VoucherTreeNodeDto voucherTreeNodeDto = new VoucherTreeNodeDto(
          billFileListObj.getString("id"), null, "getBnakTree");// 不存在关联id
      // Status 2 is shown as a filed image (VAR_2). Every other value, including 0, is treated as
      // a physical entity (VAR_1).
      if (2 == entity_status) {
        // 备案影像
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
      } else {
        voucherTreeNodeDto
            .setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
      }
      this.setSignList(billFileListObj, voucherTreeNodeDto);
      // This requires the bank record to hold at least one eafc_entryfile row. Its first row's id
      // becomes the node id, and an empty collection throws here.
      String entryfileid = ((DynamicObject) billFileListObj.getDynamicObjectCollection(
          "eafc_entryfile").get(0)).getString("id");
      TreeNode bankNode = new TreeNode(root.getId(), this.createNodeId(entryfileid),
          nodeName);
      // Bank nodes under the root always use the ROOT_BANK type.
      bankNode.setType(FileViewTreeEnum.ROOT_BANK.getType());
      bankNode.setData(voucherTreeNodeDto);
      root.addChild(bankNode);
      // The bank node id, derived from the first entry file id, is what gets recorded here.
      closeNodeIds.add(bankNode.getId());
    }
  }

  /**
   * 获取上下联实体
   * 
   * @param id
   * @return
   */
  private DynamicObject getRelation(Object id) {
    // This matches the id as either the lower bill or the upper bill, and loads only the fid
    // field.
    QFilter qFilter = new QFilter("eafc_billid", "=", id)
            .or(new QFilter("eafc_upper_billid", "=", id));
    DynamicObject resultObject = BusinessDataServiceHelper
            .loadSingle("eafc_bill_relation", "fid", qFilter.toArray());
    return resultObject;
  }

  /**
   * 获取单据中的所有节点
   * 
   * @param filterDto
   * @param arcBillDto
   * @param voucherCover
   * @param voucherId
   * @param closeNodeIds
   */
  private void getBillTree(FilterDto filterDto, ArcBillDto arcBillDto, TreeNode voucherCover, String voucherId, List<String> closeNodeIds) {
    // 【单据-附件】
    TreeNode billAppend = new TreeNode(voucherCover.getId(), voucherId + "billAppend",
        ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"));
    // 【单据-发票】
    TreeNode billInvoice = new TreeNode(voucherCover.getId(), voucherId + "billInvoice",
        ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"));
    // 【单据-影像】
    TreeNode billImage = new TreeNode(voucherCover.getId(), voucherId + "billImage",
        ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"));
    // 【单据-回单】
    TreeNode billBank = new TreeNode(voucherCover.getId(), voucherId + "billBank",
        ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"));
    // 单据的四个子目录节点始终加入显示列表
    closeNodeIds.add(voucherId+"billAppend");
    closeNodeIds.add(voucherId+"billInvoice");
    closeNodeIds.add(voucherId+"billImage");
    closeNodeIds.add(voucherId+"billBank");
    List<TreeNode> billAppendList = new ArrayList<>();
    List<TreeNode> billinvoiceList = new ArrayList<>();
    List<TreeNode> billImageList = new ArrayList<>();
    List<TreeNode> billBankList = new ArrayList<>();
    // One call fills all four lists. Each folder below is attached only if its list is non-empty,
    // but all four ids are recorded in closeNodeIds regardless.
    this.getbillinfo(filterDto, arcBillDto, billAppendList, billinvoiceList, billImageList, billBankList, billAppend, billInvoice, billImage, billBank);
    // 单据-附件
    if (billAppendList.size() > 0) {
      // 单据
      voucherCover.addChild(billAppend);
      // The folder text carries the child count, for example "单据-附件 (2)".
      billAppend.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"),
          billAppendList.size()));
      billAppend.addChildren(billAppendList);
      // 【单据-附件】下的子单据
      for (TreeNode treeNode : billAppendList) {
        treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
        closeNodeIds.add(treeNode.getId());
      }
    }
    // 单据-发票
    if (billinvoiceList.size() > 0) {
      // 单据
      voucherCover.addChild(billInvoice);
      billInvoice.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"),
          billinvoiceList.size()));
      billInvoice.addChildren(billinvoiceList);
      // 【单据-发票】下的子单据
      for (TreeNode treeNode : billinvoiceList) {
        treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
        closeNodeIds.add(treeNode.getId());
      }
    }
    // 单据-影像
    if (billImageList.size() > 0) {
      // 单据
      voucherCover.addChild(billImage);
      billImage.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"),
          billImageList.size()));
      billImage.addChildren(billImageList);
      // 【单据-影像】下的子单据
      for (TreeNode treeNode : billImageList) {
        // Bill image nodes are not retyped here, only recorded.
        closeNodeIds.add(treeNode.getId());
      }
    }
    // 单据-回单
    if (billBankList.size() > 0) {
      // 单据
      voucherCover.addChild(billBank);
      billBank.setText(String.format("%s (%s)",
          ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"),
          billBankList.size()));
      billBank.addChildren(billBankList);
      // 【单据-回单】下的子单据
      for (TreeNode treeNode : billBankList) {
        // Bill bank nodes already carry BILL_BANK from getBillBankInfo, so only their ids are
        // recorded.
        closeNodeIds.add(treeNode.getId());
      }
    }
  }

  /**
   * 获取单据影像的list，赋值到billImageList
   * 
   * @param filterDto
   * @param arcBillDto
   * @param billImageList
   * @param billImage
   */
  private void getBillImageInfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billImageList,
                                TreeNode billImage) {
    DynamicObject billObj = arcBillDto.getQueryObj();
    // When the filter hides the "单据-影像" folder, nothing is queried and the list stays empty, so
    // the folder is not attached.
    if (filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-影像",
        "FormVoucherDetailsFormPlugin_38", "eafc-fr"))) {
      return;
    }
    // 【单据】中的影像
    // 文件类型为影像且来源为影像系统的文件，按扫描类型和文件顺序排序
    List<DynamicObject> imageFilterList = billObj.getDynamicObjectCollection("eafc_entryfile")
        .stream()
        .filter(dy -> "2".equals(
            dy.getString("eafc_filetype")))
        .filter(dy -> imageSysList.contains(dy.getString("eafc_file_source")))
        .sorted(Comparator
            .comparing(
                (DynamicObject dy) -> dy
                    .getString("eafc_scan_type"),
                Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(
                dy -> dy
                    .getInt("eafc_file_order"),
                Comparator.nullsFirst(Comparator.naturalOrder())))
        .collect(
            Collectors.toList());
    // If the bill has no image files of its own, its invoices' images are still shown under the
    // same folder. Returning here keeps them from being listed twice.
    if (CollectionUtils.isEmpty(imageFilterList)) {
      Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
      // 展示单据发票的影像
      getImageInvoiceTreeNode(billInvoices, billImage, billImageList);
      return;
    }
    // 获取第一个影像文件的文件来源
    String eafc_file_source = imageFilterList.get(0).getString("eafc_file_source");
    // 来源为"1"时同时展示单据发票
    if ("1".equals(eafc_file_source)) {
      // 单据影像获取单据发票
      Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
      // 展示单据发票的影像
      getImageInvoiceTreeNode(billInvoices, billImage, billImageList);
    }
    // 展示实体和影像文件
    getImageFileTreeNode(billObj, imageFilterList, billImage, billImageList);
  }

  /**
   * 获取单据回单的list，赋值到billBankList
   * 
   * @param filterDto
   * @param arcBillDto
   * @param billBankList
   * @param billBank
   */
  private void getBillBankInfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billBankList,
      TreeNode billBank) {
    // When the filter hides "单据-回单", returning leaves billBankList empty and the folder is left
    // off the tree.
    if (filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-回单",
        "FormVoucherDetailsFormPlugin_39", "eafc-fr"))) {
      return;
    }
    // 单据下的回单可以是多条
    DynamicObject billObj = arcBillDto.getQueryObj();
    QFilter[] qFilters = new QFilter[] {new QFilter("eafc_billid", "=", billObj.get("id")),
        new QFilter("eafc_bankreceiptid", "!=", 0L)};
    Set<ArcBankDto> billBanks = arcBillDto.getBillBanks();
    int billCount = 0;
    for (ArcBankDto arcBankDto : billBanks) {
      DynamicObject bankObj = arcBankDto.getQueryObj();
      DynamicObjectCollection files = bankObj.getDynamicObjectCollection("eafc_entryfile");
      // A bank record with no files is skipped, which keeps the get(0) below from failing.
      if (files.isEmpty()) {
        continue;
      }
      // 获取回单的附件id
      DynamicObject fileObj = files.get(0);
      // 获取附件对象id
      String eafc_fileid = fileObj.getString("id");
      // The DTO is keyed by the first file's id, matching the node id created below.
      VoucherTreeNodeDto voucherTreeNodeDto = new VoucherTreeNodeDto(eafc_fileid, null, "getBillBankInfo");
      int entity_status = bankObj.getInt("eafc_entity_status");
      // 取文件类型为1的第一个文件的标识作为节点名称
      String eafc_sign = (String) bankObj.getDynamicObjectCollection("eafc_entryfile").stream()
          .filter(
              file -> file.getInt("eafc_filetype") == 1)
          .findFirst()
          .map(file -> file.getString("eafc_sign")).orElse(null);
      // This is the same mapping as the bank root nodes: 2 becomes VAR_2, and anything else
      // becomes VAR_1.
      if (2 == entity_status) {
        // 备案影像
        voucherTreeNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
      } else {
        // 实体
        voucherTreeNodeDto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
      }
      TreeNode voucherBankNode = new TreeNode(billBank.getId(),
          this.createNodeId(fileObj.getString("id")), eafc_sign);
      this.setSignList(bankObj, voucherTreeNodeDto);
      voucherBankNode.setData(voucherTreeNodeDto);
      voucherBankNode.setType(FileViewTreeEnum.BILL_BANK.getType());
      // Nodes are only collected here. The caller attaches them under billBank and records their
      // ids.
      billBankList.add(voucherBankNode);
      billCount++;
    }
  }

  /**
   * 获取凭证中的所有信息
   * 
   * @param filterDto
   * @param voucherDto
   * @param voucherCover
   * @param voucherId
   * @param closeNodeIds
   */
  private void getVoucherTree(FilterDto filterDto, ArcVoucherDto voucherDto, TreeNode voucherCover, String voucherId, List<String> closeNodeIds) {
    // 【凭证-单据】
    TreeNode voucherBill = new TreeNode(voucherCover.getId(), voucherId + "bill",
        ResManager.loadKDString("凭证-单据", "FormVoucherDetailsFormPlugin_40", "eafc-fr"));
    List<TreeNode> billList = new ArrayList<>();
    // 单据
    this.getbillinfo(filterDto, voucherDto, billList, voucherCover, closeNodeIds);
    // "凭证-单据" is attached only when at least one bill was found. Its text then shows the count,
    // for example "凭证-单据 (3)".
    if (billList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherBill);
      voucherBill.addChildren(billList);
      voucherBill.setText(ResManager.loadKDString("凭证-单据",
          "FormVoucherDetailsFormPlugin_40",
          "eafc-fr") + " (" + billList.size() + ")");
      // 【凭证-单据】下的子单据
      for (TreeNode treeNode : billList) {
        // The type is assigned after collection, so the node type reflects the folder the node
        // ends up in rather than how it was built.
        treeNode.setType(FileViewTreeEnum.BILL_COVER.getType());
        closeNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-回单】
    TreeNode voucherBank = new TreeNode(voucherCover.getId(), voucherId + "bank",
        ResManager.loadKDString("凭证-回单", "FormVoucherDetailsFormPlugin_41", "eafc-fr"));
    List<TreeNode> bankList = new ArrayList<>();
    // 回单，赋值到凭证-回单中
    this.getBank(filterDto, voucherDto, bankList, voucherBank);
    // 回单
    if (bankList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherBank);
      voucherBank.addChildren(bankList);
      voucherBank.setText(ResManager.loadKDString("凭证-回单",
          "FormVoucherDetailsFormPlugin_41",
          "eafc-fr") + " (" + bankList.size() + ")");
      // 【凭证-回单】下的子单据
      for (TreeNode treeNode : bankList) {
        // Bank nodes under the voucher get VOUCHER_BANK, which keeps them apart from bill-level
        // BILL_BANK nodes.
        treeNode.setType(FileViewTreeEnum.VOUCHER_BANK.getType());
        closeNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-发票】
    TreeNode voucherInvoice = new TreeNode(voucherCover.getId(), voucherId + "voucherInvoice",
        ResManager.loadKDString("凭证-发票", "FormVoucherDetailsFormPlugin_42", "eafc-fr"));
    List<TreeNode> voucherinvoiceList = new ArrayList<>();
    // Invoice nodes are collected under voucherInvoice, and the folder is added only if any were
    // found.
    this.getVoucherInvoice(filterDto, voucherDto, voucherinvoiceList, voucherInvoice);
    // 发票
    if (voucherinvoiceList.size() > 0) {
      // 将发票 加入凭证节点下
      voucherCover.addChild(voucherInvoice);
      voucherInvoice.addChildren(voucherinvoiceList);
      voucherInvoice.setText(ResManager.loadKDString("凭证-发票",
          "FormVoucherDetailsFormPlugin_42",
          "eafc-fr") + " (" + voucherinvoiceList.size() + ")");
      // 【凭证-发票】下的子单据
      for (TreeNode treeNode : voucherinvoiceList) {
        // Invoice nodes under the voucher get VOUCHER_INVOICE, while invoices under a bill get
        // BILL_INVOICE.
        treeNode.setType(FileViewTreeEnum.VOUCHER_INVOICE.getType());
        closeNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-附件】
    TreeNode voucherAppend = new TreeNode(voucherCover.getId(), voucherId + "voucherAppend",
        ResManager.loadKDString("凭证-附件", "FormVoucherDetailsFormPlugin_43", "eafc-fr"));
    List<TreeNode> appendList = new ArrayList<>();
    // 附件，赋值到凭证-附件中
    this.getVoucherAppend(filterDto, voucherDto, appendList, voucherAppend);
    // 附件
    if (appendList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherAppend);
      voucherAppend.addChildren(appendList);
      voucherAppend.setText(ResManager.loadKDString("凭证-附件",
          "FormVoucherDetailsFormPlugin_43",
          "eafc-fr") + " (" + appendList.size() + ")");
      // 【凭证-附件】下的子单据
      for (TreeNode treeNode : appendList) {
        // Attachments directly under the voucher use VOUCHER_OTHER, while bill attachments use
        // BILL_OTHER.
        treeNode.setType(FileViewTreeEnum.VOUCHER_OTHER.getType());
        closeNodeIds.add(treeNode.getId());
      }
    }

    // 【凭证-影像】
    TreeNode voucherImage = new TreeNode(voucherCover.getId(), voucherId + "voucherImage",
        ResManager.loadKDString("凭证-影像", "FormVoucherDetailsFormPlugin_44", "eafc-fr"));
    List<TreeNode> imageList = new ArrayList<>();
    // 影像，赋值到凭证-影像中
    this.getVoucherImage(filterDto, voucherDto, imageList, voucherImage);
    // 影像
    if (imageList.size() > 0) {
      // 凭证
      voucherCover.addChild(voucherImage);
      voucherImage.addChildren(imageList);
      voucherImage.setText(ResManager.loadKDString("凭证-影像",
          "FormVoucherDetailsFormPlugin_44",
          "eafc-fr") + " (" + imageList.size() + ")");
      // 【凭证-影像】下的子单据
      for (TreeNode treeNode : imageList) {
        // Image nodes keep whatever type they were given when they were built, and only their ids
        // are recorded.
        closeNodeIds.add(treeNode.getId());
      }
    }
    // Custom business nodes are built after all standard voucher folders have been attached to
    // voucherCover.
    this.createCusBusTree(filterDto, voucherDto, voucherCover, voucherId, closeNodeIds);
  }
}
