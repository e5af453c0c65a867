// Stand-in for the platform: the object store behind the ORM helpers. It reads an entity's rows through its
// metadata from the one H2 store, builds DynamicObjects (references loaded by id when read), evaluates QFilters
// in Java, and writes records back (main table, multi-language table, entry tables).
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public class OrmEngine {

    /**
     * Multi-language text is read and written only in this fixed locale, whereas the platform
     * follows the current user's language.
     */
    private static final String LOCALE = "zh_CN";

    private OrmEngine() {
    }

    // ---------- reading ----------

    public static DynamicObject loadReference(String entity, Object id) {
        return entity == null ? null : loadById(EntityMetadataCache.getDataEntityType(entity), id);
    }

    public static DynamicObject loadById(MainEntityType type, Object id) {
        if (id == null) {
            return null;
        }
        List<DynamicObject> list = read(type, " where " + type.getMeta().getString("pk") + " = ?", new Object[] {id});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Full records of the entity that pass every filter (null filters are skipped), sorted. */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        Context ctx = new Context(type);
        // Every row of the table is read, and the filters are then tested in Java rather than sent
        // to the database as SQL.
        for (DynamicObject obj : read(type, "", null)) {
            if (ctx.matches(new Object[] {obj, null, null}, filters)) {
                result.add(obj);
            }
        }
        sort(result, orderBy, (obj, path) -> ctx.resolve(new Object[] {obj, null, null}, path));
        return result;
    }

    private static List<DynamicObject> read(MainEntityType type, String where, Object[] params) {
        List<Map<String, Object>> rows = rows("select * from " + type.getAlias() + where, params);
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, Map<String, Object>> locales = new HashMap<>();
        if (type.getLocaleTable() != null && !rows.isEmpty()) {
            String pk = type.getMeta().getString("pk");
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                ids.add(row.get(pk.toLowerCase(Locale.ROOT)));
            }
            for (Map<String, Object> l : rows("select * from " + type.getLocaleTable() + " where flocaleid = '" + LOCALE
                    + "' and fid in (" + placeholders(ids.size()) + ")", ids.toArray())) {
                locales.put(l.get("fid"), l);
            }
        }
        for (Map<String, Object> row : rows) {
            DynamicObject obj = build(type, row, locales);
            readEntries(type, obj);
            obj.getDataEntityState().setFromDatabase(true);
            result.add(obj);
        }
        return result;
    }

    private static DynamicObject build(EntryType type, Map<String, Object> row, Map<Object, Map<String, Object>> locales) {
        DynamicObject obj = new DynamicObject(type);
        Object id = row.get(type.getPkColumn().toLowerCase(Locale.ROOT));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p.getAlias() == null) {
                continue;
            }
            String column = p.getAlias().toLowerCase(Locale.ROOT);
            if (p instanceof MuliLangTextProp) {
                Map<String, Object> l = locales.get(id);
                obj.set(p.getName(), l == null ? row.get(column) : l.get(column));
            } else {
                obj.set(p.getName(), row.get(column));
            }
        }
        return obj;
    }

    private static void readEntries(EntryType type, DynamicObject obj) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            EntryType itemType = (EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
            String order = itemType.getSeqColumn() == null ? "" : " order by " + itemType.getSeqColumn();
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
            for (Map<String, Object> r : rows("select * from " + itemType.getAlias() + " where "
                    + itemType.getParentColumn() + " = ?" + order, new Object[] {obj.getPkValue()})) {
                DynamicObject item = build(itemType, r, new HashMap<>());
                item.setParent(obj);
                readEntries(itemType, item);
                rows.add(item);
            }
        }
    }

    private static List<Map<String, Object>> rows(String sql, Object[] params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return n == 0 ? "null" : sb.toString();
    }

    // ---------- flat queries ----------

    /** Flat rows of the selected expressions ("a.b", "x as y"); a reference alone gives its id. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> selects = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                selects.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        String entry = null;
        String subEntry = null;
        for (String[] s : selects) {
            String[] segs = s[0].split("\\.");
            if (type.getProperty(segs[0]) instanceof EntryProp) {
                entry = segs[0];
                EntryType itemType = (EntryType) ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType();
                subEntry = segs.length > 2 && itemType.getProperty(segs[1]) instanceof EntryProp ? segs[1] : null;
                break;
            }
        }
        Context ctx = new Context(type);
        List<Object[]> contexts = new ArrayList<>();
        // The whole table is read here too, and the filters, sorting and top limit all run in
        // memory on the expanded contexts.
        for (DynamicObject obj : read(type, "", null)) {
            if (entry == null) {
                contexts.add(new Object[] {obj, null, null});
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                contexts.add(new Object[] {obj, subEntry == null ? entry : entry + "." + subEntry, null, null});
            }
            for (DynamicObject row : rows) {
                // a selected sub-entry gives one context {obj, "entry.sub", sub row, entry row} per sub row
                DynamicObjectCollection subRows = subEntry == null ? null : row.getDynamicObjectCollection(subEntry);
                if (subRows == null) {
                    contexts.add(new Object[] {obj, entry, row});
                } else if (subRows.isEmpty()) {
                    contexts.add(new Object[] {obj, entry + "." + subEntry, null, row});
                }
                for (int i = 0; subRows != null && i < subRows.size(); i++) {
                    contexts.add(new Object[] {obj, entry + "." + subEntry, subRows.get(i), row});
                }
            }
        }
        contexts.removeIf(c -> !ctx.matches(c, filters));
        sort(contexts, orderBy, ctx::resolveOne);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] s : selects) {
            DynamicProperty p = new DynamicProperty();
            com.alibaba.fastjson.JSONObject meta = new com.alibaba.fastjson.JSONObject();
            meta.put("type", "any");
            p.init(s[1], rowType, meta);
            rowType.addProperty(p);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] c : contexts) {
            // The top limit takes effect only after every context has been filtered and sorted, so
            // it saves no reading.
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] s : selects) {
                row.set(s[1], ctx.resolveOne(c, s[0]));
            }
            result.add(row);
        }
        return result;
    }

    private interface Resolver<T> {
        Object resolve(T item, String path);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void sort(List<T> list, String orderBy, Resolver<T> resolver) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (a, b) -> compare(resolver.resolve(a, words[0]), resolver.resolve(b, words[0]));
            c = desc ? c.reversed() : c;
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        list.sort(comparator);
    }

    // ---------- filters ----------

    /** Evaluates filters on a context {main object, entry name or null, entry row or null}. */
    private static final class Context {

        private final MainEntityType type;
        private final Map<QFilter, Set<Object>> expressionIds = new HashMap<>();

        Context(MainEntityType type) {
            this.type = type;
        }

        boolean matches(Object[] c, QFilter[] filters) {
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !matches(c, f)) {
                        return false;
                    }
                }
            }
            return true;
        }

        boolean matches(Object[] c, QFilter f) {
            boolean result = matchOne(c, f);
            for (Object[] nest : f.getNests()) {
                boolean other = matches(c, (QFilter) nest[1]);
                result = "and".equals(nest[0]) ? result && other : result || other;
            }
            return result;
        }

        private boolean matchOne(Object[] c, QFilter f) {
            if (f.isExpression()) {
                // Only an expression filter, whose value is raw SQL or another property, goes to
                // the database, and its ids are cached per filter for the life of this Context.
                return expressionIds.computeIfAbsent(f, this::idsOf).contains(((DynamicObject) c[0]).getPkValue());
            }
            String cp = f.getCP();
            List<Object> values = resolve(c, f.getProperty());
            // Where a path runs through entry rows, a negated operator fails the record if any row
            // matches the positive one; in a SQL join, one row that does not match would be
            // enough.
            if (cp.equals("not in") || cp.equals("!=") || cp.equals("<>") || cp.equals("not like")) {
                String positive = cp.equals("not in") ? "in" : cp.equals("not like") ? "like" : "=";
                for (Object v : values) {
                    if (test(v, positive, f.getValue())) {
                        return false;
                    }
                }
                return true;
            }
            for (Object v : values) {
                if (test(v, cp, f.getValue())) {
                    return true;
                }
            }
            return false;
        }

        private Set<Object> idsOf(QFilter f) {
            String expr = String.valueOf(f.getValue());
            IDataEntityProperty other = type.getProperty(expr.trim());
            if (other != null && other.getAlias() != null) {
                expr = other.getAlias();
            }
            String pk = type.getMeta().getString("pk");
            String sql = "select " + pk + " from " + type.getAlias() + " where " + column(f.getProperty()) + " " + f.getCP() + " " + expr;
            Set<Object> ids = new HashSet<>();
            for (Map<String, Object> row : rows(sql, null)) {
                ids.add(normalise(row.get(pk.toLowerCase(Locale.ROOT))));
            }
            Set<Object> longs = new HashSet<>();
            for (Object id : ids) {
                longs.add(id instanceof Number ? ((Number) id).longValue() : id);
            }
            return longs;
        }

        private String column(String property) {
            IDataEntityProperty p = type.getProperty(property);
            return p == null || p.getAlias() == null ? property : p.getAlias();
        }

        Object resolveOne(Object[] c, String path) {
            List<Object> values = resolve(c, path);
            return values.isEmpty() ? null : values.get(0);
        }

        /** The values a path reaches; entry rows give one value each; a reference at the end gives its id. */
        List<Object> resolve(Object[] c, String path) {
            if (path.matches("-?\\d+")) {
                return Arrays.asList((Object) Long.valueOf(path));
            }
            String[] segs = path.split("\\.");
            List<Object> current = new ArrayList<>();
            int start = 0;
            String[] at = c[1] == null ? new String[0] : ((String) c[1]).split("\\.");
            if (at.length > 0 && segs.length >= at.length && String.join(".", Arrays.copyOf(segs, at.length))
                    .equalsIgnoreCase((String) c[1])) {
                current.add(c[2]);
                start = at.length;
            } else if (at.length == 2 && segs[0].equalsIgnoreCase(at[0])) {
                current.add(c[3]);
                start = 1;
            } else {
                current.add(c[0]);
            }
            for (int i = start; i < segs.length; i++) {
                boolean last = i == segs.length - 1;
                boolean idNext = i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]);
                List<Object> next = new ArrayList<>();
                for (Object item : current) {
                    if (!(item instanceof DynamicObject)) {
                        next.add(null);
                        continue;
                    }
                    DynamicObject obj = (DynamicObject) item;
                    String seg = propertyName(obj, segs[i]);
                    IDataEntityProperty p = obj.getDataEntityType() == null ? null : obj.getDataEntityType().getProperty(seg);
                    if (p instanceof BasedataProp && (last || idNext)) {
                        next.add(normalise(obj.getRefId(seg)));
                        if (idNext) {
                            i++;
                        }
                        continue;
                    }
                    Object v = obj.get(seg);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((Collection<?>) v);
                    } else {
                        next.add(v);
                    }
                }
                current = next;
                if (idNext && i == segs.length - 1) {
                    break;
                }
            }
            return current;
        }
    }

    /** A property name, or the name of the property whose column it is. */
    private static String propertyName(DynamicObject obj, String name) {
        DynamicObjectType t = obj.getDataEntityType();
        if (t == null || t.getProperty(name) != null) {
            return name;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (name.equalsIgnoreCase(p.getAlias())) {
                return p.getName();
            }
        }
        return name;
    }

    private static Object normalise(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) v);
        }
        return v;
    }

    private static boolean test(Object v, String cp, Object target) {
        switch (cp) {
            case "=":
                return eq(v, target);
            case "in":
                for (Object t : asList(target)) {
                    if (eq(v, t)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return v != null && target != null && Pattern.compile(
                        Pattern.quote(target.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.DOTALL).matcher(v.toString()).matches();
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case ">":
                return v != null && compare(v, target) > 0;
            case ">=":
                return v != null && compare(v, target) >= 0;
            case "<":
                return v != null && compare(v, target) < 0;
            case "<=":
                return v != null && compare(v, target) <= 0;
            default:
                throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static List<Object> asList(Object target) {
        if (target instanceof Collection) {
            return new ArrayList<>((Collection<?>) target);
        }
        if (target instanceof Object[]) {
            return Arrays.asList((Object[]) target);
        }
        if (target instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) target) {
                list.add(l);
            }
            return list;
        }
        return Arrays.asList(target);
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    // ---------- writing ----------

    /** Inserts or updates a record by its pk (an id is generated when it is 0 or empty). */
    public static void save(DynamicObject obj) {
        // The main row, its language row and every entry table are written directly; each entry
        // table's rows are deleted and inserted again rather than compared with the stored ones.
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        writeRow(type, obj, null, 0);
        String localeTable = type.getLocaleTable();
        if (localeTable != null) {
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            cols.add("fid");
            vals.add(obj.getPkValue());
            cols.add("flocaleid");
            vals.add(LOCALE);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof MuliLangTextProp && p.getAlias() != null) {
                    cols.add(p.getAlias());
                    vals.add(obj.getString(p.getName()));
                }
            }
            DB.update(DBRoute.basedata, "delete from " + localeTable + " where fid = ? and flocaleid = ?",
                    new Object[] {obj.getPkValue(), LOCALE});
            DB.update(DBRoute.basedata, "insert into " + localeTable + " (" + String.join(",", cols) + ") values ("
                    + placeholders(cols.size()) + ")", vals.toArray());
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void writeRow(EntryType type, DynamicObject obj, Object parentId, int seq) {
        Object id = obj.getPkValue();
        if (id == null || "0".equals(id.toString()) || id.toString().isEmpty()) {
            id = DB.genLongId(type.getAlias());
            obj.set("id", id);
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p.getAlias() == null || "id".equals(p.getName())
                    || (p instanceof MuliLangTextProp && type instanceof MainEntityType && ((MainEntityType) type).getLocaleTable() != null)) {
                continue;
            }
            Object v = p instanceof BasedataProp ? obj.getRefId(p.getName()) : obj.get(p.getName());
            values.put(p.getAlias(), v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
        }
        if (parentId != null) {
            values.put(type.getParentColumn(), parentId);
        }
        if (seq > 0 && type.getSeqColumn() != null) {
            values.put(type.getSeqColumn(), seq);
        }
        String pk = type.getPkColumn();
        boolean exists = !rows("select " + pk + " from " + type.getAlias() + " where " + pk + " = ?", new Object[] {id}).isEmpty();
        List<Object> params = new ArrayList<>(values.values());
        if (exists) {
            StringBuilder sql = new StringBuilder("update " + type.getAlias() + " set ");
            int i = 0;
            for (String col : values.keySet()) {
                sql.append(i++ == 0 ? "" : ", ").append(col).append(" = ?");
            }
            params.add(id);
            if (!values.isEmpty()) {
                DB.update(DBRoute.basedata, sql + " where " + pk + " = ?", params.toArray());
            }
        } else {
            params.add(0, id);
            DB.update(DBRoute.basedata, "insert into " + type.getAlias() + " (" + pk
                    + (values.isEmpty() ? "" : "," + String.join(",", values.keySet())) + ") values ("
                    + placeholders(params.size()) + ")", params.toArray());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType itemType = (EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DB.update(DBRoute.basedata, "delete from " + itemType.getAlias() + " where " + itemType.getParentColumn() + " = ?", new Object[] {id});
                int rowSeq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    writeRow(itemType, row, id, rowSeq++);
                }
            }
        }
    }

    /** Deletes records by pk, with their multi-language and entry rows. */
    public static int delete(MainEntityType type, Collection<?> ids) {
        int count = 0;
        for (Object id : ids) {
            count += DB.update(DBRoute.basedata, "delete from " + type.getAlias() + " where " + type.getPkColumn() + " = ?", new Object[] {id});
            if (type.getLocaleTable() != null) {
                DB.update(DBRoute.basedata, "delete from " + type.getLocaleTable() + " where fid = ?", new Object[] {id});
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    EntryType itemType = (EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                    DB.update(DBRoute.basedata, "delete from " + itemType.getAlias() + " where " + itemType.getParentColumn() + " = ?", new Object[] {id});
                }
            }
        }
        return count;
    }
}
