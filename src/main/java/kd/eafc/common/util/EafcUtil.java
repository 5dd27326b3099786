/*
 * Shared helpers for exception text, tenant-scoped file server folders, property names read from
 * entity metadata, and the bounds of a calendar month.
 */
package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案通用工具
 */
public class EafcUtil {

    /**
     * 异常及其堆栈的文本
     */
    public static String collectExceptionStackMsg(Exception e) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes any chained causes, so the text contains the whole cause
        // chain.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 文件服务器上的存放目录：/租户/EAFC/模块/，以 "/" 结尾
     */
    public static String getInvoiceDir(String module) {
        // For example, module "PRINT" gives "/<tenant>/EAFC/PRINT/", the folder
        // FilePrintServiceImpl uploads into.
        return "/" + RequestContext.get().getTenantCode() + "/EAFC/" + module + "/";
    }

    /**
     * 实体全部字段的查询字段串（逗号分隔）
     */
    public static String getAllFieldSql(String entityName) {
        // A blank object is created only to read its type; every top-level property name is joined
        // in metadata order.
        return BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType().getProperties().stream()
                .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /**
     * 没有别名的基础资料属性名（其 "_id" 属性另外存在）
     */
    public static List<String> getNoAliasBaseDataIds(DataEntityPropertyCollection properties) {
        // Names go into a set first so each "_id" check is a lookup; for example, "org" with no
        // alias and an "org_id" property present gives "org".
        Set<String> names = properties.stream().map(IDataEntityProperty::getName).collect(Collectors.toSet());
        List<String> result = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isEmpty(property.getAlias()) && names.contains(property.getName() + "_id")) {
                result.add(property.getName());
            }
        }
        return result;
    }

    /**
     * 日期所在月份的首日 00:00:00.000 与末日 23:59:59.999
     */
    public static Date[] getStartAndEndDateByMonth(Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The end is derived from the already cleared start, so it keeps the same time zone and
        // zeroed time.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        // Moving to the first of the next month and taking away 1 ms gives the month's last
        // millisecond; add also handles the year change after December.
        end.add(Calendar.MILLISECOND, -1);
        return new Date[]{start.getTime(), end.getTime()};
    }
}
