// Stand-in for the platform: the orgs on which a user holds a permission item.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** The permitted orgs; with all-org permission, every enabled org. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
