/*
 * Wraps a copy of the permitted organization ids; the constructor needs a non-null list.
 */
package kd.eafc.common.dto.perm;

import java.util.ArrayList;
import java.util.List;

/**
 * 有权限的组织
 */
public class HasEafcPermOrgResult {

    private final List<Long> hasPermOrgs;

    public HasEafcPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    /**
     * 有权限的组织 id，没有时为空列表
     */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
