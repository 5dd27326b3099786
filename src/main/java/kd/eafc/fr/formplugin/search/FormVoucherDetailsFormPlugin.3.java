package kd.eafc.fr.formplugin.search;
import com.alibaba.fastjson.JSONArray;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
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
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.service.PrintShieldService;
import kd.eafc.common.service.impl.FilePrintServiceImpl;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.TreeNodeUtil;
import kd.eafc.fr.common.constant.FileViewTreeEnum;

/**
 * 档案查询---查档详情
 */
public class FormVoucherDetailsFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
		TreeNodeCheckListener, CountDownListener, FilterContainerInitListener,
		AfterBindDataListener, AfterSearchClickListener, HyperLinkClickListener, UploadListener, SearchEnterListener {

	/**
	 * 添加附件
	 */
	public void selectFileToAdd() {
		TreeView treeView = getControl("eafc_treeviewap");
		// 获取树的状态
		TreeView.TreeState treeState = treeView.getTreeState();
		// 获取当前焦点节点的信息
		Map<String, Object> focusNodeMap = treeState.getFocusNode();
		String id = (String) focusNodeMap.get("id");
		// Tree node ids carry the record id after an underscore. Ids without one are group nodes
		// and cannot take attachments.
		if (!id.contains("_")) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要添加附件的数据！", "FormVoucherDetailsFormPlugin_9", "eafc-fr", new Object[0]));
			return;
		}
		// Only the segment between the first and second underscore is used, so "a_12_3" gives
		// "12". Non-digit segments fall through to the final tip, and a digit string beyond the
		// Long range makes Long.valueOf throw.
		String strings = id.split("_")[1];
		if (strings.matches("\\d+")) {
			Long fid = Long.valueOf(strings);
			// 根据当前选中节点的父节点是否发票、影像判断是否禁止添加附件--其他分类类型均可添加附件
			String parentid = (String) focusNodeMap.get("parentid");
			boolean isInvoice=false;
			// The parent id decides what the node is. Attachment children are rejected first, and
			// root children need a lookup because an invoice can sit directly under the root.
			if(parentid.contains("Append")){
				getView().showTipNotification(ResManager.loadKDString("该页面仅可选择凭证或单据进行附件的补充", "FormVoucherDetailsFormPlugin_10", "eafc-fr", new Object[0]));
				return;
			}else if(parentid.contains("root")){
				//判断是否为发票
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_invoice", "eafc_business.number", new QFilter[]{new QFilter("id", "=", fid)});
				// A root child counts as an invoice only when its invoice record exists and its
				// business number is "FP".
				if(dynamicObjects.length>0){
					if(dynamicObjects[0].getString("eafc_business.number").equals("FP")){
						isInvoice = true;
					}
				}
			}
			if (parentid.contains("Invoice") || parentid.contains("Image") || isInvoice) {
				getView().showTipNotification(ResManager.loadKDString("该页面仅可选择凭证或单据进行附件的补充", "FormVoucherDetailsFormPlugin_10", "eafc-fr", new Object[0]));
				return;
			}
			// 查询关联附件
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill",
					"id,eafc_business.number", new QFilter[] { new QFilter("eafc_entryfile.id", "=", fid) });
			// fid is a file entry id, so this finds the bill that owns the entry. No owner stops
			// here; several owners only warn, and the first row is used.
			if (dynamicObjects.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("该文件不存在！", "FormVoucherDetailsFormPlugin_11", "eafc-fr", new Object[0]));
				return;
			} else if (dynamicObjects.length > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("该文件存在多个！", "FormVoucherDetailsFormPlugin_12", "eafc-fr", new Object[0]));
			}
			// 根据分类类型匹配打开录入界面--如果选中的节点为凭证--打开凭证录入界面--单据则打开对应的单据录入界面
			if (dynamicObjects[0].getString("eafc_business.number").equals("PZ")) {
				// fid is replaced by the owning bill's id, so the entry form opens the bill rather
				// than the file entry.
				fid = (Long) dynamicObjects[0].get("id");
				openAddForm("PZ", fid);
			} else if (dynamicObjects[0].getString("eafc_business.number").equals("DY")) {
				fid = (Long) dynamicObjects[0].get("id");
				openAddForm("DY", fid);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("该页面仅可选择凭证或单据进行附件的补充", "FormVoucherDetailsFormPlugin_10", "eafc-fr", new Object[0]));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要添加附件的数据！", "FormVoucherDetailsFormPlugin_9", "eafc-fr", new Object[0]));
		}
	}

	/**
	 * busNum is "PZ" or "DY" from the only caller. Any other value leaves entityTypeId and the
	 * form id unset.
	 */
	private void openAddForm(String busNum, Object id) {
		Long arcOrgId = PageUtils.getViewFilterOrgId(getView());
		BusinessTypeConfig typeConfig = new BusinessTypeConfig();
		BusinessTypeDto businessTypeDto = typeConfig.getBusinessObjByBusNum(busNum);
		if(businessTypeDto==null){
			this.getView().showTipNotification(ResManager.loadKDString("无法获取当前分类类型", "FormVoucherDetailsFormPlugin_13", "eafc-fr", new Object[0]));
			return;
		}
		String entityTypeId = null;
		if (busNum.equals("PZ")) {
			entityTypeId = "eafc_voucher";
		} else if (busNum.equals("DY")) {
			entityTypeId = "eafc_bill";
		}
		// The parameter is always a BillShowParameter, which makes the cast below hold.
		FormShowParameter bsp = null;
		bsp = new BillShowParameter();
		if (null != id) {
			((BillShowParameter) bsp).setPkId(id);
		}
		if (busNum.equals("PZ")) {
			bsp.setFormId("eafc_voucher_sort_file");
		} else if (busNum.equals("DY")) {
			bsp.setFormId("eafc_bill_sort_file");
		}
		bsp.setHasRight(true);
		bsp.setCustomParam("HAS_RIGHT_PERM_ENTITY", entityTypeId);
		bsp.setCustomParam("NEW_FORM_FOCUS_ORG", arcOrgId);
		// 设置参数 添加档案
		bsp.setCustomParam("eafc_add_file", "1");
		bsp.setCaption(ResManager.loadKDString("附件列表", "FormVoucherDetailsFormPlugin_14", "eafc-fr", new Object[0]));
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		// The new status may be downgraded to view further down once the record's source system is
		// known.
		bsp.setStatus(OperationStatus.ADDNEW);
		// The callback key matches the "eafc_add_file" custom parameter, so the close handler can
		// tell this form apart.
		bsp.setCloseCallBack(new CloseCallBack(this, "eafc_add_file"));

		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("350");
		styleCss.setWidth("700");
		bsp.getOpenStyle().setInlineStyleCss(styleCss);
		// Records from the transfer-receive source open read-only. The comparison is against the
		// localized text, so it matches only when the stored value equals the text in the current
		// language.
		if (Objects.nonNull(id)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityTypeId);
			if (Objects.nonNull(dynamicObject) && dynamicObject.containsProperty("eafc_source_system")) {
				String sourceSystem = dynamicObject.getString("eafc_source_system");
				if (ResManager.loadKDString("移交接收", "FormVoucherDetailsFormPlugin_15", "eafc-fr", new Object[0])
						.equals(sourceSystem)) {
					bsp.setStatus(OperationStatus.VIEW);
				}
			}
		}
		bsp.setShowTitle(true);
		this.getView().showForm(bsp);
	}

	/**
	 * 查档--档案关系
	 */
	public void checkRelation() {
		TreeView treeView = this.getControl("eafc_treeviewap");
		// 获取树的状态
		TreeView.TreeState treeState = treeView.getTreeState();
		// 获取当前焦点节点的信息
		Map<String, Object> focusNodeMap = treeState.getFocusNode();
		String id = (String) focusNodeMap.get("id");
		if (!id.contains("_")) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要查看关系的数据！", "FormVoucherDetailsFormPlugin_16", "eafc-fr", new Object[0]));
			return;
		}
		String strings = id.split("_")[1];
		if (strings.matches("\\d+")) {
			Long fid = Long.valueOf(strings);
			// 根据当前选中节点的父节点是否附件、影像判断是否禁止查看档案关系
			String parentid = (String) focusNodeMap.get("parentid");
			boolean isInvoice=false;
			// Attachment children never have relations. Image children are allowed only when the
			// id is also an invoice record.
			if(parentid.contains("Append")){
				getView().showTipNotification(ResManager.loadKDString("仅可选择单据封面、记账凭证、银行回单、发票查看档案关系", "FormVoucherDetailsFormPlugin_17", "eafc-fr", new Object[0]));
				return;
			}else if(parentid.contains("Image")){
				DynamicObject[] invoiceObjects = BusinessDataServiceHelper.load("eafc_invoice",
						"id", new QFilter[] { new QFilter("id", "=", fid) });
				if(invoiceObjects!=null && invoiceObjects.length>0){
					isInvoice = true;
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("影像文件不支持查看关系", "FormVoucherDetailsFormPlugin_70", "eafc-fr", new Object[0]));
					return;
				}
			}
			//是否为发票
			if (parentid.contains("root")) {
				//判断是否为发票
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_invoice", "eafc_business.number", new QFilter[]{new QFilter("id", "=", fid)});
				if (dynamicObjects.length > 0) {
					if (dynamicObjects[0].getString("eafc_business.number").equals("FP")) {
						isInvoice = true;
					}
				}
			}
			// 页面跳转--根据fid查看是否有对应的档案
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eafc_archival_relation");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Invoices pass their own id with "FP". Everything else is resolved to the owning bill
			// id and passed with "NOFP", which the relation page uses to choose its lookup.
			if (parentid.contains("Invoice") || isInvoice) {
				// 直接将发票id传入
				formShowParameter.setCustomParam("fid", fid);
				//业务类型
				formShowParameter.setCustomParam("businessType","FP");
			} else {
				// 查询关联附件--通过businessType标识在打开页面进行判断
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_base_bill", "id",
						new QFilter[]{new QFilter("eafc_entryfile.id", "=", fid)});
				// As in selectFileToAdd, a missing owner stops, and duplicates only warn before
				// the first is used.
				if (dynamicObjects.length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("该文件不存在！", "FormVoucherDetailsFormPlugin_11", "eafc-fr", new Object[0]));
					return;
				} else if (dynamicObjects.length > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("该文件存在多个！", "FormVoucherDetailsFormPlugin_12", "eafc-fr", new Object[0]));
				}
				fid = (Long) dynamicObjects[0].get("id");
				formShowParameter.setCustomParam("fid", fid);
				formShowParameter.setCustomParam("businessType","NOFP");
			}
			this.getView().showForm(formShowParameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要查看关系的数据！", "FormVoucherDetailsFormPlugin_16", "eafc-fr", new Object[0]));
		}
	}

	private void printFiles() {
		// A new set is made on every call and handed to the print service, so nothing is carried
		// over between print requests.
		Set<String> printHashes = Collections.synchronizedSet(new HashSet<>());
		TreeView treeView = this.getView().getControl("eafc_treeviewap");
		TreeView.TreeState treeState = treeView.getTreeState();
		treeState.getCheckedNodes();
		treeState.getSelectedNodes();
		treeState.getSelectedNodeId();
		List<String> checkedNodeIds = treeState.getCheckedNodeIds();
		TreeNode rootNode = getCacheRootNode();
		// When no node is checked, the focused node is printed instead. A blank focus leaves the
		// list empty.
		if (checkedNodeIds.isEmpty()) {
			//获取焦点ID
			String focusNodeId = treeState.getFocusNodeId();
			if (StringUtil.isNotBlank(focusNodeId)) {
				checkedNodeIds.add(focusNodeId);
			}
		}
		//按选中ID获取树节点
		List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
		List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
		for (TreeNode treeNode : treeNodes) {
			String type = treeNode.getType();
			FileViewTreeEnum fileViewTreeEnum = FileViewTreeEnum.getEnumByType(type);
			//获取数据id
			String primaKeyStr = treeNode.getId();
			// The text after the first underscore is the key, e.g. "x_77" gives "77". An id
			// without an underscore is kept whole, since indexOf returns -1 and the start becomes
			// 0.
			primaKeyStr=primaKeyStr.substring(primaKeyStr.indexOf("_")+1);
			//判断是否可点击--
			if (checkClickItem(primaKeyStr)) {
				Long primaKey = Long.parseLong(primaKeyStr);
				DynamicObject fileObject = null;
				//调用打印
				FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
				//发票与非发票分别设置表单
				if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
						|| treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
					fileDto.setPk(primaKey);
					fileDto.setFormId("eafc_invoice");
				} else {
					fileDto.setPk(primaKey);
					fileDto.setFormId("eafc_base_bill");
				}
				fileDtoList.add(fileDto);
			}
		}
		RequestContext context = RequestContext.get();
		long orgId = context.getOrgId();
		long userId = context.getCurrUserId();
		String waterMarkJson = (String) getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_JSON");
		String waterMarkRemark = (String) getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_REMARK");
		Object waterMarkUserIdObj = getView().getFormShowParameter().getCustomParam("PARAM_WATERMASK_USER");
		Long waterMarkUserId = null;
		// The watermark user id may arrive as Integer or Long. Any other type leaves it null.
		if (Objects.nonNull(waterMarkUserIdObj)) {
			if (waterMarkUserIdObj instanceof Integer) {
				waterMarkUserId = ((Integer) waterMarkUserIdObj).longValue();
			}
			if (waterMarkUserIdObj instanceof Long) {
				waterMarkUserId = (Long) waterMarkUserIdObj;
			}
		}
		FilePrintServiceImpl printService = new FilePrintServiceImpl(orgId, userId,
				waterMarkJson, waterMarkRemark, waterMarkUserId);
		try {
			List<String> cachePdfList = printService.printFileToPdf(fileDtoList, printHashes);
			// A null list is treated as a failed print. An empty list opens nothing.
			if (cachePdfList == null) {
				throw new KDBizException(ResManager.loadKDString("打印文件出错!", "FormVoucherDetailsFormPlugin_18", "eafc-fr", new Object[0]));
			}
			for (String pdfUrl : cachePdfList) {
				this.getView().openUrl(pdfUrl);
			}
		} catch (IOException e) {
			throw new KDBizException(ResManager.loadKDString("打印文件io流出错!", "FormVoucherDetailsFormPlugin_19", "eafc-fr", new Object[0]));
		}
	}

	/**
	 *
	 * 批量打印每个文件
	 * 分别打印每个文件--三方接口打印
	 */
	private void batchPrintFiles() {
		Set<String> printedHashes = Collections.synchronizedSet(new HashSet<>());
		TreeView treeView = this.getView().getControl("eafc_treeviewap");
		TreeView.TreeState treeState = treeView.getTreeState();
		treeState.getCheckedNodes();
		treeState.getSelectedNodes();
		treeState.getSelectedNodeId();
		List<String> checkedNodeIds = treeState.getCheckedNodeIds();
		TreeNode rootNode = getCacheRootNode();
		if (checkedNodeIds.isEmpty()) {
			//获取焦点ID
			String focusNodeId = treeState.getFocusNodeId();
			if (StringUtil.isNotBlank(focusNodeId)) {
				checkedNodeIds.add(focusNodeId);
			}
		}
		//按选中ID获取树节点
		List<TreeNode> treeNodes = TreeNodeUtil.getTreeNodeListByIds(rootNode, checkedNodeIds, 8);
		List<FilePrintServiceImpl.FileDto> fileDtoList = new ArrayList<>();
		for (TreeNode treeNode : treeNodes) {
			String type = treeNode.getType();
			FileViewTreeEnum fileViewTreeEnum = FileViewTreeEnum.getEnumByType(type);
			//获取数据id
			String primaKeyStr = treeNode.getId();
			primaKeyStr=primaKeyStr.substring(primaKeyStr.indexOf("_")+1);
			//判断是否可点击
			if (checkClickItem(primaKeyStr)) {
				Long primaKey = Long.parseLong(primaKeyStr);
				DynamicObject fileObject = null;
				//调用打印
				FilePrintServiceImpl.FileDto fileDto = new FilePrintServiceImpl.FileDto();
				//发票与非发票分别设置表单
				if (treeNode.getType().equals(FileViewTreeEnum.VOUCHER_INVOICE.getType())
						|| treeNode.getType().equals(FileViewTreeEnum.BILL_INVOICE.getType()) || treeNode.getType().equals(FileViewTreeEnum.ROOT_INVOICE.getType())) {
					fileDto.setPk(primaKey);
					fileDto.setFormId("eafc_invoice");
				} else {
					fileDto.setPk(primaKey);
					fileDto.setFormId("eafc_base_bill");
				}
				fileDtoList.add(fileDto);
			}
		}
		RequestContext context = RequestContext.get();
		long orgId = context.getOrgId();
		long userId = context.getCurrUserId();

		FilePrintServiceImpl printService = new FilePrintServiceImpl(orgId, userId);
		try {
			// 判断打印方式
			String printType = ConfigHelper.getValue("PrintType");
			// "1" merges the files and sends them to the print shield. "2" keeps the files
			// separate and hands them to a task list form. Any other value, including a missing
			// setting, throws.
			if("1".equals(printType)) {
				List<String> cachePdfList = printService.printFileToPdf(fileDtoList, printedHashes);
				if (cachePdfList == null) {
					throw new KDBizException(ResManager.loadKDString("打印文件出错!", "FormVoucherDetailsFormPlugin_18", "eafc-fr", new Object[0]));
				}
				// The job id is built from the current time formatted to the millisecond.
				String jobID = StringUtil.substring(DateUtils.format(new Date(), "yyyyMMddHHmmssSSS"), 0, -1);
				List<String> newCachePdfList = new ArrayList<>(cachePdfList);
				// 将url中的print.do都换成download.do
				PrintShieldService printShieldService = new PrintShieldService(jobID, newCachePdfList.stream().map(cachePdf -> cachePdf.replaceAll("tempfile/print.do", "tempfile/download.do")).collect(Collectors.toList()));
				printShieldService.print();
				// 提示正在打印中
				getView().showMessage(ResManager.loadKDString("正在打印中...", "FormVoucherDetailsFormPlugin_20", "eafc-fr", new Object[0]));
			}else if("2".equals(printType)){
				// 不合并PDF处理
				JSONArray fileInfoArray = printService.printFileToPdfNotMerge(fileDtoList);
				// An empty result means nothing was produced and is reported as a failure.
				if(fileInfoArray.isEmpty()){
					throw new KDBizException(ResManager.loadKDString("打印文件出错!", "FormVoucherDetailsFormPlugin_18", "eafc-fr", new Object[0]));
				}
				//将所有的文件信息传到下一页处理
				String jobID = StringUtil.substring(DateUtils.format(new Date(), "yyyyMMddHHmmssSSS"), 0, -1);
				final FormShowParameter fsp = new FormShowParameter();
				fsp.setCustomParam("jobID", jobID);
				fsp.setCustomParam("fileInfoArray", fileInfoArray);
				fsp.setFormId("fpy_third_print_task_list");
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setShowTitle(true);
				// 打开打印任务列表
				getView().showForm(fsp);
			}else{
				// The unsupported value is appended so the bad setting shows in the message.
				throw new KDBizException(ResManager.loadKDString("不支持的打印方式:","FormVoucherDetailsFormPlugin_21", "eafc-fr", new Object[0])+printType);
			}
        } catch (IOException e) {
			throw new KDBizException(ResManager.loadKDString("打印文件io流出错:","FormVoucherDetailsFormPlugin_22", "eafc-fr", new Object[0])+e.getMessage());
		}
	}

}
