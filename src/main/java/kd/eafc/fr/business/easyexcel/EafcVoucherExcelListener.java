/*
 * Collects rows streamed from an Excel sheet and checks each for a voucher number, period and
 * voucher type. After the last row it resolves the valid rows to stored voucher ids through
 * EafcVoucherExcelHelper. invoke runs once per row and records failures in errorMessages, keyed by
 * row number. doAfterAllAnalysed must run before getVoucherQueryIdsRs and getCount return results,
 * and it clears the per-row buffers. errorMessages persists until clearErrorMessages is called.
 */
package kd.eafc.fr.business.easyexcel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.alibaba.excel.metadata.CellExtra;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.eafc.fr.dto.EafcVoucherExcelDto;

public class EafcVoucherExcelListener extends AnalysisEventListener<EafcVoucherExcelDto>
{
    //excel中所有的行信息
    private Set<EafcVoucherExcelDto> excuteSet = new HashSet<>();
    //经过数据库比对，过滤后的voucher单据Ids
    private Set<Long> voucherQueryIdsRs = new HashSet<>();
    //执行的总行数(唯一)
    private int count = 0;
    //成功行的rows
    private List<Integer> successRows = new ArrayList<>();
    //成功行的数据
    private Set<EafcVoucherExcelDto> successRowSet = new HashSet<>();

    //失败行的rows
    private List<Integer> failRows = new ArrayList<>();
    //错误行的具体信息
    public Map<Integer,String> errorMessages = new TreeMap<>();

    /**
     * Records the reader's row index for a row that failed to read or convert, then hands the
     * exception to the base listener's handler.
     */
    @Override
    public void onException(Exception exception, AnalysisContext context) throws Exception
    {
        // 当前行
        Integer rowIndex = context.readRowHolder().getRowIndex();
        if (exception instanceof ExcelDataConvertException)
        {
            ExcelDataConvertException e = (ExcelDataConvertException) exception;
        }
        failRows.add(rowIndex);
        super.onException(exception, context);
    }

    @Override
    public void invoke(EafcVoucherExcelDto eafcVoucherExcelDto, AnalysisContext analysisContext)
    {
        //当前行
        Integer rowIndex = analysisContext.readRowHolder().getRowIndex() + 1;
        // Each row is added before validation, so count covers valid and invalid rows alike;
        // duplicates collapse according to the DTO's equality.
        excuteSet.add(eafcVoucherExcelDto);
        //读取完参数开始校验判断
        try
        {
            validate(eafcVoucherExcelDto, rowIndex);
            successRows.add(rowIndex);
            successRowSet.add(eafcVoucherExcelDto);

        }
        catch (Exception e)
        {
            // In a TreeMap the messages come back in ascending row order, and a repeated row
            // number replaces the earlier message.
            errorMessages.put(rowIndex,e.getMessage());
            failRows.add(rowIndex);
        }
    }

    @Override
    public void extra(CellExtra extra, AnalysisContext context)
    {
        super.extra(extra, context);
    }


    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext)
    {
        // Only rows that passed validation reach the query, so no null type, number or period
        // enters the keys or the date window; an empty set yields an empty id set.
        voucherQueryIdsRs = EafcVoucherExcelHelper.getVoucherQueryIds(successRowSet);

        // count must be read before the clear below, which empties excuteSet.
        this.count = excuteSet.size();
        if (!excuteSet.isEmpty())
        {
            excuteSet.clear();
            successRows.clear();
            successRowSet.clear();
        }
    }

    @Override
    public boolean hasNext(AnalysisContext context)
    {
        return super.hasNext(context);
    }

    public Set<Long> getVoucherQueryIdsRs()
    {
        return this.voucherQueryIdsRs;
    }

    public int getCount()
    {
        return count;
    }



    public Map<Integer, String> getErrorMessages()
    {
        return errorMessages;
    }


    public void clearErrorMessages()
    {
        this.errorMessages.clear();
    }


    /**
    * 参数校验
    *
    * @param rowIndex 当前行号
    */
    private void validate(EafcVoucherExcelDto data, Integer rowIndex) throws Exception
    {
        // 获取需要校验的参数
        String vouchernum = data.getVouchernum();
        String voucherType = data.getVoucherType();
        Date period = data.getPeriod();

        List<String> missing = new ArrayList<>();

        // 校验必填字段非空
        if (vouchernum == null || vouchernum.isEmpty())
        {
            missing.add(ResManager.loadKDString("凭证号", "EafcVoucherExcelListener_0", "eafc-fr"));
        }

        if(period==null)
        {
            missing.add(ResManager.loadKDString("属期", "EafcVoucherExcelListener_2", "eafc-fr"));
        }

        if (voucherType == null || voucherType.isEmpty())
        {
            missing.add(ResManager.loadKDString("凭证字", "EafcVoucherExcelListener_1", "eafc-fr"));
        }

        if(!missing.isEmpty())
        {
            // All missing field names go into one message, joined by commas in check order
            // (number, period, type); for example, a row lacking both number and type reports the
            // two together.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("第 %d 行，必填字段缺失：%s", "EafcVoucherExcelListener_3", "eafc-fr"), rowIndex,
                    String.join(",", missing)));
        }
    }
}
