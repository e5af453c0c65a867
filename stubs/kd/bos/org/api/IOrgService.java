// Stand-in for the platform: the org service (superiors and subordinates within an org view).
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {

    List<Long> getAllSuperiorOrgs(String viewNumber, long orgId);

    List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf);
}
