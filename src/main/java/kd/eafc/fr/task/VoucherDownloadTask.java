/*
 * Runs as a scheduled task that exports the files of archived vouchers (type "PZ") or bills (type
 * "DY") as one zip on the attachment file service. Progress is tracked in a download-management
 * record. execute reads ids and options from the task map, saves that record as in progress, and
 * builds a TreeNode folder tree whose nodes carry TreeNodeDataDto file lists, filled by
 * createTreeNodeFileInfo and the getX/build helpers. saveFile writes the tree to a temporary
 * folder, zips and uploads it, and the finally block of execute writes the URL or the error back
 * to the record. The watermark helper, record id and success flag are instance fields set in
 * execute and read by the helpers and that finally block.
 */
package kd.eafc.fr.task;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcCustomBusDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArcVoucherDto;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.dto.tree.NodeFileInfo;
import kd.eafc.common.dto.tree.TreeNodeDataDto;
import kd.eafc.common.exception.EafcFileException;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.helper.FileHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.ZipUtils;
import kd.eafc.common.watermask.PrintWaterMarkHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 凭证和单据下载
 */
public class VoucherDownloadTask extends AbstractTask {

	/**
	 * Local base directory for per-run temporary folders. saveFile creates a UUID-named folder
	 * under it and later removes that folder through removeChildrenSafe, with this path as the
	 * base.
	 */
	private final String APP_NUMBERPATH = FileUtils.getDownLoadDir("VOUCHER_DOWNLOAD");
	private static final String INVOICE_SQL = "id,invoice_no,download_url,eafc_file_code,file_name";
	/**
	 * Path prefix on the file service for uploaded zips. saveFile appends a fresh UUID folder and
	 * the zip name, so two runs with the same root text still upload to distinct paths.
	 */
	private final String fileserver_save_path = EafcUtil.getInvoiceDir("VOUCHER_DOWNLOAD");

	/**
	 * Names of the two subfolders of each run's temporary folder: one receives the files written
	 * from the tree, the other the finished zip, so the zip is not written inside the folder being
	 * zipped.
	 */
	private static final String TEMP_FILE_PATH = "TEMP_FILE_PATH";
	private static final String TEMP_ZIP_PATH = "TEMP_ZIP_PATH";
	private static Log logger = LogFactory.getLog(VoucherDownloadTask.class);
	/**
	 * Shared attachment file service: it uploads the zip, supplies the upload size limit, and is
	 * handed into every NodeFileInfo built here.
	 */
	private static final FileService fileService = FileServiceFactory.getAttachmentFileService();

	/**
	 * Id of the export root node; the per-voucher category nodes created in execute also take it
	 * as their parent id.
	 */
	private static final String ROOTID = "1";

	/**
	 * Key of the task-map entry holding the ids as a fastjson JSONArray, read as a list of Long;
	 * voucher ids for type "PZ", bill ids for type "DY".
	 */
	public static final String PARAM_VOUCHERIDS = "PARAM_VOUCHERIDS";

	/**
	 * Key of the operator's user id, passed as a String and parsed to Long; a blank value means no
	 * user is loaded.
	 */
	public static final String PARAM_OPTUSERID = "PARAM_OPTUSERID";

	public static final String PARAM_FORMID = "PARAM_FORMID";

	public static final String PARAM_BILL_FORMID = "PARAM_BILL_FORMID";

	/**
	 * Key of the organisation id; execute parses its string form, so the map may hold either a
	 * number or a numeric string.
	 */
	public static final String PARAM_ORG_ID = "PARAM_ORG_ID";

	/**
	 * Entity of the download-management record that execute creates at the start and updates in
	 * its finally block.
	 */
	public static final String DOWNLOAD_MAG_ID = "eafc_download_mag";

	public static final String FILE_URL = "FILE_URL";

	public static final String FILE_NAME = "FILE_NAME";

	/**
	 * Entry collection listing an archive record's files; rows with eafc_filetype "1" are the
	 * record's own files, rows with "2" its attachments.
	 */
	public static final String ENTRY_FILE = "eafc_entryfile";
	
	private static final String DOWNLOAD_MAG = "eafc_download_mag";

    /**
     * Set in execute only when the organisation has system watermarking on and the user was
     * loaded; otherwise null, and passed as such into every NodeFileInfo.
     */
    private PrintWaterMarkHelper markHelper;
    
    /**
     * Id of the record saved near the start of execute; the finally block reloads the record by
     * this id.
     */
    private Long downMagId;

    /**
     * Success flag: set true at the start of execute, cleared by either catch block, and read in
     * the finally block to choose status "2" with the URL or status "3" with the error.
     */
    private AtomicBoolean downloadAtom;
    
    /**
     * User loaded from bos_user, or null; stored as the record's operator and supplies the
     * watermark helper's user id.
     */
    private DynamicObject userOptDyObj;
    
    private Long orgId;
    
