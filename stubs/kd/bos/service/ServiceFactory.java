// Stand-in for the platform: finds a platform service by interface or by its simple name.
package kd.bos.service;

import kd.bos.license.api.ILicenseService;
import kd.bos.org.api.IOrgService;
import kd.bos.permission.api.PermissionService;
import kd.bos.product.ProductSettingService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceImpl;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    public static Object getService(String name) {
        switch (name) {
            case "ILicenseService":
                return (ILicenseService) OrgUnitServiceHelper::getOrgmanageMode;
            case "IOrgService":
                return new IOrgService() {
                    @Override
                    public java.util.List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
                        return OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
                    }

                    @Override
                    public java.util.List<Long> getAllSubordinateOrgs(String viewNumber, java.util.List<Long> orgIds,
                            boolean includeSelf) {
                        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, orgIds, includeSelf);
                    }
                };
            case "PermissionService":
                return new PermissionServiceImpl();
            case "ProductSettingService":
                return new ProductSettingService();
            default:
                throw new IllegalArgumentException("no service " + name);
        }
    }
}
