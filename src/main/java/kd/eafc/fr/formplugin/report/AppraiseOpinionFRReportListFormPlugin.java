/*
 * Drives the appraisal-opinion report list in two modes, chosen by whether the caller passed
 * parentViewId. As a plain list it hides eafc_select_ok; hyperlinks open the detail, batch-view or
 * shelf-location forms, and the toolbar offers batch view, select all and clear selection. Opened
 * with parentViewId and selectdata, it acts as a picker: other buttons are hidden and the
 * organization filter is preset to arcOrgId. In that mode eafc_select_ok returns the selected
 * rows' eafc_bill_fid values to the parent and closes. Row ids always come from the eafc_bill_fid
 * column supplied by the data plugin.
 */
package kd.eafc.fr.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.report.ReportList;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.formshow.FormShowUtil;
import kd.eafc.fr.common.AbstractFrReportFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class AppraiseOpinionFRReportListFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(Boolean.FALSE, new String[]{"configurereport"});//隐藏配置按钮
		
		Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
		// Picker mode needs parentViewId; the buttons are switched only when selectdata is also
		// present.
		if(null != parentViewId ){
			Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
			if(null != selectdata ){
				this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_batch_view"});//隐藏按钮
				this.getView().setVisible(Boolean.FALSE, new String[]{SHOW_DETAIL_KEY});//隐藏按钮
				this.getView().setVisible(Boolean.FALSE, new String[]{"exportexcel"});//隐藏按钮
				this.getView().setVisible(Boolean.FALSE, new String[]{"refresh"});//隐藏按钮
				this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_baritemap"});//隐藏按钮
				this.getView().setVisible(Boolean.FALSE, new String[]{"close"});//隐藏按钮
				this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_select_ok"});//显示按钮
			}
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_select_ok"});//隐藏按钮
		}
	}
	
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    	e.getFormShowParameter().setCaption(ResManager.loadKDString("会计档案鉴定意见书检索","AppraiseOpinionFRReportListFormPlugin_0","eafc-fr",new Object[0]));
    }
    
    /**
     * For the eafc_period_c column, the last three characters of the first formatted value are
     * dropped before display, so a value of ten characters shows its first seven.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            if (StringUtils.equals("eafc_period_c", key)) {//鉴定日期
            	Object[] values = (Object[]) packageDataEvent.getFormatValue();
            	if(null != values){
            		String parseTime = values[0].toString();
            		values[0] = parseTime.substring(0, parseTime.length() - 3);
            	}
            }
        }
    }

	@Override
	public void registerListener(EventObject e) {
		//注册超链接事件
		ReportList list = this.getControl("reportlistap");
		// Without the reportlistap control no hyperlink handling is registered.
		if (list != null) {
			list.addHyperClickListener(this);
		}
		//注册事件
		addItemClickListeners(new String[]{"toolbarap"});
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

		Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
		// In picker mode, links respond only when billstatus is "3"; without parentViewId they
		// always respond.
		if(null != parentViewId ){
	    	String billstatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
	    	if(!"3".equals(billstatus)){//流程状态不为3时退出
	    		return;
	    	}
		}
		String key = evt.getFieldName();
		ReportList reportList = (ReportList) evt.getSource();
		DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
		// The same eafc_bill_fid is read as a string for the batch-view and shelf cases and as a
		// long for the detail view.
		String pkId = rowData.getString("eafc_bill_fid");
		switch (key) {
			case "eafc_period_c":
				// 查看详情
				FormShowUtil.showSingleFileOfBaseBillId(
						ResManager.loadKDString("查看详情","AppraiseOpinionFRReportListFormPlugin_1","eafc-fr",new Object[0]),
						rowData.getLong("eafc_bill_fid"), this.getView());
			break;
			case "eafc_file_code_c":
				// 调阅
				FormShowUtil.showBatchViewByBillId(this, pkId);
				break;
			case "eafc_shelf_location_obj_c":
				// 库位
				FormShowUtil.showStoreManageByBillId(this, pkId);
				break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		
		String itemKey = evt.getItemKey();
		ReportList reportList = this.getView().getControl("reportlistap");
		switch(itemKey){
			case "eafc_batch_view":
				int[] rows = reportList.getEntryState().getSelectedRows();
				List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
				if(rows.length==0){
					this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据","AppraiseOpinionFRReportListFormPlugin_2","eafc-fr", new Object[0]));
					return;
				}
				//获取参数配置批量调阅最大条数
				int selectedRowsCount=rows.length;
				// The limit comes from configuration key batch_view_max with "500" as the
				// fallback, so with the default, selecting 501 rows shows the tip and stops.
				String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
			    if (selectedRowsCount > Integer.parseInt(maxSize)) {
			        this.getView().showTipNotification(String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选", "AbstractPreListPlugin_23", "eafc-collect",new Object[0]), maxSize));
			        return;
			    }
				//需要将行号转换成id
				for(int i = 0 ; i < rows.length ; i++ ){
					// Selected row indexes are turned into eafc_bill_fid values, in selection
					// order.
					pkIds.add( reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
				}
				FormShowParameter billShowParameter = new FormShowParameter();
				billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
				billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The collected ids reach the batch-view form as voucherId, opened in a new main
				// tab.
				billShowParameter.setCustomParam("voucherId", pkIds);
				this.getView().showForm(billShowParameter);
			break;
			// Builds row indexes 1 to totalRecords, so 3 records give {1, 2, 3}, and passes them
			// to selectRows.
			case "selectall":
				// 获取报表总行数
				int totalRecords = reportList.getTotalRecords();
				// 使用 IntStream 生成 int[] 数组
				int[] array = IntStream.range(0, totalRecords)
				                       .map(i -> i + 1)
				                       .toArray();
				// 全选
				reportList.selectRows(array,1);
				break;
			case "selectall_cancel":
				// 取消全选
				reportList.clearEntryState();
				break;
			case"eafc_select_ok":
				//未选中行则退出
				int[] backRows = reportList.getEntryState().getSelectedRows();
				// With no selected rows, the click does nothing.
				if(backRows.length==0){
					return;
				}
	           	//parentViewId等于空以为着是 自己查询自己
            	Object parentViewId = this.getView().getFormShowParameter().getCustomParam("parentViewId");
    			// The rows are returned and the form closed only in picker mode; otherwise the
    			// click has no effect.
    			if(null != parentViewId ){
    				Object[] primaryKeyValues = new Object[backRows.length];
    				//需要将行号转换成id
    				for(int i = 0 ; i < backRows.length ; i++ ){
    					primaryKeyValues[i] =  reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
    				}
    				this.getView().returnDataToParent(primaryKeyValues);
    	            this.getView().close();
    			}
			break;
		}
	}
	
	@Override
    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
		super.filterContainerInit(evt,param);
		Object selectdata = this.getView().getFormShowParameter().getCustomParam("selectdata");
		Object orgId = this.getView().getFormShowParameter().getCustomParam("arcOrgId");
		// Runs only when both selectdata and arcOrgId were passed by the caller.
		if(null != selectdata  && null!=orgId){
			List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
			for (FilterColumn filterColumn : commonFilterColumns) {
			   // Every common filter whose field name contains "org" defaults to the given
			   // organization.
			   if (filterColumn.getFieldName().contains("org")) {
				   filterColumn.setDefaultValue(String.valueOf(orgId));
				   if(filterColumn instanceof CommonFilterColumn){
					    CommonFilterColumn common = (CommonFilterColumn) filterColumn;
					    List<ComboItem> comboItemList = common.getComboItems();
					    if(comboItemList.isEmpty()){
					    	continue;
					    }
					    // Combo values are parsed as longs and only the item equal to the
					    // organization id is kept, so orgId 100 leaves just the item whose value
					    // is "100"; empty lists are skipped.
					    List<ComboItem> filterItems =comboItemList.stream()
	                            .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId+""))
	                            .collect(Collectors.toList());
					    common.setComboItems(filterItems);
			        }
			    }
			}
		}
	}

}