	/**
	 * Builds one export for the ids in the map: it loads the user, saves the record, builds the
	 * folder tree for vouchers or bills, then zips and uploads it via saveFile. radiogroupfield
	 * picks the layout: "2" nests files under per-category nodes, "1" puts them on the voucher or
	 * bill node with counter suffixes. Exceptions are not rethrown; an EafcFileException's
	 * message, or a generic localized text for any other exception, becomes the record's error
	 * message.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "incomplete-switch" })
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// 传递参数，凭证idList,用户id,formId
		// 以年月日[_时间戳]为根目录
		String tmpFileZip = null;
		// Stays null on success; the finally block writes it only when the success flag is false.
		String errMsg = null;
		try {
			// Set before anything else so the catch and finally blocks see a flag belonging to
			// this run.
			this.downloadAtom = new AtomicBoolean(true);
			JSONArray voucherIdArr = (JSONArray) map.get(PARAM_VOUCHERIDS);
			// 凭证id
			List<Long> voucherIds = voucherIdArr.toJavaList(Long.class);
			String userOptId = (String) map.get(PARAM_OPTUSERID);
			String formId = (String) map.get(PARAM_FORMID);
			// Converted through its string form, so a Long or a numeric String both work; any
			// other value throws and is handled by the generic catch below.
			this.orgId = Long.parseLong(map.get(PARAM_ORG_ID) + "");
			String radiogroupfield = (String) map.get("radiogroupfield");
			Set<String> numberSet = new HashSet<String>();
			// A missing numberSet stays null and skips every related-document branch, so each
			// voucher or bill gets only its own files. When present it holds codes: "1" bills, "2"
			// voucher receipts, "3" voucher invoices, "4" voucher attachments, "5" bill receipts,
			// "6" bill invoices, "7" bill attachments.
			if (map.get("numberSet") == null) {
				numberSet = null;
			} else {
				numberSet = (Set<String>) map.get("numberSet");
			}
			String filetype = (String) map.get("type");
			// A blank user id leaves userOptDyObj null, so the record has no operator and no
			// watermark helper is created.
			if (StringUtils.isNotEmpty(userOptId)) {
				Long userOptIdLong = Long.parseLong(userOptId);
				DynamicObject[] tmpObjs = BusinessDataServiceHelper.load("bos_user", "id,name,number",
						new QFilter("id", "=", userOptIdLong).toArray());
				if (tmpObjs != null && tmpObjs.length > 0) {
					this.userOptDyObj = tmpObjs[0];
				}
			}
			logger.info("进入导出方法, 组织id:" + orgId + ",用户pk:"
					+ (userOptDyObj == null ? null : userOptDyObj.getPkValue()));
			// Watermarking needs both a watermark-enabled organisation and a loaded user, because
			// the helper takes that user's primary key.
			if (orgId != null && PrintWaterMarkHelper.isOnSysWatermark(orgId) &&
					userOptDyObj != null) {
				// 传入打水印记录单码和当前用户主键
				markHelper = new PrintWaterMarkHelper("eafc_water_call_record", (Long)this.userOptDyObj.getPkValue());
			}
			// 获得当前日期
			Date date = new Date();
			String nowDateStr = DateUtils.formatDate(date, "yyyy-MM-dd");
			// 业务时间戳,毫秒转换
			long dayTime = date.getTime() % (24 * 60 * 60 * 1000);
			String rootName = null;
			// The type selects the localized export title; the root text becomes
			// title_yyyy-MM-dd_ms, which saveFile also uses as the zip name.
			if (filetype.equals("PZ")) {
				rootName = ResManager.loadKDString("凭证导出", "VoucherDownloadTask_0", "eafc-fr") + "_" + nowDateStr
						+ "_" + dayTime;
			} else if (filetype.equals("DY")) {
				rootName = ResManager.loadKDString("单据导出", "VoucherDownloadTask_17", "eafc-fr") + "_" + nowDateStr + "_"
						+ dayTime;
			}
			// Root of the folder tree; everything built below hangs from it, and its text names
			// the top folder and the zip.
			TreeNode root = new TreeNode(null, ROOTID, rootName, true);
			// 生成下载管理单据
			DynamicObject magDyObj = BusinessDataServiceHelper.newDynamicObject(DOWNLOAD_MAG_ID);
			// The scheduler's task id serves as the record's bill number, tying the record to this
			// run.
			magDyObj.set("billno", this.taskId);
			magDyObj.set("eafc_name", rootName);
			magDyObj.set("createtime", new Date());
			magDyObj.set("modifytime", new Date());
			magDyObj.set("eafc_opt_user", this.userOptDyObj); // 当前操作人
			// Initial state is 0% and status "1"; the finally block moves it to 100% and status
			// "2" or "3".
			magDyObj.set("eafc_taskprocess", "0%");
			magDyObj.set("eafc_taskstatus", "1");
			magDyObj.set("eafc_operation_time", 1);
			magDyObj.set("eafc_des_status", ResManager.loadKDString("文件生成中", "VoucherDownloadTask_1", "eafc-fr"));
			// Saved before the tree is built so a record exists while the export runs; its
			// generated id is kept for the finally block.
			SaveServiceHelper.save(new DynamicObject[] { magDyObj });
			downMagId = magDyObj.getLong("id");
			if (filetype.equals("PZ")) {
				// 获取自定义业务业务类型
				BusinessTypeConfig businessTypeConfig = new BusinessTypeConfig();
				businessTypeConfig.getBusinessObjByBusNum("PZ");
				// Each custom business type number is resolved to its DTO so every voucher can get
				// one folder per custom type, named after that type.
				List<String> cusBusNumList = businessTypeConfig.getCustomBusNumList();
				List<BusinessTypeDto> relBusinessTypeDtoList = cusBusNumList.stream()
						.map(item -> businessTypeConfig.getBusinessObjByBusNum(item)).collect(Collectors.toList());
				// Collects the archive data for all voucher ids in one call and loads it before
				// the voucher list is read.
				ArcCollectionDataDto arcDataDto = BusRelationHelper.getArcCollectionData(voucherIds, "PZ",
						false, false);
				arcDataDto.loadData();
				List<ArcVoucherDto> voucherDtoList = arcDataDto.getVoucherDtoList();
				for (ArcVoucherDto arcVoucherDto : voucherDtoList) {
					// 在root下，构建凭证类型-期间-凭证号的节点树
					TreeNode billRoot = createNodeChild(root, arcVoucherDto);
					// Name counter scoped to one voucher: repeated names are numbered within that
					// voucher's folder, while the same name in another voucher's folder gets no
					// suffix.
					Map<String, Integer> nameCountMap = new HashMap<>();
					// In both layouts the voucher's own files sit directly on the voucher-number
					// node.
					createTreeNodeFileInfo(billRoot, arcVoucherDto, nameCountMap, radiogroupfield);

					// Category nodes are created per voucher; their ids join the voucher id with a
					// fixed suffix, so they differ between vouchers.
					if (numberSet != null) {
						// 添加凭证-单据节点
						String voucherId = arcVoucherDto.getId().toString();
						// 凭证信息下的节点
						TreeNode bill = new TreeNode(ROOTID,
								voucherId + "bill",
								ResManager.loadKDString("凭证-单据", "VoucherDownloadTask_2", "eafc-fr"));
						// 在凭证信息节点下新增回单 凭证-回单
						TreeNode bank = new TreeNode(ROOTID,
								voucherId + "bank",
								ResManager.loadKDString("凭证-回单", "VoucherDownloadTask_18", "eafc-fr"));
						// 在凭证信息节点下新增发票 凭证-发票
						TreeNode voucherInvoice = new TreeNode(ROOTID,
								voucherId + "voucherInvoice",
								ResManager.loadKDString("凭证-发票", "VoucherDownloadTask_5", "eafc-fr"));
						// 在凭证信息节点下新增附件 凭证-附件
						TreeNode voucherAppend = new TreeNode(ROOTID,
								voucherId + "voucherAppend",
								ResManager.loadKDString("凭证-附件", "VoucherDownloadTask_15", "eafc-fr"));
						// 自定义业务类型节点
						Map<String,TreeNode> cusbusTreeNodeMap = new HashMap<>();
						// One node per configured custom business type, keyed by type number;
						// getVoucherCusBusType fills the ones that match this voucher's entries.
						relBusinessTypeDtoList.stream().forEach(item -> {
							cusbusTreeNodeMap.put(item.getNumber(),new TreeNode(ROOTID,
									voucherId + item.getNumber(), item.getName()));
						});
						getVoucherCusBusType(businessTypeConfig, arcVoucherDto, cusbusTreeNodeMap);
						List<TreeNode> billList = new ArrayList<>();
						// 单据
						boolean notContains = !numberSet.contains("1") && !numberSet.contains("5") && !numberSet.contains("6") && !numberSet.contains("7");
						if (!notContains) {
							// Fills the bill category node with one child per linked bill, even
							// when only "5", "6" or "7" was chosen.
							getBillInfo(arcVoucherDto, billList, bill, numberSet, radiogroupfield, billRoot,
									nameCountMap);
						}
						// 回单
						List<TreeNode> bankList = new ArrayList<>();
						if (numberSet.contains("2")) {
							getBank(arcVoucherDto, bankList, bank, radiogroupfield, billRoot, nameCountMap);
						}
						// 发票
						List<TreeNode> voucherinvoiceList = new ArrayList<>();
						if (numberSet.contains("3")) {
							getVoucherInvoice(arcVoucherDto, voucherinvoiceList, voucherInvoice, radiogroupfield,
									billRoot, nameCountMap);
						}
						// 附件
						List<TreeNode> voucherAppendList = new ArrayList<>();
						if (numberSet.contains("4")) {
							getVoucherAppend(arcVoucherDto, voucherAppendList, voucherAppend, radiogroupfield, billRoot,
									nameCountMap);
						}
						// Category nodes are attached only in layout "2"; in layout "1" the
						// helpers have already put their files on billRoot, so no category folders
						// appear.
						if (bill.getChildren() != null && bill.getChildren().size() > 0) {
							if (radiogroupfield.equals("2")) {
								billRoot.addChild(bill);
							}
						}
						if (bankList.size() > 0) {
							if (radiogroupfield.equals("2")) {
								billRoot.addChild(bank);
							}
						}

						// The invoice category is the only one whose per-invoice children are
						// attached here; the helpers fill the other category nodes directly.
						if (voucherinvoiceList.size() > 0) {
							if (radiogroupfield.equals("2")) {
								billRoot.addChild(voucherInvoice);
								voucherInvoice.addChildren(voucherinvoiceList);
							}
						}
						if (voucherAppendList.size() > 0) {
							if (radiogroupfield.equals("2")) {
								billRoot.addChild(voucherAppend);
							}
						}
						// Custom business type folders are attached in either layout, but only
						// when at least one entry of that type was found.
						cusbusTreeNodeMap.forEach((k, v) -> {
							List<TreeNode> children = v.getChildren();
							if (children != null && !children.isEmpty()) {
								billRoot.addChild(v);
							}
						});
					}

				}
			} else if (filetype.equals("DY")) {
				// Bill mode loads the bill ids through the batch-view loader; each bill then
				// becomes a folder directly under the root.
				ArcCollectionDataDto arcDataDto = BusRelationHelper.getArcCollectionDataBatchView(voucherIds, "DY",
						false, false);
				arcDataDto.loadData();
				List<ArcBillDto> billDtoList = arcDataDto.getBillDtoList();
				// 单据名称数量的映射
				Map<String, Integer> billNameCountMap = new HashMap<>();
				for (ArcBillDto arcBillDto : billDtoList) {
					// Counter for file names inside this one bill.
					Map<String, Integer> nameCountMap = new HashMap<>();
					DynamicObject billQueryObj = arcBillDto.getQueryObj();
					Long id = billQueryObj.getLong("id");
					// 单据名字
					String name = billQueryObj.getString("eafc_file_code") + "_"
							+ billQueryObj.getString("eafc_file_sign");
					TreeNode billNode = null;
					if (!billNameCountMap.containsKey(name)) {
						billNameCountMap.put(name, 0);
						billNode = new TreeNode(root.getId(), id.toString() + "bill", name);
					} else {
						billNameCountMap.put(name, billNameCountMap.getOrDefault(name, 0) + 1);
						billNode = new TreeNode(root.getId(), id.toString() + "bill",
								name + "(" + billNameCountMap.get(name) + ")");
					}
					// The node id is the bill id plus "bill"; its text carries the possibly
					// suffixed name.
					root.addChild(billNode);
					// 1.1 在单据下，添加单据节点的相关附件
					createTreeNodeFileInfo(billNode, arcBillDto, nameCountMap, radiogroupfield);

					// Related invoices, receipts and attachments are added only when numberSet was
					// given.
					if (numberSet != null) {
						// 在单据节点下添加发票
						// 在单据节点下添加回单
						// 在单据节点下添加附件
						buildBillRootChilld(radiogroupfield, numberSet, arcBillDto, billQueryObj, id, billNode,
								nameCountMap);
					}
				}
			}
			pushFileInfo(root);
			// 保存文件树至临时路径，打成压缩包，上传至文件服务器，最后删除临时目录

			// 返回文件url，前端下载
			tmpFileZip = saveFile(root);
		} catch (EafcFileException e) {
			// File errors already carry a user-facing message, which is stored unchanged.
			this.downloadAtom.set(false);
			errMsg = e.getMessage();
		} catch (Exception e) {
			this.downloadAtom.set(false);
			logger.warn(e);
			// Any other exception is logged and replaced by a generic localized message.
			errMsg = ResManager.loadKDString("其他错误,情况错误日志", "VoucherDownloadTask_6", "eafc-fr");
		} finally {
			try {
				// The record is reloaded by id and then set to its final progress, status and
				// text.
				DynamicObject downloadMag = BusinessDataServiceHelper.loadSingle(this.downMagId, DOWNLOAD_MAG_ID);
				downloadMag.set("eafc_taskprocess", "100%");
				downloadMag.set("modifytime", new Date());
				if (this.downloadAtom.get()) {
					downloadMag.set("eafc_downloadurl", tmpFileZip);
					downloadMag.set("eafc_taskstatus", "2");
					downloadMag.set("eafc_des_status",
							ResManager.loadKDString("文件已生成", "VoucherDownloadTask_7", "eafc-fr"));
				} else {
					downloadMag.set("eafc_errmsg", errMsg);
					downloadMag.set("eafc_taskstatus", "3");
					downloadMag.set("eafc_des_status",
							ResManager.loadKDString("文件生成失败", "VoucherDownloadTask_8", "eafc-fr"));
				}
				
				SaveServiceHelper.save(new DynamicObject[] { downloadMag });
			} catch (Exception ex1) {
				// Errors while finishing the record are only logged, not thrown; the record then
				// keeps whatever state it was last saved with.
				String eMsg = EafcUtil.collectExceptionStackMsg(ex1);
				logger.info(eMsg);
			}
		}
	}

	/**
	 * Bill-mode counterpart of the per-bill part of getBillInfo: for one bill it adds invoices
	 * ("6"), receipts ("5") and attachments ("7") from the bill's archive data. In layout "2" each
	 * kind goes under its own category child of billNode; in layout "1" the files go straight onto
	 * billNode and the category nodes stay detached. The three lists only record whether a
	 * category got content.
	 */
	private void buildBillRootChilld(String radiogroupfield, Set<String> numberSet, ArcBillDto arcBillDto,
			DynamicObject billQueryObj, Long id, TreeNode billNode, Map<String, Integer> nameCountMap) {

		// 在单据节点下添加发票
		List<TreeNode> billinvoiceList = new ArrayList<>();
		// 在单据节点下添回单
		List<TreeNode> billBankList = new ArrayList<>();
		// 在单据节点下添加附件 单据-附件
		List<TreeNode> billAppendList = new ArrayList<>();
		// 单据-发票
		TreeNode billInvoice = new TreeNode(billNode.getId(),
				id.toString() + "billInvoice",
				ResManager.loadKDString("单据-发票", "VoucherDownloadTask_3", "eafc-fr"));
		// 单据-回单
		TreeNode billBank = new TreeNode(billNode.getId(),
				id.toString() + "billBank",
				ResManager.loadKDString("单据-回单", "VoucherDownloadTask_4", "eafc-fr"));
		// 单据-附件
		TreeNode billAppend = new TreeNode(billNode.getId(),
				id.toString() + "billAppend",
				ResManager.loadKDString("单据-附件", "VoucherDownloadTask_14", "eafc-fr"));

		// A zero bill id skips all related lookups, leaving the bill with only its own files.
		if (id != 0) {
			Set<ArcInvoiceDto> billInvoiceDtos = arcBillDto.getBillInvoices();
			// A null invoice set produces no invoice nodes.
			if (billInvoiceDtos != null) {
				// 6-单据发票
				if (numberSet.contains("6")) {
					int invoiceCount = billInvoiceDtos.size();
					if (invoiceCount > 0) {
						// updateText puts the invoice count in the category label, e.g. three
						// invoices give label(3).
						updateText(billInvoice, invoiceCount);
					}
					for (ArcInvoiceDto billInvoiceDto : billInvoiceDtos) {
						DynamicObject invoiceQueryObj = billInvoiceDto.getQueryObj();
						if (null != invoiceQueryObj) {
							String invoiceNo = invoiceQueryObj.getString("invoice_no");
							TreeNode voucherinvoiceNode;
							// An invoice without a number gets a node whose id and text are both
							// the localized unknown-number label; others use the invoice record id
							// and code_sign as text.
							if (StringUtils.isEmpty(invoiceNo)) {
								voucherinvoiceNode = new TreeNode(billInvoice.getId(),
										ResManager.loadKDString("未知发票号", "VoucherDownloadTask_13", "eafc-fr"),
										ResManager.loadKDString("未知发票号", "VoucherDownloadTask_13", "eafc-fr"));
							} else {
								voucherinvoiceNode = new TreeNode(billInvoice.getId(), invoiceQueryObj.getString("id"),
										invoiceQueryObj.getString("eafc_file_code") + "_"
												+ invoiceQueryObj.getString("eafc_file_sign"));
							}
							// Layout "2" puts the invoice's files on its own node; layout "1" puts
							// them on the bill node, sharing the bill's name counter.
							if (radiogroupfield.equals("2")) {
								createTreeNodeFileInfo(voucherinvoiceNode, billInvoiceDto, nameCountMap,
										radiogroupfield);
							} else if (radiogroupfield.equals("1")) {
								createTreeNodeFileInfo(billNode, billInvoiceDto, nameCountMap, radiogroupfield);
							}
							billinvoiceList.add(voucherinvoiceNode);
						}
					}
				}
			}
			Set<ArcBankDto> billBankDtos = arcBillDto.getBillBanks();

			// 5-单据回单
			if (numberSet.contains("5")) {
				// Every receipt's files go onto the one receipt node (layout "2") or onto the bill
				// node (layout "1"); billBank is added to the list once per receipt, so the list
				// only signals that at least one existed.
				int bankCount = billBankDtos.size();
				if (bankCount > 0) {
					updateText(billBank, bankCount);
				}
				for (ArcBankDto billBankDto : billBankDtos) {
					DynamicObject bankQueryObj = billBankDto.getQueryObj();
					bankQueryObj.getString("eafc_file_sign");
					bankQueryObj.getString("eafc_file_code");
					if (radiogroupfield.equals("2")) {
						createTreeNodeFileInfo(billBank, billBankDto, nameCountMap, radiogroupfield);
					} else if (radiogroupfield.equals("1")) {
						createTreeNodeFileInfo(billNode, billBankDto, nameCountMap, radiogroupfield);
					}
					billBankList.add(billBank);
				}
			}
			// 7-单据附件
			if (numberSet.contains("7")) {
				// Attachments are the entry rows of type "2", as opposed to the type "1" own files
				// read by createTreeNodeFileInfo.
				DynamicObjectCollection entryFiles = billQueryObj.getDynamicObjectCollection(ENTRY_FILE);
				// 筛选文件类型为2的附件
				List<NodeFileInfo> fileInfoList = entryFiles.stream()
						.filter(item -> "2".equals(item.getString("eafc_filetype"))).map(item -> {
							// 文件地址
							String fileUrl = item.getString("eafc_fileurl");
							NodeFileInfo fileInfo = null;
							// Layout "2" names each file as the attachment label, "_" and the
							// stored file name, with no counter.
							if (radiogroupfield.equals("2")) {
								fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
										ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
												+ item.getString("eafc_filename"));
							} else if (radiogroupfield.equals("1")) {
								// Layout "1" uses the name without its last extension as the
								// counter key: the first "scan.pdf" stays label_scan.pdf (count
								// 0), a second becomes label_scan(1).pdf. A name with no dot, or
								// only a leading dot, keeps its whole text as the key.
								String fileName = item.getString("eafc_filename");
								int index = fileName.lastIndexOf(".");
								if (index > 0) {
									// 去除扩展名
									fileName = fileName.substring(0, index);
								}
								if (!nameCountMap.containsKey(fileName)) {
									nameCountMap.put(fileName, 0);
									fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
											ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
													+ item.getString("eafc_filename"));
								} else {
									nameCountMap.put(fileName, nameCountMap.getOrDefault(fileName, 0) + 1);
									fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
											ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
													+ fileName + "(" + nameCountMap.get(fileName) + ")" + "."
													+ StringUtil.getFileExt(item.getString("eafc_filename")));
								}
							}
							return fileInfo;
						}).collect(Collectors.toList());
				if (fileInfoList.size() > 0) {
					// Layout "2" stores the list on the attachment node and shows its size in the
					// label; layout "1" appends to the files already on the bill node.
					if (radiogroupfield.equals("2")) {
						updateText(billAppend, fileInfoList.size());
						TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) billAppend.getData();
						if (nodeDataDto == null) {
							nodeDataDto = new TreeNodeDataDto();
						}
						nodeDataDto.getFileInfoList().addAll(fileInfoList);
						billAppend.setData(nodeDataDto);
						billAppendList.add(billAppend);
					} else if (radiogroupfield.equals("1")) {
						TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) billNode.getData();
						if (nodeDataDto == null) {
							nodeDataDto = new TreeNodeDataDto();
						}
						nodeDataDto.getFileInfoList().addAll(fileInfoList);
						billNode.setData(nodeDataDto);
						billAppendList.add(billNode);
					}
				}
			}
		}

		// 单据节点下添加发票
		if (billinvoiceList.size() > 0) {
			// Category nodes go under the bill only in layout "2"; in layout "1" their files
			// already sit on billNode.
			if (radiogroupfield.equals("2")) {
				billNode.addChild(billInvoice);
				billInvoice.addChildren(billinvoiceList);
			}
		}
		// 单据节点下添加回单
		if (billBankList.size() > 0) {
			if (radiogroupfield.equals("2")) {
				billNode.addChild(billBank);
			}
		}
		// 单据节点下添加附件
		if (billAppendList.size() > 0) {
			if (radiogroupfield.equals("2")) {
				billNode.addChild(billAppend);
			}
		}
	}

	// 凭证自定义业务类型
	private void getVoucherCusBusType(BusinessTypeConfig businessConfig, ArcVoucherDto arcVoucherDto,Map<String,TreeNode> cusbusTreeNodeMap) {
		// Groups the voucher's custom business entries by business type and adds one child per
		// entry, labelled billname-billno, to that type's node from the map, with the entry count
		// in the node's label. An empty map means no custom types are configured, and nothing is
		// grouped.
		if (cusbusTreeNodeMap.isEmpty()) {
			return;
		}
		// 业务类型
		Map<String, List<ArcCustomBusDto>> cusBusMap = arcVoucherDto.getCustomBuss().stream()
				.collect(Collectors.groupingBy(item -> item.getBusinessType()));
		for (Map.Entry<String,List<ArcCustomBusDto>> entry : cusBusMap.entrySet()) {
			String cusBusKey = entry.getKey();
			List<ArcCustomBusDto> customBusDtos = entry.getValue();
			TreeNode cusBusNode = cusbusTreeNodeMap.get(cusBusKey);
			int cusBusCount = customBusDtos.size();
			if (cusBusCount > 0) {
				// Appends "(n)" directly instead of using updateText; the nodes are fresh for each
				// voucher, so the label is set once, e.g. "Type(2)".
				cusBusNode.setText(cusBusNode.getText() + "(" + cusBusCount + ")");
			}
			for (ArcCustomBusDto customBusDto : customBusDtos) {
				DynamicObject queryObj = customBusDto.getQueryObj();
				String queryId = queryObj.getString("id");
				String cusBusText =	queryObj.getString("eafc_billname") + "-" + queryObj.getString("eafc_billno");
				// The child id is the entry's record id; these nodes carry no file data of their
				// own.
				TreeNode customBusNode = new TreeNode(cusBusNode.getId(), queryId, cusBusText);
				cusBusNode.addChild(customBusNode);
			}
		}

	}

	private void pushFileInfo(TreeNode root) {
	}

	/**
	 * Appends file entries for one archive record to the node's TreeNodeDataDto, creating the DTO
	 * when the node has none, and stores it back. Invoices ("eafc_invoice") yield the main file
	 * plus up to three tax files; any other record yields one file per own-file entry row. In
	 * layout "1" names go through nameCountMap, so records landing on the same node should share
	 * one map.
	 */
	private void createTreeNodeFileInfo(TreeNode node, ArcBaseDto arcBaseDto, Map<String, Integer> nameCountMap,
			String radiogroupfield) {
		DynamicObject dynamicObject = arcBaseDto.getQueryObj();
		// 进行业务分类
		String formId = dynamicObject.getDynamicObjectType().getName();
		TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) node.getData();
		if (nodeDataDto == null) {
			nodeDataDto = new TreeNodeDataDto();
		}
		if ("eafc_invoice".equals(formId)) {
			// 发票
			// 从属性获得发票名称，发票文件
			String downloadUrl = dynamicObject.getString("download_url");
			String fileName = dynamicObject.getString("file_name");
			String ext = null;
			// The extension comes from the file name, or from the download URL when the name is
			// blank.
			if (StringUtil.isBlank(fileName)) {
				ext = StringUtil.getFileExt(downloadUrl);
			} else {
				ext = StringUtil.getFileExt(fileName);
			}
			NodeFileInfo fileInfo = null;
			// Each invoice file gets a distinct prefix (downloadUrl_, tax_pdf_url_, tax_ofd_url_,
			// tax_xml_url_), so files of one invoice have different counter keys and no suffixes
			// against each other.
			String invoiceName = "downloadUrl_" + dynamicObject.getString("eafc_file_code") + "_"
					+ dynamicObject.getString("eafc_file_sign");
			fileInfo = getInvoiceNodeFileInfo(nameCountMap, radiogroupfield, dynamicObject, downloadUrl, ext, fileInfo,
					invoiceName);

			nodeDataDto.getFileInfoList().add(fileInfo);
			// 发票的tax_pdf_url是否有值，若有值，则创建另一个文件放入nodeDataDto
			if (StringUtil.isNotBlank(dynamicObject.getString("eafc_tax_pdf_url"))) {
				String taxPdfUrl = dynamicObject.getString("eafc_tax_pdf_url");
				// The tax URLs pass through FileUtils.getRealPath, and the extension is taken from
				// that result; the main download URL is used as stored.
				taxPdfUrl = FileUtils.getRealPath(taxPdfUrl);
				String invoicePdfName = "tax_pdf_url_" + dynamicObject.getString("eafc_file_code") + "_"
						+ dynamicObject.getString("eafc_file_sign");
				NodeFileInfo filePdfInfo = null;
				filePdfInfo = getInvoiceNodeFileInfo(nameCountMap, radiogroupfield, dynamicObject, taxPdfUrl,
						StringUtil.getFileExt(taxPdfUrl), filePdfInfo, invoicePdfName);
				nodeDataDto.getFileInfoList().add(filePdfInfo);
			}
			// 发票的tax_ofd_url是否有值，若有值，则创建另一个文件放入nodeDataDto
			if (StringUtil.isNotBlank(dynamicObject.getString("eafc_tax_ofd_url"))) {
				String taxOfdUrl = dynamicObject.getString("eafc_tax_ofd_url");
				taxOfdUrl = FileUtils.getRealPath(taxOfdUrl);
				String invoiceOfdName = "tax_ofd_url_" + dynamicObject.getString("eafc_file_code") + "_"
						+ dynamicObject.getString("eafc_file_sign");
				NodeFileInfo fileOfdInfo = null;
				fileOfdInfo = getInvoiceNodeFileInfo(nameCountMap, radiogroupfield, dynamicObject, taxOfdUrl,
						StringUtil.getFileExt(taxOfdUrl), fileOfdInfo, invoiceOfdName);
				nodeDataDto.getFileInfoList().add(fileOfdInfo);
			}
			// 发票的tax_xml_url是否有值，若有值，则创建另一个文件放入nodeDataDto
			if (StringUtil.isNotBlank(dynamicObject.getString("eafc_tax_xml_url"))) {
				String taxXmlUrl = dynamicObject.getString("eafc_tax_xml_url");
				taxXmlUrl = FileUtils.getRealPath(taxXmlUrl);
				String invoiceXmlName = "tax_xml_url_" + dynamicObject.getString("eafc_file_code") + "_"
						+ dynamicObject.getString("eafc_file_sign");
				NodeFileInfo fileXmlInfo = null;
				fileXmlInfo = getInvoiceNodeFileInfo(nameCountMap, radiogroupfield, dynamicObject, taxXmlUrl,
						StringUtil.getFileExt(taxXmlUrl), fileXmlInfo, invoiceXmlName);
				nodeDataDto.getFileInfoList().add(fileXmlInfo);
			}
		} else {
			// 原始单据
			// 从分录获取eafc_entryfile[eafc_filetype=1]，可能存在多个附件的情况，需要区分单据号
			DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection(ENTRY_FILE);
			List<NodeFileInfo> fileInfoList = entryFiles.stream().filter(item -> "1".equals(item.getString("eafc_filetype"))).map(item -> {
					String fileUrl = item.getString("eafc_fileurl");
					NodeFileInfo fileInfo = null;
					// Voucher records (business number "PZ") are named business name_organisation
					// name_code_sign plus the entry's extension, with no counter, in either
					// layout.
					if (dynamicObject.get("eafc_business.number").equals("PZ")) {
						fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
								dynamicObject.getString("eafc_business.name") + "_"
										+ dynamicObject.getString("eafc_arcorg.name") + "_"
										+ dynamicObject.getString("eafc_file_code") + "_"
										+ dynamicObject.getString("eafc_file_sign") + "." + StringUtil.getFileExt(item.getString("eafc_filename")));
					} else {
						String name = dynamicObject.getString("eafc_file_code") + "_"
								+ dynamicObject.getString("eafc_file_sign");
						// Other records: layout "2" names business_code_sign.ext with no counter;
						// layout "1" counts the code_sign key, so a bill with two own PDFs gives
						// Biz_A_B.pdf then Biz_A_B(1).pdf.
						if (radiogroupfield.equals("2")) {
							fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
									dynamicObject.getString("eafc_business.name") + "_"
											+ name + "."
											+ StringUtil.getFileExt(item.getString("eafc_filename")));
						} else if (radiogroupfield.equals("1")) {
							if (!nameCountMap.containsKey(name)) {
								nameCountMap.put(name, 0);
								fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
										dynamicObject.getString("eafc_business.name") + "_" + name + "."
												+ StringUtil.getFileExt(item.getString("eafc_filename")));
							} else {
								nameCountMap.put(name, nameCountMap.getOrDefault(name, 0) + 1);
								fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
										dynamicObject.getString("eafc_business.name") + "_" + name + "(" + nameCountMap.get(name)
												+ ")." + StringUtil.getFileExt(item.getString("eafc_filename")));
							}
						}
					}
					return fileInfo;
			}).collect(Collectors.toList());
			// Appended rather than replaced, so several records placed on one node accumulate
			// their files.
			nodeDataDto.getFileInfoList().addAll(fileInfoList);
		}
		node.setData(nodeDataDto);
	}

	/**
	 * Builds the NodeFileInfo for one invoice file, named business name, "_", invoiceName, "." and
	 * ext. Layout "2" uses that name directly; layout "1" adds "(n)" from the second use of
	 * invoiceName on the shared counter, e.g. Biz_downloadUrl_A_B.pdf then
	 * Biz_downloadUrl_A_B(1).pdf. For any other layout value the passed-in fileInfo is returned
	 * unchanged.
	 */
	private NodeFileInfo getInvoiceNodeFileInfo(Map<String, Integer> nameCountMap, String radiogroupfield,
			DynamicObject dynamicObject, String downloadUrl, String ext, NodeFileInfo fileInfo, String invoiceName) {
		if (radiogroupfield.equals("2")) {
			fileInfo = new NodeFileInfo(fileService, this.markHelper, downloadUrl,
					dynamicObject.getString("eafc_business.name") + "_"
							+ invoiceName + "." + ext);
		} else if (radiogroupfield.equals("1")) {
			if (!nameCountMap.containsKey(invoiceName)) {
				nameCountMap.put(invoiceName, 0);
				fileInfo = new NodeFileInfo(fileService, this.markHelper, downloadUrl,
						dynamicObject.getString("eafc_business.name") + "_"
								+ invoiceName + "." + ext);
			} else {
				nameCountMap.put(invoiceName, nameCountMap.getOrDefault(invoiceName, 0) + 1);
				fileInfo = new NodeFileInfo(fileService, this.markHelper, downloadUrl,
						dynamicObject.getString("eafc_business.name") + "_"
								+ invoiceName + "(" + nameCountMap.get(invoiceName)
								+ ")." + ext);
			}
		}
		return fileInfo;
	}

	/**
	 * Writes the tree under a fresh local folder APP_NUMBERPATH/uuid, zips it, uploads the zip and
	 * returns the upload result; the folder is removed in finally whether or not the upload
	 * succeeded. EafcFileException is thrown when the tree folder or the zip is missing, or when
	 * the zip exceeds the service's upload limit, so execute records that message.
	 */
	private String saveFile(TreeNode root) throws Exception {
		// 临时目录名
		String uuid = UUID.randomUUID().toString();
		String rootName = root.getText();
		// 确认文件根目录，创建APP_NUMBERPATH + UUID 文件夹
		String tmpDirPath = APP_NUMBERPATH + File.separator + uuid;
		File tmpDir = FileUtils.createNewFile(tmpDirPath);
		tmpDir.mkdirs();
		InputStream zipIn = null;
		try {
			// 本地文件保存路径、zip路径，为tmpDirPath下级目录
			String tempFilePath = tmpDirPath + File.separator + TEMP_FILE_PATH;
			String tempZipPath = tmpDirPath + File.separator + TEMP_ZIP_PATH;
			FileHelper fileHelper = new FileHelper(tempFilePath);
			// The returned folder is checked next; if it does not exist the export fails with its
			// absolute path in the message.
			File tmpFileDir = fileHelper.createFileByTree(root); // tempFilePath + rootpath
			// 文件保存失败
			if (!tmpFileDir.exists()) {
			    throw new EafcFileException(ResManager.loadKDString("临时文件生成失败,路径:", "VoucherDownloadTask_12", "eafc-fr") + tmpFileDir.getAbsolutePath());
            }
			File zipDir = FileUtils.createNewFile(tempZipPath);
			zipDir.mkdirs();
			// The zip is named after the root text, so the downloaded file carries the export
			// title, date and time-of-day number.
			String rootNameZipPath = tempZipPath + File.separator + rootName + ".zip";
			// 文件树，生成压缩文件
			logger.info("saveFile:" + tmpFileDir.getAbsolutePath());
			// tempZipPath + 根名称zip
			ZipUtils.zipFiles(tmpFileDir.getAbsolutePath(), rootNameZipPath);
			File zipFile = FileUtils.createNewFile(rootNameZipPath);
            long maxUploadSize = fileService.maxUploadSize();
            if (!zipFile.exists()) {
				throw new EafcFileException(ResManager.loadKDString("zip 生成失败", "VoucherDownloadTask_9", "eafc-fr"));
			}
			// Compared in bytes with the file service's limit; an oversized zip fails the task,
			// with the limit in the message.
			if (zipFile.length() > maxUploadSize) {
				throw new EafcFileException(ResManager.loadKDString("最大上传文件大小为:", "VoucherDownloadTask_10", "eafc-fr") + maxUploadSize +
						ResManager.loadKDString("b,不能超过该大小,建议分批上传!", "VoucherDownloadTask_11", "eafc-fr"));
			}
			zipIn = Files.newInputStream(zipFile.toPath());
			// A new UUID folder per upload keeps paths distinct; the item is also flagged to
			// create a new file when the path already exists.
			String attachmentUrl = fileserver_save_path + UUID.randomUUID().toString() + "/" + zipFile.getName();
			// 上传到附件服务器
			FileItem fileItem = new FileItem(zipFile.getName(), attachmentUrl, zipIn);
			fileItem.setCreateNewFileWhenExists(true);
			return fileService.upload(fileItem);
		} finally {
			// The stream is closed before cleanup so the zip is released before its temporary
			// folder is removed.
			if (zipIn != null) {
				zipIn.close();
			}
			if (tmpDir.exists()) {
				FileUtils.removeChildrenSafe(APP_NUMBERPATH, tmpDir);
			}
		}
	}

	/**
	 * 构建凭证类型-期间-凭证号节点路径
	 * 
	 * @param root
	 * @param arcBaseDto
	 * @return
	 */
	private TreeNode createNodeChild(TreeNode root, ArcBaseDto arcBaseDto) {
		DynamicObject dynamicObject = arcBaseDto.getQueryObj();
		String voucherType = dynamicObject.getString("eafc_voucher_type");
		Date period = dynamicObject.getDate("eafc_period");
		String vouchernum = dynamicObject.getString("eafc_vouchernum");
		// 一级凭证类型,在root下
		List<TreeNode> vouTypeChilds = root.getChildren() == null ? new ArrayList<>() : root.getChildren();
		Optional<TreeNode> vouTypeChildOpt = vouTypeChilds.stream().filter(item -> voucherType.equals(item.getText()))
				.findFirst();
		// A missing level is created with a random UUID id and added to its parent, so node ids
		// differ between runs.
		TreeNode vouTypeChild = vouTypeChildOpt.orElseGet(() -> {
			TreeNode node = new TreeNode(ROOTID, UUID.randomUUID().toString(), voucherType);
			root.addChild(node);
			return node;
		});
		// 二级期间,在一级节点下生成
		List<TreeNode> periodChilds = vouTypeChild.getChildren() == null ? new ArrayList<>()
				: vouTypeChild.getChildren();
		// 期间使用凭证的期间
		String periodFormat = DateUtils.formatDate(period, "yyyy-MM");
		StringBuilder periodText = new StringBuilder(voucherType);
		periodText.append("_").append(periodFormat);
		Optional<TreeNode> periodChildOpt = periodChilds.stream()
				.filter(item -> periodText.toString().equals(item.getText())).findFirst();
		TreeNode periodChild = periodChildOpt.orElseGet(() -> {
			TreeNode node = new TreeNode(vouTypeChild.getId(), UUID.randomUUID().toString(), periodText.toString());
			vouTypeChild.addChild(node);
			return node;
		});
		// 三级凭证号,在二级节点下生成
		List<TreeNode> vouchernumChilds = periodChild.getChildren() == null ? new ArrayList<>()
				: periodChild.getChildren();
		// Each label extends its parent's text. With type "T" and number "12", the three levels
		// read "T", "T_yyyy-MM" and "T_yyyy-MM_12", where yyyy-MM is the voucher's period.
		String vouchernumText = periodText + "_" + vouchernum;
		Optional<TreeNode> vouchernumChildOpt = vouchernumChilds.stream()
				.filter(item -> vouchernumText.equals(item.getText())).findFirst();
		// Returns the number-level node, where execute and the helpers attach the voucher's files
		// and category folders.
		return vouchernumChildOpt.orElseGet(() -> {
			TreeNode node = new TreeNode(periodChild.getId(), UUID.randomUUID().toString(), vouchernumText);
			periodChild.addChild(node);
			return node;
		});
	}

	/**
	 * Adds the voucher's receipt files. The receipt count goes into the category label, and each
	 * receipt's files go onto that node in layout "2" or onto billRoot in layout "1". The node is
	 * added to bankList once per receipt; execute only checks that the list is non-empty before
	 * attaching it.
	 */
	private void getBank(ArcVoucherDto arcVoucherDto, List<TreeNode> bankList, TreeNode bank, String radiogroupfield,
			TreeNode billRoot, Map<String, Integer> nameCountMap) {
		Set<ArcBankDto> voucherBankDtos = arcVoucherDto.getVoucherBanks();
		int bankCount = voucherBankDtos.size();
		if (bankCount > 0) {
			updateText(bank, bankCount);
		}
		for (ArcBankDto voucherBankDto : voucherBankDtos) {
			DynamicObject queryObj = voucherBankDto.getQueryObj();
			queryObj.getString("eafc_file_sign");
			queryObj.getString("eafc_file_code");
			if (radiogroupfield.equals("2")) {
				createTreeNodeFileInfo(bank, voucherBankDto, nameCountMap, radiogroupfield);
			} else if (radiogroupfield.equals("1")) {
				createTreeNodeFileInfo(billRoot, voucherBankDto, nameCountMap, radiogroupfield);
			}
			bankList.add(bank);
		}
	}

	/**
	 * Creates one child node per voucher invoice that has a query object and collects them in
	 * voucherinvoiceList, which execute attaches under voucherInvoice in layout "2". In layout "1"
	 * the invoice files go onto billRoot, sharing the voucher's name counter.
	 */
	private void getVoucherInvoice(ArcVoucherDto arcVoucherDto, List<TreeNode> voucherinvoiceList,
			TreeNode voucherInvoice, String radiogroupfield, TreeNode billRoot, Map<String, Integer> nameCountMap) {
		Set<ArcInvoiceDto> voucherInvoiceDtos = arcVoucherDto.getVoucherInvoices();
		int invoiceCount = voucherInvoiceDtos.size();
		if (invoiceCount > 0) {
			updateText(voucherInvoice, invoiceCount);
		}
		for (ArcInvoiceDto voucherInvoiceDto : voucherInvoiceDtos) {
			DynamicObject queryObj = voucherInvoiceDto.getQueryObj();
			// 每张发票一个节点，用于区分同一凭证下的多张发票
			if (null != queryObj) {
				String invoiceNo = queryObj.getString("invoice_no");
				TreeNode voucherinvoiceNode;
				// Invoices without a number use the localized unknown-number text as both id and
				// label; the others use the invoice record id, labelled code_sign.
				if (StringUtils.isEmpty(invoiceNo)) {
					voucherinvoiceNode = new TreeNode(voucherInvoice.getId(),
							ResManager.loadKDString("未知发票号", "VoucherDownloadTask_13", "eafc-fr"),
							ResManager.loadKDString("未知发票号", "VoucherDownloadTask_13", "eafc-fr"));
				} else {
					voucherinvoiceNode = new TreeNode(voucherInvoice.getId(), queryObj.getString("id"),
							queryObj.getString("eafc_file_code") + "_" + queryObj.getString("eafc_file_sign"));
				}
				if (radiogroupfield.equals("2")) {
					createTreeNodeFileInfo(voucherinvoiceNode, voucherInvoiceDto, nameCountMap, radiogroupfield);
				} else if (radiogroupfield.equals("1")) {
					createTreeNodeFileInfo(billRoot, voucherInvoiceDto, nameCountMap, radiogroupfield);
				}
				voucherinvoiceList.add(voucherinvoiceNode);
			}
		}
	}

	/**
	 * Collects the voucher's attachments (entry rows of type "2") as NodeFileInfo. Layout "2"
	 * stores them on the attachment category node and counts them in its label; layout "1" appends
	 * them to billRoot with counter suffixes. Either way one node is added to the list, which
	 * execute only tests for emptiness.
	 */
	private void getVoucherAppend(ArcVoucherDto arcVoucherDto, List<TreeNode> voucherAppendLit, TreeNode voucherAppend,
			String radiogroupfield, TreeNode billRoot, Map<String, Integer> nameCountMap) {
		DynamicObject dynamicObject = arcVoucherDto.getQueryObj();
		DynamicObjectCollection entryFiles = dynamicObject.getDynamicObjectCollection(ENTRY_FILE);
		// 筛选文件类型为2的附件
		List<NodeFileInfo> fileInfoList = entryFiles.stream()
				.filter(item -> "2".equals(item.getString("eafc_filetype"))).map(item -> {
					// 文件地址
					String fileUrl = item.getString("eafc_fileurl");
					NodeFileInfo fileInfo = null;
					if (radiogroupfield.equals("2")) {
						fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
								ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
										+ item.getString("eafc_filename"));
					} else if (radiogroupfield.equals("1")) {
						String fileName = item.getString("eafc_filename");
						// Counter key is the name without its last extension: "a.pdf" twice gives
						// label_a.pdf then label_a(1).pdf.
						int index = fileName.lastIndexOf(".");
						if (index > 0) {
							// 去除扩展名
							fileName = fileName.substring(0, index);
						}
						if (!nameCountMap.containsKey(fileName)) {
							nameCountMap.put(fileName, 0);
							fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
									ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
											+ item.getString("eafc_filename"));
						} else {
							nameCountMap.put(fileName, nameCountMap.getOrDefault(fileName, 0) + 1);
							fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
									ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
											+ fileName + "(" + nameCountMap.get(fileName) + ")" + "."
											+ StringUtil.getFileExt(item.getString("eafc_filename")));
						}
					}
					return fileInfo;
				}).collect(Collectors.toList());
		if (fileInfoList.size() > 0) {
			if (radiogroupfield.equals("2")) {
				updateText(voucherAppend, fileInfoList.size());
				TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) voucherAppend.getData();
				if (nodeDataDto == null) {
					nodeDataDto = new TreeNodeDataDto();
				}
				nodeDataDto.getFileInfoList().addAll(fileInfoList);
				voucherAppend.setData(nodeDataDto);
				voucherAppendLit.add(voucherAppend);
			} else if (radiogroupfield.equals("1")) {
				TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) billRoot.getData();
				if (nodeDataDto == null) {
					nodeDataDto = new TreeNodeDataDto();
				}
				nodeDataDto.getFileInfoList().addAll(fileInfoList);
				billRoot.setData(nodeDataDto);
				voucherAppendLit.add(billRoot);
			}
		}
	}

	/**
	 * Voucher-mode bill handling: adds one node per linked bill under the bill category node, then
	 * for each bill its own files ("1"), invoices ("6"), receipts ("5") and attachments ("7"). In
	 * layout "1" every file goes onto billRoot; in layout "2" files sit on the bill node or its
	 * category children.
	 */
	private void getBillInfo(ArcVoucherDto arcVoucherDto, List<TreeNode> billList, TreeNode bill,
			Set<String> numberSet, String radiogroupfield, TreeNode billRoot, Map<String, Integer> nameCountMap) {
		// 1-单据
		Set<ArcBillDto> voucherBillDtos = arcVoucherDto.getVoucherBills();
		int count = voucherBillDtos.size();
		// The label shows the bill count when "1" is chosen and "(0)" otherwise, though the bill
		// nodes are still added to carry related documents.
		if (count > 0) {
			if (numberSet.contains("1")) {
				updateText(bill, count);
			} else {
				updateText(bill, 0);
			}
		}
		// 单据名称数量的映射
		Map<String, Integer> billNameCountMap = new HashMap<>();
		for (ArcBillDto voucherBillDto : voucherBillDtos) {
			// 在单据节点下添加发票
			List<TreeNode> billinvoiceList = new ArrayList<>();
			// 在单据节点下添回单
			List<TreeNode> billBankList = new ArrayList<>();
			// 在单据节点下添加附件 单据-附件
			List<TreeNode> billAppendList = new ArrayList<>();
			// 单据-发票
			TreeNode billInvoice = new TreeNode(bill.getId(),
					arcVoucherDto.getId().toString() + "billInvoice",
					ResManager.loadKDString("单据-发票", "VoucherDownloadTask_3", "eafc-fr"));
			// 单据-回单
			TreeNode billBank = new TreeNode(bill.getId(),
					arcVoucherDto.getId().toString() + "billBank",
					ResManager.loadKDString("单据-回单", "VoucherDownloadTask_4", "eafc-fr"));
			// 单据-附件
			TreeNode billAppend = new TreeNode(bill.getId(),
					arcVoucherDto.getId().toString() + "billAppend",
					ResManager.loadKDString("单据-附件", "VoucherDownloadTask_14", "eafc-fr"));
			DynamicObject queryObj = voucherBillDto.getQueryObj();
			Long billId = queryObj.getLong("id");
			// 单据名字
			String billName = queryObj.getString("eafc_file_code") + "_" + queryObj.getString("eafc_file_sign");
			TreeNode billNode = null;
			// Same scheme as bill mode: a second bill named "A_B" under this voucher becomes
			// "A_B(1)"; the node id is the bill id plus "_voucherBill".
			if (!billNameCountMap.containsKey(billName)) {
				billNameCountMap.put(billName, 0);
				billNode = new TreeNode(bill.getId(), billId.toString() + "_" + "voucherBill", billName);
			} else {
				billNameCountMap.put(billName, billNameCountMap.getOrDefault(billName, 0) + 1);
				billNode = new TreeNode(bill.getId(), billId.toString() + "_" + "voucherBill",
						billName + "(" + billNameCountMap.get(billName) + ")");
			}
			// A bill's own files are added only when "1" is chosen; its related documents depend
			// on their own codes.
			if (numberSet.contains("1")) {
				if (radiogroupfield.equals("2")) {
					createTreeNodeFileInfo(billNode, voucherBillDto, nameCountMap, radiogroupfield);
				} else if (radiogroupfield.equals("1")) {
					createTreeNodeFileInfo(billRoot, voucherBillDto, nameCountMap, radiogroupfield);
				}
			}
			bill.addChild(billNode);
			// A zero bill id skips the bill's invoices, receipts and attachments.
			if (billId != 0) {
				Set<ArcInvoiceDto> billInvoiceDtos = voucherBillDto.getBillInvoices();
				if (billInvoiceDtos != null) {
					// 6-单据发票
					if (numberSet.contains("6")) {
						int invoiceCount = billInvoiceDtos.size();
						if (invoiceCount > 0) {
							updateText(billInvoice, invoiceCount);
						}
						for (ArcInvoiceDto billInvoiceDto : billInvoiceDtos) {
							DynamicObject invoiceQueryObj = billInvoiceDto.getQueryObj();
							if (null != invoiceQueryObj) {
								String invoiceNo = invoiceQueryObj.getString("invoice_no");
								TreeNode voucherinvoiceNode;
								if (StringUtils.isEmpty(invoiceNo)) {
									voucherinvoiceNode = new TreeNode(billInvoice.getId(),
											ResManager.loadKDString("未知发票号", "VoucherDownloadTask_13", "eafc-fr"),
											ResManager.loadKDString("未知发票号", "VoucherDownloadTask_13", "eafc-fr"));
								} else {
									voucherinvoiceNode = new TreeNode(billInvoice.getId(), invoiceQueryObj.getString("id"),
											invoiceQueryObj.getString("eafc_file_code") + "_"
													+ invoiceQueryObj.getString("eafc_file_sign"));
								}
								if (radiogroupfield.equals("2")) {
									createTreeNodeFileInfo(voucherinvoiceNode, billInvoiceDto, nameCountMap,
											radiogroupfield);
								} else if (radiogroupfield.equals("1")) {
									createTreeNodeFileInfo(billRoot, billInvoiceDto, nameCountMap, radiogroupfield);
								}
								billinvoiceList.add(voucherinvoiceNode);
							}
						}
					}
				}
				Set<ArcBankDto> billBankDtos = voucherBillDto.getBillBanks();

				// 5-单据回单
				if (numberSet.contains("5")) {
					// Receipt files land on the single receipt node or on billRoot; billBank is
					// added once per receipt, so the list only marks presence.
					int bankCount = billBankDtos.size();
					if (bankCount > 0) {
						updateText(billBank, bankCount);
					}
					for (ArcBankDto billBankDto : billBankDtos) {
						DynamicObject bankQueryObj = billBankDto.getQueryObj();
						bankQueryObj.getString("eafc_file_sign");
						bankQueryObj.getString("eafc_file_code");
						if (radiogroupfield.equals("2")) {
							createTreeNodeFileInfo(billBank, billBankDto, nameCountMap, radiogroupfield);
						} else if (radiogroupfield.equals("1")) {
							createTreeNodeFileInfo(billRoot, billBankDto, nameCountMap, radiogroupfield);
						}
						billBankList.add(billBank);
					}
				}
				// 7-单据附件
				if (numberSet.contains("7")) {
					DynamicObjectCollection entryFiles = queryObj.getDynamicObjectCollection(ENTRY_FILE);
					// 筛选文件类型为2的附件
					List<NodeFileInfo> fileInfoList = entryFiles.stream()
							.filter(item -> "2".equals(item.getString("eafc_filetype"))).map(item -> {
								// 文件地址
								String fileUrl = item.getString("eafc_fileurl");
								NodeFileInfo fileInfo = null;
								if (radiogroupfield.equals("2")) {
									fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
											ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
													+ item.getString("eafc_filename"));
								} else if (radiogroupfield.equals("1")) {
									// Layout "1": counter key is the file name without its last
									// extension, shared with every other name on billRoot.
									String fileName = item.getString("eafc_filename");
									int index = fileName.lastIndexOf(".");
									if (index > 0) {
										// 去除扩展名
										fileName = fileName.substring(0, index);
									}
									if (!nameCountMap.containsKey(fileName)) {
										nameCountMap.put(fileName, 0);
										fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
												ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
														+ item.getString("eafc_filename"));
									} else {
										nameCountMap.put(fileName, nameCountMap.getOrDefault(fileName, 0) + 1);
										fileInfo = new NodeFileInfo(fileService, this.markHelper, fileUrl,
												ResManager.loadKDString("附件", "VoucherDownloadTask_16", "eafc-fr") + "_"
														+ fileName + "(" + nameCountMap.get(fileName) + ")" + "."
														+ StringUtil.getFileExt(item.getString("eafc_filename")));
									}
								}
								return fileInfo;
							}).collect(Collectors.toList());
					if (fileInfoList.size() > 0) {
						// Layout "2" keeps the list on the bill's attachment node with a count
						// label; layout "1" appends it to billRoot.
						if (radiogroupfield.equals("2")) {
							updateText(billAppend, fileInfoList.size());
							TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) billAppend.getData();
							if (nodeDataDto == null) {
								nodeDataDto = new TreeNodeDataDto();
							}
							nodeDataDto.getFileInfoList().addAll(fileInfoList);
							billAppend.setData(nodeDataDto);
							billAppendList.add(billAppend);
						} else if (radiogroupfield.equals("1")) {
							TreeNodeDataDto nodeDataDto = (TreeNodeDataDto) billRoot.getData();
							if (nodeDataDto == null) {
								nodeDataDto = new TreeNodeDataDto();
							}
							nodeDataDto.getFileInfoList().addAll(fileInfoList);
							billRoot.setData(nodeDataDto);
							billAppendList.add(billRoot);
						}
					}
				}
			}

			// 单据节点下添加发票
			if (billinvoiceList.size() > 0) {
				// Unlike buildBillRootChilld, these category nodes are attached in both layouts
				// whenever their list is non-empty.
				billNode.addChild(billInvoice);
				billInvoice.addChildren(billinvoiceList);
			}
			// 单据节点下添加回单
			if (billBankList.size() > 0) {
				billNode.addChild(billBank);
			}
			// 单据节点下添加附件
			if (billAppendList.size() > 0) {
				billNode.addChild(billAppend);
			}
		}
	}

	/**
	 * Sets a "(n)" count at the end of a label: an existing trailing "(digits)" is replaced,
	 * otherwise one is appended. E.g. "Invoices" with 3 gives "Invoices(3)", and a second call
	 * with 5 gives "Invoices(5)", not "Invoices(3)(5)". The parameter holds any count, not only
	 * invoices.
	 */
	private static void updateText(TreeNode node, int invoiceCount) {
		String originalText = node.getText();
		if (originalText.matches(".*\\(\\d+\\)$")) {
			String newText = originalText.replaceAll("\\(\\d+\\)$", "(" + invoiceCount + ")");
			node.setText(newText);
		} else {
			node.setText(originalText + "(" + invoiceCount + ")");
		}
	}

}
