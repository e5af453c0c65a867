// Stand-in for the platform: checks whether a base-data record is referenced, by scanning every entity metadata file and its tables.
package kd.bos.basedataref;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ParentBasedataProp;

public class BaseDataCheckRefrence {

    private static final String DIR = "metadata/entity/";

    private final Collection<String> ignoreRefEntityIds = new HashSet<>();
    private final Collection<String> checkRefEntityIds = new HashSet<>();

    public Collection<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    /** When not empty, only these entities are checked. */
    public Collection<String> getCheckRefEntityIds() {
        return checkRefEntityIds;
    }

    /**
     * Looks in every entity (except the ignored ones) for a reference property to the record's
     * entity (parent links of a tree are not references) whose column holds the record's id.
     */
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType dt, Object pk) {
        for (String entity : entityNumbers()) {
            if (ignoreRefEntityIds.contains(entity) || !checkRefEntityIds.isEmpty() && !checkRefEntityIds.contains(entity)) {
                continue;
            }
            String key = find(entity, EntityMetadataCache.getDataEntityType(entity), dt.getName(), pk);
            if (key != null) {
                return new BaseDataCheckRefrenceResult(key);
            }
        }
        return new BaseDataCheckRefrenceResult(null);
    }

    private static String find(String entity, DynamicObjectType type, String target, Object pk) {
        String pkColumn = ((EntryType) type).getPkColumn();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                String key = find(entity, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), target, pk);
                if (key != null) {
                    return key;
                }
            } else if (prop instanceof BasedataProp && !(prop instanceof ParentBasedataProp)
                    && target.equalsIgnoreCase(((BasedataProp) prop).getBaseEntityId()) && prop.getAlias() != null) {
                boolean self = entity.equalsIgnoreCase(target);
                String sql = "select 1 from " + type.getAlias() + " where " + prop.getAlias() + " = ?"
                        + (self ? " and " + pkColumn + " <> ?" : "");
                Object[] params = self ? new Object[] {pk, pk} : new Object[] {pk};
                if (DB.query(DBRoute.basedata, sql, params, rs -> rs.next())) {
                    return entity + "." + prop.getName();
                }
            }
        }
        return null;
    }

    /** The numbers of all entities that have a metadata file on the class path. */
    private static List<String> entityNumbers() {
        List<String> numbers = new ArrayList<>();
        try {
            Enumeration<URL> urls = BaseDataCheckRefrence.class.getClassLoader().getResources(DIR);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        add(numbers, file.getName());
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.startsWith(DIR) && name.indexOf('/', DIR.length()) < 0) {
                            add(numbers, name.substring(DIR.length()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list entity metadata", e);
        }
        return numbers;
    }

    private static void add(List<String> numbers, String fileName) {
        if (fileName.endsWith(".json") && !numbers.contains(fileName.substring(0, fileName.length() - 5))) {
            numbers.add(fileName.substring(0, fileName.length() - 5));
        }
    }
}
