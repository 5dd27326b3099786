/*
 * Holds one row of a voucher spreadsheet read or written with EasyExcel. The three annotated
 * fields bind to columns by their header text, while rowIndex is excluded from the sheet and set
 * only through its setter. toString prints all four fields and quotes the last three.
 */
package kd.eafc.fr.dto;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;

import java.util.Date;

public class EafcVoucherExcelDto {
	/**
	 * ExcelIgnore keeps this out of the column mapping, so it stays null unless setRowIndex is
	 * called.
	 */
	@ExcelIgnore
	private Integer rowIndex;
	@ExcelProperty("*属期")
    private Date period;
	@ExcelProperty("*凭证字")
    private String voucherType;
	@ExcelProperty("*凭证号")
    private String vouchernum;
	public Integer getRowIndex() {
		return rowIndex;
	}
	public void setRowIndex(Integer rowIndex) {
		this.rowIndex = rowIndex;
	}
	public Date getPeriod() {
		return period;
	}
	public void setPeriod(Date period) {
		this.period = period;
	}
	public String getVoucherType() {
		return voucherType;
	}
	public void setVoucherType(String voucherType) {
		this.voucherType = voucherType;
	}
	public String getVouchernum() {
		return vouchernum;
	}
	public void setVouchernum(String vouchernum) {
		this.vouchernum = vouchernum;
	}
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("EafcVoucherExcelDto{");
        sb.append("rowIndex=").append(rowIndex);
        sb.append(", period='").append(period).append('\'');
        sb.append(", voucherType='").append(voucherType).append('\'');
        sb.append(", vouchernum='").append(vouchernum).append('\'');
        sb.append('}');
        return sb.toString();
	}
}
