/*
 * Copies selected filter-model field values into a report query's custom parameters, choosing
 * fields by the last letter of their key.
 */
package kd.eafc.fr.formplugin.report.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 报表过滤工具
 */
public class FilterUtils {

    /**
     * 把过滤模型中以 "_" + 类别字符结尾的字段值（如 'v' 对应 _v 凭证字段）放入查询的自定义参数，键为字段标识
     */
    public static void setOtherParam(ReportQueryParam queryParam, IDataModel model, Set<Character> kinds) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        // A query with no custom map gets a new one, so that the values are kept with the query.
        if (customParam == null) {
            customParam = new HashMap<>();
            queryParam.setCustomParam(customParam);
        }
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            String key = property.getName();
            // The key must be longer than two characters and end in an underscore plus a listed
            // letter. With kinds {v}, org_v matches but _v and org_vx do not.
            if (key.length() > 2 && key.charAt(key.length() - 2) == '_' && kinds.contains(key.charAt(key.length() - 1))) {
                // Values are stored as the model holds them, including null.
                customParam.put(key, data.get(key));
            }
        }
    }
}
