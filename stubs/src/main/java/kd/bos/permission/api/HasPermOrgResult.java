// Stand-in for the host platform (kd.bos): the organisations a user holds a permission on.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {
    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
