/*
 * Upstream bill reference kept as its own class, so it never equals an ArcBillDto with the same
 * id.
 */
package kd.eafc.common.dto.archive;

/**
 * 上游单据档案（eafc_bill）
 */
public class ArcUpperBillDto extends ArcBaseDto {

    private static final long serialVersionUID = 1L;

    public ArcUpperBillDto(Long id) {
        super(id, "eafc_bill");
    }
}
