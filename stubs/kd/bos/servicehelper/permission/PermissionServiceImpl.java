// Stand-in for the platform: the permission service; data rules come from t_perm_datarule (none unless a row sets one).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

/** A rule row (fuserid, fappid, fentitynum, fpermitemid, fproperty, fcompare, fvalue); "in" values are comma separated; rows are joined with AND. */
public class PermissionServiceImpl implements PermissionService {

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItemId, List<Long> orgIds) {
        List<Object> params = new ArrayList<>();
        String sql = "select fproperty, fcompare, fvalue from t_perm_datarule where fuserid = ?"
                + PermissionServiceHelper.match(params, userId, appId, entity, permItemId) + " order by fid";
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            QFilter filter = null;
            while (rs.next()) {
                String cp = rs.getString(2);
                String text = rs.getString(3);
                Object value;
                if ("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)) {
                    List<Object> values = new ArrayList<>();
                    for (String part : text.split(",")) {
                        values.add(toValue(part.trim()));
                    }
                    value = values;
                } else {
                    value = toValue(text);
                }
                QFilter rule = new QFilter(rs.getString(1), cp, value);
                filter = filter == null ? rule : filter.and(rule);
            }
            return filter;
        });
    }

    private static Object toValue(String text) {
        return text != null && text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

}
