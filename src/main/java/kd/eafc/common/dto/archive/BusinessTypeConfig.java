/*
 * Loads every business type once per instance, ordered by number, and keeps them by code together
 * with the codes flagged as custom. Each row is converted to a BusinessTypeDto whose related codes
 * come from splitting a comma list. The static lookup builds a fresh instance, so each call runs
 * the full query.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.category.BusinessTypeDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务类型配置：读取 eafc_business_type（number、name、eafc_billid 业务对象、fpy_rel_voucher 关联凭证、fpy_relation_busnums 关联的业务类型编码（逗号分隔）、fpy_is_custom 自定义业务类型）
 */
public class BusinessTypeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String FIELDS = "number,name,eafc_billid,fpy_rel_voucher,fpy_relation_busnums,fpy_is_custom";

    /**
     * 本次读取的业务类型，按编码
     */
    private final Map<String, BusinessTypeDto> businessTypes = new LinkedHashMap<>();
    private final List<String> customBusNums = new ArrayList<>();

    public BusinessTypeConfig() {
        // There is no filter, so the whole table is read on every construction.
        DynamicObjectCollection rows = QueryServiceHelper.query("eafc_business_type", FIELDS, null, "number");
        for (DynamicObject row : rows) {
            BusinessTypeDto dto = toDto(row);
            // A later row with an existing number replaces the earlier entry in the map.
            businessTypes.put(dto.getNumber(), dto);
            // fpy_is_custom is read only for this list and is not copied into the DTO.
            if (row.getBoolean("fpy_is_custom")) {
                customBusNums.add(dto.getNumber());
            }
        }
    }

    /**
     * 按编码取业务类型，不存在时为 null
     */
    public static BusinessTypeDto getBusinessObjCacheByBusNum(String busNum) {
        return new BusinessTypeConfig().getBusinessObjByBusNum(busNum);
    }

    /**
     * 按编码取业务类型，不存在时为 null
     */
    public BusinessTypeDto getBusinessObjByBusNum(String busNum) {
        return businessTypes.get(busNum);
    }

    /**
     * 自定义业务类型的编码
     */
    public List<String> getCustomBusNumList() {
        // Returns a copy, so callers may change it freely.
        return new ArrayList<>(customBusNums);
    }

    private static BusinessTypeDto toDto(DynamicObject row) {
        BusinessTypeDto dto = new BusinessTypeDto();
        dto.setNumber(row.getString("number"));
        dto.setName(row.getString("name"));
        dto.setFormId(row.getString("eafc_billid"));
        dto.setRelVoucher(row.getBoolean("fpy_rel_voucher"));
        String relations = row.getString("fpy_relation_busnums");
        // A blank value gives null rather than an empty list. StringUtils.split drops empty
        // tokens, so "A,,B" yields [A, B].
        dto.setRelationBusNums(StringUtils.isBlank(relations) ? null : new ArrayList<>(Arrays.asList(StringUtils.split(relations, ","))));
        return dto;
    }
}
