/*
 * Turns a set of parsed voucher rows into the ids of matching stored voucher records.
 * getVoucherQueryIds collects every row's voucher type and number. It also widens one date window,
 * from the first day of the earliest row month to the last instant of the latest row month.
 * getDataMap then loads the records in one query by those sets and that window, and groups them
 * under a type_number_yyyy-MM key. A second pass over the rows builds the same key for each row
 * and keeps the ids of the records found under it. Both month helpers use the system default time
 * zone.
 */
package kd.eafc.fr.business.easyexcel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.fr.dto.EafcVoucherExcelDto;

public class EafcVoucherExcelHelper
{

    public static Set<Long> getVoucherQueryIds(Set<EafcVoucherExcelDto> excuteSet)
    {
        /*
         获取最小时间和最大时间，用于查询凭证
        */
        Date start = null;
        Date end = null;
        //缓存所有的凭证类型
        Set<String> voucherTypeSet = new HashSet<>(16);
        //缓存所有的凭证编号
        Set<String> voucherNumSet = new HashSet<>(16);

        // For rows in February and May, start ends as February 1 at 00:00 and end as May 31 at
        // 23:59:59.999, so the window also spans March and April. Records from those months are
        // loaded, but the second pass drops them unless some row's key names them.
        for (EafcVoucherExcelDto eafcVoucherExcelDto : excuteSet)
        {
            //获取当前凭证类型
            String voucherType = eafcVoucherExcelDto.getVoucherType();
            //缓存凭证类型
            voucherTypeSet.add(voucherType);
            //获取当前凭证编号
            String voucherNum = eafcVoucherExcelDto.getVouchernum();
            // 缓存凭证编号
            voucherNumSet.add(voucherNum);

            //开始获取当前凭证的日期
            Date tempPeriod = eafcVoucherExcelDto.getPeriod();
            //获取当前凭证对应所在月的第一天
            Date startPer = getFirstDayOfMonth(tempPeriod);
            //start保持为最小的月份的第一天
            if (start == null)
            {
                start = startPer;
            }
            else if (start.compareTo(startPer) > 0)
            {
                start = startPer;
            }
            //获取当前凭证对应所在月的最后一天
            Date endPre = getLastDayOfMonth(tempPeriod);
            //end保持为最大的月份的最后一天
            if (end == null)
            {
                end = endPre;
            }
            else if (endPre.compareTo(end) > 0)
            {
                end = endPre;
            }
        }

        // 没有有效行时无日期范围，不查询
        if (excuteSet.isEmpty())
        {
            return new HashSet<>();
        }
        // Types and numbers are filtered as separate sets, so the query can return a record that
        // pairs one row's type with another row's number. The per-row key lookup below discards
        // such records.
        Map<String, List<DynamicObject>> voucherMap = EafcVoucherExcelHelper.getDataMap(voucherNumSet, voucherTypeSet, start,
                end);

        //表格中凭证对应的单据ID形成的集合，用来用做过滤条件
        Set<Long> showVoucherIds = new HashSet<>(10);
        
        for (EafcVoucherExcelDto eafcVoucherExcelDto : excuteSet)
        {
            //获取当前凭证类型
            String voucherType = eafcVoucherExcelDto.getVoucherType();
            //获取当前凭证编号
            String voucherNum = eafcVoucherExcelDto.getVouchernum();
            //开始获取当前凭证的日期
            Date tempPeriod = eafcVoucherExcelDto.getPeriod();
            String period = DateUtils.format(tempPeriod,"yyyy-MM");

            //根据组合的键（自定义key=凭证类型+凭证编码+期间年月）获取数据库实际存在的凭证信息
            String key = String.format("%s_%s_%s", voucherType, voucherNum,period);

            // A row with type A, number 7 and a period in March of some year looks up
            // "A_7_<year>-03". getDataMap builds its keys with the same format string and date
            // pattern, and both must stay identical for any row to match.
            List<DynamicObject> voucherList = voucherMap.get(key);
            if(voucherList!=null && !voucherList.isEmpty())
            {
                // Every record stored under the key is kept, so duplicate records give several
                // ids, while a repeated id is stored once by the set.
                for (DynamicObject voucher : voucherList)
                {
                    //说明数据库中存在当前的凭证，记录其ID
                    showVoucherIds.add(voucher.getLong("id"));
                }
            }
        }

        return showVoucherIds;
    }


    /**
    * 查询数据库中已存在的凭证数据
    */
    public static Map<String, List<DynamicObject>> getDataMap(Set<String> voucherNumSet, Set<String> voucherTypeSet, Date start, Date end) {
        // 创建QFilter
        QFilter filter = new QFilter("eafc_vouchernum", "in", voucherNumSet);
        filter.and("eafc_voucher_type", "in", voucherTypeSet);
        // Both bounds are inclusive, which is why end is set to the last millisecond of its month
        // rather than the first day of the next one.
        filter.and("eafc_period", ">=", start);
        filter.and("eafc_period", "<=", end);

        // The three key fields are read below to build the map keys, and id is read by
        // getVoucherQueryIds.
        String selectProperties = "id, eafc_vouchernum, eafc_voucher_type, eafc_period";
        // 使用BusinessDataServiceHelper的load方法查询单据
        DynamicObject[] voucherDys = BusinessDataServiceHelper.load("eafc_voucher", selectProperties, new QFilter[]{filter}
        );
        // 缓存已存在的单据信息
        Map<String, List<DynamicObject>> map = new HashMap<>(16);
        List<DynamicObject> voucherList = null;
        for (DynamicObject voucherDy : voucherDys)
        {
            String eafcVoucherNum = voucherDy.getString("eafc_vouchernum");
            String eafcVoucherType = voucherDy.getString("eafc_voucher_type");
            Date eafcPeriod = voucherDy.getDate("eafc_period");

            String period = DateUtils.format(eafcPeriod,"yyyy-MM");

            String key = String.format("%s_%s_%s",eafcVoucherType,eafcVoucherNum,period);

            //一个key值（凭证类型+凭证编号+期间年月）可能对应多个数据
            voucherList = map.getOrDefault(key, new ArrayList<>());
            voucherList.add(voucherDy);
            // For a new key, getOrDefault returns a fresh list that only this put stores; for an
            // existing key, the same list is put back.
            map.put(key, voucherList);
        }

        return map;
    }

    /**
    * 获取某日期的当月的第一天（自定义逻辑）
    */
    public static Date getFirstDayOfMonth(Date date) {
        // 将Date转换为LocalDate
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // 获取当月的第一天
        LocalDate firstDay = localDate.with(TemporalAdjusters.firstDayOfMonth());
        // 将LocalDate转换回Date
        return Date.from(firstDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
    * 获取某日期的当月的最后一天（自定义逻辑）
    */
    public static Date getLastDayOfMonth(Date date) {
        // 将Date转换为LocalDateTime
        LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        // 获取当月的最后一天
        LocalDateTime lastDayOfMonth = localDateTime.with(TemporalAdjusters.lastDayOfMonth())
                .withHour(23).withMinute(59).withSecond(59).withNano(999999999);
        // 将LocalDateTime转换回Date
        return Date.from(lastDayOfMonth.atZone(ZoneId.systemDefault()).toInstant());
    }
}
