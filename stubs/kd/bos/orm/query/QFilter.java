// Stand-in for the platform: a filter on an entity's properties. `and`/`or` change the filter they are
// called on and return it. The store evaluates filters in Java (see kd.bos.orm.OrmEngine).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    /** For sqlExpress: the right side is SQL on the entity's table. */
    private final boolean expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean expression) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        this.expression = expression;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, sql, true);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter or(QFilter first, QFilter... others) {
        for (QFilter f : others) {
            first.or(f);
        }
        return first;
    }

    public static QFilter and(QFilter first, QFilter... others) {
        for (QFilter f : others) {
            first.and(f);
        }
        return first;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpression() {
        return expression;
    }

    /** The filters joined to this one, each as {"and"|"or", QFilter}, in order. */
    public List<Object[]> getNests() {
        return nests;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        json.put("x", expression);
        JSONArray list = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject n = new JSONObject();
            n.put("op", nest[0]);
            n.put("f", ((QFilter) nest[1]).toJson());
            list.add(n);
        }
        json.put("n", list);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"), json.getBooleanValue("x"));
        JSONArray list = json.getJSONArray("n");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject n = list.getJSONObject(i);
            f.nests.add(new Object[] {n.getString("op"), fromJson(n.getJSONObject("f"))});
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
