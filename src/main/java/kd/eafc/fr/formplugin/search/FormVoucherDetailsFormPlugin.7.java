package kd.eafc.fr.formplugin.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcUpperBillDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.fr.common.constant.FileViewTreeEnum;
import kd.eafc.fr.dto.VoucherTreeNodeDto;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that builds the file tree for a voucher: one node per linked bill, with attachment,
 * invoice, image and bank-receipt groups below it, plus upstream bills as extra sibling nodes.
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
		TreeNodeCheckListener, CountDownListener, FilterContainerInitListener, AfterBindDataListener,
		AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {

	private static final Log logger = LogFactory.getLog(FormVoucherDetailsFormPlugin.class);
	/**
	 * Files whose eafc_file_source is "1" or "2" are left out of the attachment and invoice
	 * groups.
	 */
	private static final List<String> imageSysList = Arrays.asList("1", "2");

	private void getbillinfo(FilterDto filterDto, ArcVoucherDto voucherDto, List<TreeNode> billList, TreeNode bill,
			List<String> showNodeIds) {
		List<TreeNode> tmpList = new ArrayList<>();
		Set<ArcBillDto> voucherBills = voucherDto.getVoucherBills();
		// The branch is skipped only when all five bill file types are hidden by the filter; one
		// visible type is enough to build the bill nodes.
		if (!(filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr")) && filterDto
				.isNotMakeFileShow(ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr")))) {
			// 是否批量关联上游单据参数
			String ifBatchUpperBill = ConfigHelper.getValue("eafc_batchUpperBill");
			// 关联上游单据
			this.getRalationBillInfo(filterDto, bill, showNodeIds, tmpList, voucherBills, ifBatchUpperBill);

			if (!tmpList.isEmpty()) {
				billList.addAll(tmpList.stream().collect(Collectors.toList()));
			}
		}
	}

	/**
	 * Bills without a query object get no node and contribute no upstream bills.
	 */
	private void getRalationBillInfo(FilterDto filterDto, TreeNode bill, List<String> showNodeIds, List<TreeNode> tmpList,
			Set<ArcBillDto> voucherBills, String ifBatchUpperBill) {
		// 上游单据集合
		LinkedHashSet<ArcUpperBillDto> allUpperBillDtos = new LinkedHashSet<>();
		// 当前凭证下关联的单据
		for (ArcBillDto voucherBill : voucherBills) {
			DynamicObject billObject = voucherBill.getQueryObj();

			Long billId = voucherBill.getId();
			if (null != billObject) {
				VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billObject.getString("id"), null, "getbillinfo");
				int eafcEntityStatus = billObject.getInt("eafc_entity_status");
				// Only status 2 maps to VAR_2; every other value, including 0, maps to VAR_1.
				if (2 == eafcEntityStatus) {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
				} else {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
				}

				String text = null;
				// Label is the sign of the first entry with file type 1; it stays null when the
				// bill has no such entry.
				text = billObject.getDynamicObjectCollection("eafc_entryfile").stream()
						.filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
						.map(file -> file.getString("eafc_sign")).orElse(null);

				TreeNode billNode;
				if (StringUtils.isNotEmpty(text)) {
					// Node id comes from that same type-1 entry, falling back to the bill id when
					// the entry has no match.
					billNode = new TreeNode(bill.getId(), this.createNodeId(billObject
							.getDynamicObjectCollection("eafc_entryfile").stream()
							.filter(dynamicObject -> ("1").equals(dynamicObject.getString("eafc_filetype"))).findFirst()
							.map(dynamicObject -> dynamicObject.getString("id"))
							.orElseGet(() -> billObject.getString("id"))), text);
				} else {
					// Without a cover sign the id is built from the localized placeholder label
					// and the node text stays null.
					billNode = new TreeNode(bill.getId(),
							createNodeId(ResManager.loadKDString("未知单据名", "FormVoucherDetailsFormPlugin_54", "eafc-fr")), text);
				}

				billNode.setType(FileViewTreeEnum.BILL_COVER.getType());
				setSignList(billObject, dto);
				billNode.setData(dto);
				// Group ids append a fixed tag to the bill id so groups under different bills get
				// distinct ids.
				TreeNode billAppend = new TreeNode(billNode.getId(), this.createNodeId(billId + "billAppend"),
						ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"));
				TreeNode billInvoice = new TreeNode(billNode.getId(), this.createNodeId(billId + "billInvoice"),
						ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"));
				TreeNode billImage = new TreeNode(billNode.getId(), this.createNodeId(billId + "billImage"),
						ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"));
				TreeNode billBank = new TreeNode(billNode.getId(), this.createNodeId(billId + "billBank"),
						ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"));
				List<TreeNode> billAppendList = new ArrayList<>();
				List<TreeNode> billinvoiceList = new ArrayList<>();
				List<TreeNode> billImageList = new ArrayList<>();
				List<TreeNode> billBankList = new ArrayList<>();

				this.getbillinfo(filterDto, voucherBill, billAppendList, billinvoiceList, billImageList, billBankList,
						billAppend, billInvoice, billImage, billBank);

				// A group node is attached only when it has leaves, and its text carries the
				// count, e.g. "单据-附件 (3)" for three attachments.
				if (billAppendList.size() > 0) {
					billAppend.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"), billAppendList.size()));
					billNode.addChild(billAppend);
					billAppend.addChildren(billAppendList);

					for (TreeNode treeNode : billAppendList) {
						treeNode.setType(FileViewTreeEnum.BILL_OTHER.getType());
						// Every leaf id goes into showNodeIds; image and bank leaves are not
						// retyped here.
						showNodeIds.add(treeNode.getId());
					}
				}

				if (billinvoiceList.size() > 0) {
					billInvoice.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"), billinvoiceList.size()));
					billNode.addChild(billInvoice);
					billInvoice.addChildren(billinvoiceList);

					for (TreeNode treeNode : billinvoiceList) {
						treeNode.setType(FileViewTreeEnum.BILL_INVOICE.getType());
						showNodeIds.add(treeNode.getId());
					}

				}

				if (billImageList.size() > 0) {
					billNode.addChild(billImage);
					billImage.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr"), billImageList.size()));
					billImage.addChildren(billImageList);

					for (TreeNode treeNode : billImageList) {
						showNodeIds.add(treeNode.getId());
					}
				}

				if (billBankList.size() > 0) {
					billNode.addChild(billBank);
					billBank.setText(String.format("%s (%s)",
							ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"), billBankList.size()));
					billBank.addChildren(billBankList);

					for (TreeNode treeNode : billBankList) {
						showNodeIds.add(treeNode.getId());
					}

				}

				// 考虑是否展示单据封面
				if (!filterDto.getFileTypeList().isEmpty()) {
					if (!filterDto.getFileTypeList()
							.contains(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))) {
						tmpList.add(billNode);
					} else if (!(billNode.getChildren() == null || billNode.getChildren().isEmpty())) {
						tmpList.add(billNode);
					}
				} else {
					tmpList.add(billNode);
				}
				// 判断参数是否批量关联单据
				if ("1".equals(ifBatchUpperBill)) {
					LinkedHashSet<ArcUpperBillDto> upperBills = voucherBill.getUpperBills();

					List<Long> upperIds = upperBills.stream().map(e -> e.getQueryObj().getLong("id"))
							.collect(Collectors.toList());

					logger.info("当前单据：{}，上游单据id集合为：{}", text, upperIds);
					
					// Upstream bills are deduplicated by id across all bills of the voucher and
					// keep first-seen order: uppers {10, 11} then {11, 12} give 10, 11, 12.
					Set<Long> allUpperBillIds = allUpperBillDtos.stream()
							.map(e -> e.getQueryObj().getLong("id"))
							.collect(Collectors.toSet());
					
					List<ArcUpperBillDto> toAdd = new ArrayList<>();
					for (ArcUpperBillDto upperBill : upperBills) {
						if (!allUpperBillIds.contains(upperBill.getQueryObj().getLong("id"))) {
							toAdd.add(upperBill);
						}
					}
					allUpperBillDtos.addAll(toAdd);
				}
			}
		}
		if (allUpperBillDtos.size() > 0) {
			// Ids of the voucher's own bills, so an upstream bill that is also a direct bill is
			// not listed twice.
			Set<Long> billIds = voucherBills.stream()
					.filter(e -> e.getQueryObj() != null)
					.map(e -> e.getQueryObj().getLong("id"))
					.collect(Collectors.toSet());
			// 获取上游单据信息
			this.getUpperBillInfo(filterDto, bill, tmpList, allUpperBillDtos, billIds);
		}
	}

	/**
	 * Upstream bills become sibling nodes under the same parent with no child groups, so when the
	 * cover type is in the filter list none of them is added.
	 */
	private void getUpperBillInfo(FilterDto filterDto, TreeNode bill, List<TreeNode> tmpList,
			Set<ArcUpperBillDto> upperBillDto, Set<Long> billIds) {

		for (ArcUpperBillDto upperBill : upperBillDto) {
			DynamicObject billObject = upperBill.getQueryObj();
			if (billIds.contains(billObject.getLong("id"))) {
				continue;
			}
			if (null != billObject) {
				VoucherTreeNodeDto dto = new VoucherTreeNodeDto(billObject.getString("id"), null, "getbillinfo");
				int eafcEntityStatus = billObject.getInt("eafc_entity_status");
				if (2 == eafcEntityStatus) {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
				} else {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
				}

				String text = null;
				text = billObject.getDynamicObjectCollection("eafc_entryfile").stream()
						.filter(file -> file.getInt("eafc_filetype") == 1).findFirst()
						.map(file -> file.getString("eafc_sign")).orElse(null);
				TreeNode billNode;
				if (StringUtils.isNotEmpty(text)) {
					billNode = new TreeNode(bill.getId(), this.createNodeId(billObject
							.getDynamicObjectCollection("eafc_entryfile").stream()
							.filter(dynamicObject -> ("1").equals(dynamicObject.getString("eafc_filetype"))).findFirst()
							.map(dynamicObject -> dynamicObject.getString("id"))
							.orElseGet(() -> billObject.getString("id"))), text);
				} else {
					billNode = new TreeNode(bill.getId(),
							createNodeId(ResManager.loadKDString("未知单据名", "FormVoucherDetailsFormPlugin_54", "eafc-fr")), text);
				}

				billNode.setType(FileViewTreeEnum.BILL_COVER.getType());
				setSignList(billObject, dto);
				billNode.setData(dto);

				// 考虑是否展示单据封面
				if (!filterDto.getFileTypeList().isEmpty()) {
					if (!filterDto.getFileTypeList()
							.contains(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))) {
						tmpList.add(billNode);
					} else if (!(billNode.getChildren() == null || billNode.getChildren().isEmpty())) {
						tmpList.add(billNode);
					}
				} else {
					tmpList.add(billNode);
				}
			}
		}
	}

	/**
	 * Fills the four leaf lists of one bill; each leaf's parent id is the matching group node.
	 */
	private void getbillinfo(FilterDto filterDto, ArcBillDto arcBillDto, List<TreeNode> billAppendList,
			List<TreeNode> billinvoiceList, List<TreeNode> billImageList, List<TreeNode> billBankList,
			TreeNode billAppand, TreeNode billInvoice, TreeNode billImage, TreeNode billBank) {
		DynamicObject billDyObj = arcBillDto.getQueryObj();

		if (!(filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-封面", "FormVoucherDetailsFormPlugin_53", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-发票", "FormVoucherDetailsFormPlugin_37", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-回单", "FormVoucherDetailsFormPlugin_39", "eafc-fr"))
				&& filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-影像", "FormVoucherDetailsFormPlugin_38", "eafc-fr")) && filterDto
				.isNotMakeFileShow(ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr")))) {

			String billId = billDyObj.getString("id");

			// Attachments are entries of file type "2" whose source is not in imageSysList.
			List<DynamicObject> collect = billDyObj.getDynamicObjectCollection("eafc_entryfile").stream()
					.filter(dynamicObject -> ("2").equals(dynamicObject
							.getString("eafc_filetype")))
					.filter(dynamicObject -> !imageSysList.contains(dynamicObject.getString("eafc_file_source")))
					.collect(Collectors.toList());

			// 根据配置判断排序规则
			if (ConfigHelper.getSysConfig("fpy_append_sort_name")) {
				collect.sort(Comparator.comparing(dynamicObject -> dynamicObject.getString("eafc_sign")));
			}

			for (DynamicObject file : collect) {
				// With attachments hidden by the filter this loop adds nothing.
				if (filterDto.isNotMakeFileShow(
						ResManager.loadKDString("单据-附件", "FormVoucherDetailsFormPlugin_36", "eafc-fr"))) {
					continue;
				}
				VoucherTreeNodeDto dto = new VoucherTreeNodeDto(file.getString("id"), null, "getbillinfo");

				String text = null;
				// Attachment status is taken from the bill, not from the file entry.
				int eafcEntityStatus = billDyObj.getInt("eafc_entity_status");
				String sign = file.getString("eafc_sign");
				text = sign;
				if (2 == eafcEntityStatus) {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
				} else {
					dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
				}

				TreeNode billAppendNode = new TreeNode(billAppand.getId(),
						this.createNodeId(file.getString("id")), text);
				setSignListFromFile(file, dto);
				billAppendNode.setData(dto);
				billAppendList.add(billAppendNode);
			}

			// Invoices are read only when the bill id is non-empty.
			if (StringUtils.isNotEmpty(billId)) {
				Set<ArcInvoiceDto> billInvoices = arcBillDto.getBillInvoices();
				if (billInvoices.size() > 0) {
					for (ArcInvoiceDto arcInvoiceDto : billInvoices) {
						if (filterDto.isNotMakeFileShow(ResManager.loadKDString("单据-发票",
								"FormVoucherDetailsFormPlugin_37", "eafc-fr"))) {
							continue;
						}
						DynamicObject arcInvoiceObj = arcInvoiceDto.getQueryObj();
						if (null != arcInvoiceObj) {
							if (imageSysList.contains(arcInvoiceObj.getString("eafc_file_source"))) {
								continue;
							}
							VoucherTreeNodeDto dto = new VoucherTreeNodeDto(arcInvoiceObj.getLong("id"), null,
									"getbillinfo");
							int eafcEntityStatus = arcInvoiceObj.getInt("eafc_entity_status");

							String text = ResManager.loadKDString("未知发票",
									"FormVoucherDetailsFormPlugin_32", "eafc-fr");
							String invoiceNo = arcInvoiceObj.getString("invoice_no");
							if (2 == eafcEntityStatus) {
								// "%S" upper-cases the invoice type name, e.g. type "abc" and
								// number "123" give "ABC_123"; status 2 uses the localized format
								// string.
								text = String.format(
										ResManager.loadKDString("%S_%s", "FormVoucherDetailsFormPlugin_33", "eafc-fr"),
										arcInvoiceObj.getString("invoice_type.name"), invoiceNo);
								dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_2.getValue());
							} else {
								text = String.format("%S_%s", arcInvoiceObj.getString("invoice_type.name"), invoiceNo);
								dto.setEntityStatus(EafcBaseBillConstant.EntityStatus.VAR_1.getValue());
							}
							TreeNode billinvoiceNode;
							// 发票号未识别，则发票名称需进行调整
							if (StringUtils.isEmpty(invoiceNo)) {
								billinvoiceNode = new TreeNode(billInvoice.getId(),
										this.createNodeId(arcInvoiceObj.getString("id")),
										ResManager.loadKDString("未知发票号",
												"FormVoucherDetailsFormPlugin_35", "eafc-fr"));
							} else {
								billinvoiceNode = new TreeNode(billInvoice.getId(),
										this.createNodeId(arcInvoiceObj.getString("id")), text);
							}
							dto.setInvoiceType(arcInvoiceObj.getString("invoice_type.id"));
							setInvoiceSignList(arcInvoiceObj, dto);
							billinvoiceNode.setData(dto);
							billinvoiceList.add(billinvoiceNode);
						}
					}
				}
			}

			// 加载影像
			this.getBillImageInfo(filterDto, arcBillDto, billImageList, billImage);

			// 加载回单
			this.getBillBankInfo(filterDto, arcBillDto, billBankList, billBank);

		}
	}

	private void setSignList(DynamicObject billObj, VoucherTreeNodeDto dto) {
		DynamicObjectCollection entryFiles = billObj.getDynamicObjectCollection("eafc_entryfile");
		// Collects sign ids from every entry of the bill, in entry order, keeping duplicates;
		// entries without signs add nothing.
		List<String> allSignIds = new ArrayList<>(10);
		for (DynamicObject entryFile : entryFiles) {
			DynamicObjectCollection signs = entryFile.getDynamicObjectCollection("sign");
			if (signs.isEmpty()) {
				continue;
			}
			List<String> signIds = signs.stream()
					.map(entry -> entry.getString("fbasedataid.id"))
					.collect(Collectors.toList());

			allSignIds.addAll(signIds);
		}
		dto.setSign(allSignIds);
	}

	private void setSignListFromFile(DynamicObject entryFile, VoucherTreeNodeDto dto) {
		DynamicObjectCollection signs = entryFile.getDynamicObjectCollection("sign");
		// With no signs the dto's sign list is left untouched.
		if (signs == null || signs.isEmpty()) {
			return;
		}

		List<String> signIds = signs.stream()
				.map(entry -> entry.getString("fbasedataid.id"))
				.collect(Collectors.toList());
		dto.setSign(signIds);
	}

	/**
	 * Returns the values of the first control filter whose key contains the given key as a
	 * substring; no context gives an empty list, no control filters gives the column defaults, and
	 * no matching key gives an empty list.
	 */
	private static List<Object> getCurrentFilterColumnSelectList(FilterColumn filterColumn, String key) {
		List<Object> currentArcorgList = new ArrayList<>();
		ControlContext context = filterColumn.getContext();
		if (context == null) {
			return new ArrayList<>();
		}
		ControlFilters controlFilters = context.getControlFilters();
		if (controlFilters != null) {
			Map<String, ControlFilter> controlFilterMap = controlFilters.getFilters();
			Iterator<Map.Entry<String, ControlFilter>> iterator = controlFilterMap.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, ControlFilter> entry = iterator.next();
				if (entry.getKey().contains(key)) {
					currentArcorgList = entry.getValue().getValue();
					return currentArcorgList;
				}
			}
		} else {
			currentArcorgList = filterColumn.getDefaultValues();
		}

		return currentArcorgList;
	}
}
