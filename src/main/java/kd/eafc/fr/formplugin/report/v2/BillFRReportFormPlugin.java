/*
 * Validates the report filter before a query runs and passes extra parameters into the query.
 * verifyQuery requires a business organization and a book type, and rejects an amount range whose
 * nonzero minimum exceeds its nonzero maximum. beforeQuery hands the query parameters, the model
 * and the character set {'v'} to FilterUtils.setOtherParam. registerListener attaches this plugin
 * to the reportfilterap control as an item-click listener, so itemClick on that control reaches
 * the superclass handler.
 */
package kd.eafc.fr.formplugin.report.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.filter.ReportFilter;
import kd.eafc.common.plugin.AbstractCommonReportFormPlugin;
import kd.eafc.fr.formplugin.report.util.FilterUtils;

public class BillFRReportFormPlugin extends AbstractCommonReportFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(BillFRReportFormPlugin.class);

    public BillFRReportFormPlugin() {
    }

    public void registerListener(EventObject e) {
        // The null check skips registration when no control with this key exists, instead of
        // throwing.
        ReportFilter reportFilter = this.getControl("reportfilterap");
        if (reportFilter != null) {
            reportFilter.addItemClickListener(this);
        }

    }

    public void beforeQuery(ReportQueryParam queryParam) {
        FilterUtils.setOtherParam(queryParam, this.getModel(), Sets.newHashSet(new Character[]{'v'}));
    }

    /**
     * Checks run in order and the first failure shows its tip and returns false, so the user sees
     * one message at a time.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org_cf");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。", "BillFRReportFormPlugin_3", "eafc-fr", new Object[0]));
            return false;
        } else {
            DynamicObject eafcBookType = filterInfo.getDynamicObject("eafc_book_type_cf");
            if (eafcBookType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "BillFRReportFormPlugin_4", "eafc-fr", new Object[0]));
                return false;
            } else {
                BigDecimal eafcAmountMin = filterInfo.getBigDecimal("eafc_amount_min_cf");
                BigDecimal eafcAmountMax = filterInfo.getBigDecimal("eafc_amount_max_cf");
                // A zero bound counts as not set, so the range check runs only when both bounds
                // are nonzero: min 500 with max 100 is rejected, while min 500 with max 0 passes.
                if (eafcAmountMin.compareTo(BigDecimal.ZERO) != 0 && eafcAmountMax.compareTo(BigDecimal.ZERO) != 0 && eafcAmountMin.compareTo(eafcAmountMax) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("最小金额不能大于最大金额。", "BillFRReportFormPlugin_5", "eafc-fr", new Object[0]));
                    return false;
                } else {
                    // The superclass validation runs only after all three local checks pass.
                    return super.verifyQuery(queryParam);
                }
            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }
}
