// Stand-in for the platform: the deployment's org-management mode (not a licence check).
package kd.bos.license.api;

public interface ILicenseService {

    /** 1 single org, 2 multi-org, 3 group: the setting `orgmanagemode`. */
    int getModeType();
}
