/*
 * Base archive reference carrying an id, the entity that holds its record, a relation flag and the
 * loaded record. Identity is class plus id, which lets the sets and maps in the collection code
 * merge references to the same archive. The record is transient, so serialized copies arrive
 * without it.
 */
package kd.eafc.common.dto.archive;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案对象：档案 id（与档案基础表 eafc_base_bill 同 id）、所在业务实体及其查询对象。
 * 查询对象不参与序列化，缓存后由 ArcCollectionDataDto.loadDtoData 重新加载。
 */
public abstract class ArcBaseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    /**
     * 业务实体标识
     */
    private final String entityName;

    /**
     * 是否存在单据关联关系（eafc_bill_relation 中为上游或下游）
     */
    private boolean relation;

    /**
     * Transient, so it is null after deserialization until it is loaded again.
     */
    private transient DynamicObject queryObj;

    protected ArcBaseDto(Long id, String entityName) {
        this.id = id;
        this.entityName = entityName;
    }

    public Long getId() {
        return id;
    }

    public String getEntityName() {
        return entityName;
    }

    public boolean isRelation() {
        return relation;
    }

    public void setRelation(boolean relation) {
        this.relation = relation;
    }

    /**
     * 档案记录，未加载或不存在时为 null
     */
    public DynamicObject getQueryObj() {
        return queryObj;
    }

    public void setQueryObj(DynamicObject queryObj) {
        this.queryObj = queryObj;
    }

    /**
     * 同类且同 id 即同一档案
     */
    @Override
    public boolean equals(Object o) {
        // An invoice and a bill with the same id are unequal. Both this method and hashCode need a
        // non-null id.
        return o != null && o.getClass() == getClass() && id.equals(((ArcBaseDto) o).id);
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode() * 31 + id.hashCode();
    }
}
