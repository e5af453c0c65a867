// Stand-in for the platform: a data set held in memory; field names are matched without regard to case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ListDataSet implements DataSet {

    private final List<String> fields;
    private final List<Object[]> rows;

    public ListDataSet(List<String> fields, List<Object[]> rows) {
        this.fields = new ArrayList<>();
        for (String field : fields) {
            this.fields.add(field.toLowerCase(Locale.ROOT));
        }
        this.rows = rows;
    }

    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> fields = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            fields.add(meta.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new ListDataSet(fields, rows);
    }

    /**
     * Each call starts a fresh pass over the rows with its own cursor, separate from hasNext and
     * next, so this stub can be read more than once; the platform's data set is read only once.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new ArrayRow(it.next());
            }
        };
    }

    private int cursor;

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new ArrayRow(rows.get(cursor++));
    }

    @Override
    public void close() {
    }

    private class ArrayRow implements Row {

        private final Object[] values;

        ArrayRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            int index = fields.indexOf(field.toLowerCase(Locale.ROOT));
            if (index < 0) {
                throw new IllegalArgumentException("no field " + field);
            }
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : new BigDecimal(v.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
