/*
 * Wraps base-data platform services for three checks and one cleanup. The checks ask whether an
 * entity keeps its number and name on another entity's master data, and whether a use org already
 * has its own copy of a record. The cleanup deletes use-range rows. The material-info checks
 * delegate to BaseDataCommonService, the personalised-data check runs an existence query, and the
 * delete builds SQL from the entity's table alias.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.util.List;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础数据通用服务：物料类主数据判断、个性化数据判断、使用范围清理
 */
public class BaseDataCommonServiceHelper {

    /**
     * Appended to the entity's table alias to form its use-range table name, so an alias t_x gives
     * t_x_U.
     */
    private static final String USE_RANGE_SUFFIX = "_U";

    /**
     * 实体的编码、名称是否保存在另一个实体的主数据上
     *
     * @param entity 实体标识
     */
    public static boolean isMaterialInfo(String entity) {
        return BaseDataCommonService.isOtherMasterIdType(entity);
    }

    /**
     * 数据所属实体的编码、名称是否保存在另一个实体的主数据上
     *
     * @param data 基础数据
     */
    public static boolean checkIsMaterialInfo(DynamicObject data) {
        return isMaterialInfo(data.getDataEntityType().getName());
    }

    /**
     * 是否已有该使用组织的个性化数据：主数据相同、id 不等于主数据 id、由该组织创建
     *
     * @param data 基础数据
     * @param useOrg 使用组织id
     */
    public static boolean havePersonaliedData(DynamicObject data, String useOrg) {
        String entity = data.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        Object masterId = data.get(masterIdPropName);
        // The master id property can hold a referenced object rather than a raw id, so its primary
        // key is taken and the filter compares plain ids.
        if (masterId instanceof DynamicObject) {
            masterId = ((DynamicObject) masterId).getPkValue();
        }
        QFilter filter = new QFilter(masterIdPropName, "=", masterId);
        // Compares two columns of the same row, which excludes the record whose id equals its own
        // master id.
        filter.and(QFilter.sqlExpress("id", "!=", masterIdPropName));
        // useOrg must be a numeric string, or Long.valueOf throws NumberFormatException.
        filter.and(new QFilter("createorg", "=", Long.valueOf(useOrg)));
        return QueryServiceHelper.exists(entity, filter.toArray());
    }

    /**
     * 删除基础数据的使用范围
     *
     * @param entity 实体标识
     * @param ids 基础数据id
     */
    public static void deleteBaseDataUseRange(String entity, List<Long> ids) {
        // Returns early so that no statement runs for a null or empty list.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("delete from " + dt.getAlias() + USE_RANGE_SUFFIX + " where");
        builder.appendIn("fdataid", ids);
        // Runs against the entity's own database route, taken from its metadata, not a fixed
        // route.
        DB.execute(DBRoute.of(dt.getDBRouteKey()), builder.getSQL(), builder.getParams());
    }
}
