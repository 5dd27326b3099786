/*
 * Drives a report view for searching tax documents that also works as a record picker. When the
 * form is opened with the parentViewId and selectdata custom parameters, afterCreateNewData swaps
 * the normal toolbar for a single confirm button, and filterContainerInit pins organization
 * filters to the passed arcOrgId. The confirm item then returns the selected rows' eafc_bill_fid
 * values to the parent. Otherwise the toolbar offers batch viewing, select all and clear, and
 * hyperlink cells open image, archive, storage or file location views for the row's bill id.
 * registerListener must run for either click handler to be called.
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

/**
 * 税务函件查询
 */
public class TaxDeclarationFRReportViewFormPlugin extends AbstractFrReportFormPlugin implements HyperLinkClickListener {
   
	@Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
	    // Hidden in every mode, before the picker check below.
	    getView().setVisible(false, "configurereport");

		// There are three cases. With no parent id, the normal toolbar shows without the confirm
		// button. With a parent id and selectdata, the view becomes a picker. With a parent id but
		// no selectdata, every button keeps its form default.
		Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
		if(null != parentViewId) {
			Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
			if(null != selectdata) {
				getView().setVisible(false, "eafc_batch_view");
				getView().setVisible(false, SHOW_DETAIL_KEY);
				getView().setVisible(false, "exportexcel");
				getView().setVisible(false, "refresh");
				getView().setVisible(false, "eafc_baritemap");
				getView().setVisible(false, "close");
				getView().setVisible(true, "eafc_select_ok");
			}
		}else {
			getView().setVisible(false, "eafc_select_ok");
		}
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs preOpenFormEventArgs) {
        // Set on the show parameter before the form opens, so the loaded localized text is the
        // caption that is shown.
        preOpenFormEventArgs.
                getFormShowParameter().
                setCaption(ResManager.loadKDString("税务资料检索", "TaxDeclarationFRReportViewFormPlugin_0", "eafc-fr", new Object[0]));
        
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        if (source != null) {
            String key = source.getFieldKey();
            // For the period column only the first formatted value changes: its last three
            // characters are cut off, so a nine-character value keeps its first six. A null array
            // is left as is.
            if (StringUtils.equals("eafc_period_c", key)) {
                Object[] values = (Object[]) packageDataEvent.getFormatValue();
                if(null != values) {
                	String parseTime = values[0].toString();
                	values[0] = parseTime.substring(0, parseTime.length() - 3);
                }
            }

            // Every row's store info cell shows the text 1, which gives the hyperlink that opens
            // the file location something to click.
            if("eafc_store_info".equals(key)) {
                packageDataEvent.setFormatValue("1");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations neither hyperLinkClick nor itemClick is called. The
        // hyperlink listener is added only when the report list control exists.
        ReportList list = this.getControl("reportlistap");
        if(list != null) {
            list.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        
        // 由父页面打开时，仅单据状态为3的数据可联查
        Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
        if(null != parentViewId) {
        	 String billstatus = getView().getFormShowParameter().getCustomParam("billstatus");
        	 if(!"3".equals(billstatus)) {
        		 return;
        	 }
        }
       
        
        // The clicked column key picks the viewer, and each viewer receives the row's
        // eafc_bill_fid. It is read as a long for the image viewer and as a string for the others.
        // Columns not listed do nothing.
        String key = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        DynamicObject rowData = reportList.getReportModel().getRowData(evt.getRowIndex());
        String pkId = rowData.getString("eafc_bill_fid");
        switch (key){
            case "eafc_period_c":
                //影像资料查看详情
                FormShowUtil.showSingleFileOfBaseBillId(ResManager.loadKDString("查看详情", "TaxDeclarationFRReportViewFormPlugin_1", "eafc-fr", new Object[0]), rowData.getLong("eafc_bill_fid"), this.getView());
                break;
            case "eafc_file_code_c":
                //回显对应的凭证权证调阅档案
                FormShowUtil.showBatchViewByBillId(this,pkId);
                break;
            case "eafc_shelf_location_obj_c":
                //显示储位调阅档案
                FormShowUtil.showStoreManageByBillId(this,pkId);
                break;
            case "eafc_store_info":
                // 文件位置
                FormShowUtil.showFileLocation(this,rowData.getString("eafc_bill_fid"));
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ReportList reportList = this.getView().getControl("reportlistap");
        switch (itemKey){
            // 批量调阅
            case "eafc_batch_view":
                // Selection is checked before the size limit, so an empty selection only shows the
                // prompt.
                int [] rows = reportList.getEntryState().getSelectedRows();
                List<Object> pkIds = Lists.newArrayListWithExpectedSize(rows.length);
                if (0 == rows.length) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选要调阅的数据", "TaxDeclarationFRReportViewFormPlugin_2", "eafc-fr", new Object[0]));
                    return;
                }
                
                int selectedRowsCount = rows.length;
    			// The limit comes from configuration, with 500 as the fallback. For example, 501
    			// selected rows with no configured value show the warning and open nothing. A
    			// non-numeric configured value makes parseInt throw.
    			String maxSize = ConfigHelper.getValueIfEmpty("batch_view_max", "500");
    			if (selectedRowsCount > Integer.parseInt(maxSize)) {
    				this.getView().showTipNotification(
    						String.format(ResManager.loadKDString("勾选的调阅数据已超过最大数%s，请重新勾选",
    								"AbstractPreListPlugin_23", "eafc-collect", new Object[0]), maxSize));
    				return;
    			}

                // Each selected row index is mapped to its bill id. The whole list goes to the
                // batch view form as the voucherId custom parameter, opened on a new main tab.
                for (int i = 0; i < rows.length; i++) {
                    pkIds.add(reportList.getReportModel().getRowData(rows[i]).get("eafc_bill_fid"));
                }
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setFormId(FormShowUtil.BATCH_VIEW_FORM);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setCustomParam("voucherId", pkIds);
                getView().showForm(billShowParameter);
                break;

            // 全选
            case "selectall":
                int totalRecords = reportList.getTotalRecords();
                // Builds the indexes 1 through totalRecords and selects them in one call; for
                // example, 3 records give {1, 2, 3}.
                int[] array = IntStream.range(0, totalRecords).map((x) -> x+1).toArray();
                reportList.selectRows(array,1);
                break;
            // 全消
            case "selectall_cancel":
                reportList.clearEntryState();
                break;
            // 选择
            case "eafc_select_ok":
            	// With nothing selected the click is ignored and the view stays open.
            	int [] backRows = reportList.getEntryState().getSelectedRows();
            	if (0 == backRows.length) {
            		return;
            	}
            	
            	Object parentViewId = getView().getFormShowParameter().getCustomParam("parentViewId");
            	// Only a view opened by a parent returns data. The selected bill ids go back as an
            	// array, and the view closes right after.
            	if(null != parentViewId) {
            		Object[] primaryKeyValues = new Object[backRows.length];
            		for (int i = 0; i < backRows.length; i++) {
            			primaryKeyValues[i] = reportList.getReportModel().getRowData(backRows[i]).get("eafc_bill_fid");
            		}
            		getView().returnDataToParent(primaryKeyValues);
            		getView().close();
            	}
            	break;

            default:
                break;
        }
    }

	@Override
	protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam param) {
		super.filterContainerInit(evt, param);
        // 选择模式下传入了组织时，默认选定该组织
		Object selectdata = getView().getFormShowParameter().getCustomParam("selectdata");
    	Object orgId = getView().getFormShowParameter().getCustomParam("arcOrgId");
    	
    	if(null != selectdata && null != orgId) {
    		 List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
             for (FilterColumn filterColumn : commonFilterColumns) {
                 // Any common filter whose field name contains org gets the passed org id as its
                 // default. Combo filters are also narrowed to the items whose numeric value
                 // equals that id; for example, org id 100 keeps only the item with value 100.
                 // Item values must parse as longs, and an empty item list is skipped.
                 if (filterColumn.getFieldName().contains("org")) {
                	 filterColumn.setDefaultValue(String.valueOf(orgId));
                	    if (filterColumn instanceof CommonFilterColumn) {
                	        CommonFilterColumn common = (CommonFilterColumn) filterColumn;
                	        List<ComboItem> comboItemList = common.getComboItems();
                	        if (comboItemList.isEmpty()) {
                	            continue;
                	        }
                	        // 过滤掉非该组织的
                	        List<ComboItem> filterItems = comboItemList.stream()
    	                           .filter(item -> Long.parseLong(item.getValue()) == Long.parseLong(orgId + "")) 
    	                           .collect(Collectors.toList());
                	        common.setComboItems(filterItems);
                	    }
                 }
             }
    	}
	}
	
}
