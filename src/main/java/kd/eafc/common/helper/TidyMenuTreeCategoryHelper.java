/*
 * Builds the tab descriptors for a business type in the category menu tree, limited to the scenes
 * given to the constructor. Only the report dynamic-form scene is handled. It looks up the
 * business type by number and yields at most one tab, which points at the type's layout report and
 * is filtered to records of that business type. The lookup by tab key reuses the same list, so it
 * runs the same query.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 分类菜单树各场景下业务类型的 Tab 页
 */
public class TidyMenuTreeCategoryHelper {

    /**
     * 报表动态表单场景：每个业务类型一个 Tab，打开业务类型的报表（eafc_business_type.fpy_layout_report）
     */
    public static final String FR_REPORT_DY_FORM = "FR_REPORT_DY_FORM";
    /**
     * 报表动态表单场景唯一的 Tab 容器
     */
    public static final String FR_REPORT_DY_FORM_TAB_KEY = "eafc_taflexap";

    /**
     * Fixed-size list view of the constructor array. It is checked on every call to decide which
     * scenes produce tabs.
     */
    private final List<String> scenes;

    public TidyMenuTreeCategoryHelper(String[] scenes) {
        this.scenes = Arrays.asList(scenes);
    }

    /**
     * 业务类型在报表动态表单场景下的 Tab；没有报表的 Tab 不可见，业务类型不存在时为空
     */
    public List<TidyMenuTreeCategoryDto> getFrReportDyFormEnumByBusNum(String busNum) {
        List<TidyMenuTreeCategoryDto> tabs = new ArrayList<>();
        // If the scene is not enabled, the method returns an empty list without querying.
        if (!scenes.contains(FR_REPORT_DY_FORM)) {
            return tabs;
        }
        DynamicObject businessType = QueryServiceHelper.queryOne("eafc_business_type", "number,fpy_layout_report",
                new QFilter[]{new QFilter("number", "=", busNum)});
        if (businessType == null) {
            return tabs;
        }
        String report = businessType.getString("fpy_layout_report");
        // The tab's data filter matches records whose business-type number equals busNum.
        QFilter[] filters = {new QFilter("eafc_business.number", "=", busNum)};
        // The last argument is true only when the report is not blank. For busNum "B01" the scene
        // key becomes "FR_REPORT_DY_FORM_B01".
        tabs.add(new TidyMenuTreeCategoryDto(busNum, FR_REPORT_DY_FORM_TAB_KEY, report,
                FR_REPORT_DY_FORM + "_" + busNum, filters, StringUtils.isNotBlank(report)));
        return tabs;
    }

    /**
     * 业务类型在报表动态表单场景下该页签的 Tab，没有时为 null
     */
    public TidyMenuTreeCategoryDto getFrReportDyFormEnumByTabKeyBusNum(String tabKey, String busNum) {
        // Returns the first tab whose key equals tabKey. The only tab built uses
        // FR_REPORT_DY_FORM_TAB_KEY, so any other key, or a disabled scene, gives null.
        return getFrReportDyFormEnumByBusNum(busNum).stream().filter(tab -> tab.getTabKey().equals(tabKey)).findFirst().orElse(null);
    }
}
