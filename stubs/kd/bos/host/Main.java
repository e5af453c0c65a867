// Stand-in for the platform: the start. Loads SQL files, opens a form, then runs the user's typed actions.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.F7SelectedList;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.ImportRuntime;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;

/**
 * Arguments: SQL files (schema, seed) run in order, then {@code --form <formId>} or {@code --list <billFormId>}
 * (a list page, bos_list; {@code --list <billFormId> --form <formId>}: a list page of that layout), any {@code --param key=value} (see paramValue), and {@code --serve <file>} to serve a bank-data file
 * on 127.0.0.1 (the public parameter bebankloadurl then points at it; give it after the SQL files). Then one command a line on stdin:
 * click KEY, item KEY, op KEY [option=value...], set FIELD VALUE, select ID..., answer yes|no, close, switch PAGEID,
 * show, quit, sql SELECT... (prints the rows the store holds), and import FORMID FILE [TYPE] [option=value...] (the rows of a JSON array file, import type new,
 * override or overridenew, options such as KeyFields=number). {@code --pk ID} after {@code --form} opens that record;
 * on a (tree) list also node ID (click a tree node), row ID (click a row), open ID (open a record),
 * search FIELD [V1,V2] or FIELD~TEXT (filter panel; fast filter), f7 FIELD (filter panel F7);
 * and call EXPR: a public call of the project that no page event makes (see {@link #call}); on a page with a
 * tree control: node ID (click), expand ID, check ID, uncheck ID; search KEY [TEXT] (search box KEY);
 * remove [VALUE] (selected list, none: all); f7 FIELD (a base-data field's lookup list); rows TABLE (prints a table
 * of the store). A --param value that is a whole number is a Long, [a,b] a list, 'x' the text x.
 * After each command it prints what the pages showed meanwhile.
 */
public class Main {
    private final PrintStream out;
    private BaseView current;
    private int printed;

    private Main(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        FormShowParameter parameter = null;
        List<String> params = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--form".equals(args[i])) {
                if (!(parameter instanceof ListShowParameter)) {
                    parameter = new FormShowParameter();
                }
                parameter.setFormId(args[++i]);
            } else if ("--list".equals(args[i])) {
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(args[++i]);
                parameter = list;
            } else if ("--pk".equals(args[i])) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(parameter.getFormId());
                bill.setPkId(Long.valueOf(args[++i]));
                parameter = bill;
            } else if ("--param".equals(args[i])) {
                params.add(args[++i]);
            } else if ("--serve".equals(args[i])) {
                BankDataServer server = new BankDataServer(Paths.get(args[++i]), 0);
                DB.execute(DBRoute.base, "merge into t_stub_setting key(fkey) values ('bebankloadurl', ?)",
                        new Object[] {server.getUrl()});
            } else {
                DB.runScript(args[i]);
            }
        }
        if (parameter == null) {
            out.println("usage: Main <sql files> (--form <formId> | --list <billFormId>) [--param key=value]"
                    + " [--serve <bank file>]");
            System.exit(2);
        }
        for (String p : params) {
            String[] kv = p.split("=", 2);
            parameter.setCustomParam(kv[0], kv.length > 1 ? paramValue(kv[1]) : null);
        }
        Main main = new Main(out);
        main.current = FormRuntime.open(parameter);
        main.printNew();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            if ("quit".equals(line)) {
                break;
            }
            List<String> before = new ArrayList<>(SessionManager.getCurrent().getViews().keySet());
            try {
                main.run(line.split("\\s+", 3));
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
            main.printNew();
            main.follow(before);
        }
        System.exit(0); // the bank-data server's thread would keep the program alive
    }

    /**
     * A parameter's value: a whole number is a Long, [a,b] a list (of Longs where whole numbers), {...} a JSON
     * object (a map), 'x' the text x, else the text.
     */
    private static Object paramValue(String text) {
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if (text.startsWith("{")) {
            return JSON.parseObject(text);
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            for (String part : text.substring(1, text.length() - 1).split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(paramValue(part.trim()));
                }
            }
            return list;
        }
        return text;
    }

    private <T> T control(Class<T> type, String key) {
        for (Control c : current.getControls().values()) {
            if (type.isInstance(c) && (key == null ? current.isVisible(c.getKey()) : c.getKey().equalsIgnoreCase(key))) {
                return type.cast(c);
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + (key == null ? "" : " " + key));
    }

    private void run(String[] w) {
        String arg = w.length > 1 ? w[1] : null;
        switch (w[0]) {
            case "click":
                current.click(arg);
                break;
            case "item":
                current.itemClick(arg);
                break;
            case "op":
                current.invokeOperation(arg, options(w.length > 2 ? w[2].split("\\s+") : new String[0]));
                break;
            case "import":
                String[] rest = w.length > 2 ? w[2].split("\\s+") : new String[0];
                boolean typed = rest.length > 1 && !rest[1].contains("=");
                try {
                    ImportRuntime.run(arg, ImportRuntime.readRows(Paths.get(rest[0])),
                            typed ? rest[1] : null, new LinkedHashMap<>(options(Arrays.copyOfRange(rest,
                                    typed ? 2 : 1, rest.length))), current.getPageId());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            case "set":
                current.checkUsable(arg);
                current.getModel().setValue(arg, w.length > 2 ? w[2] : null);
                break;
            case "select":
                String ids = String.join(" ", Arrays.copyOfRange(w, 1, w.length));
                Object[] pks = Arrays.stream(ids.split("\\s+")).filter(id -> !id.isEmpty()).map(Long::valueOf).toArray();
                if (current instanceof AbstractListView) {
                    ((AbstractListView) current).select(pks);
                } else {
                    control(BillList.class, null).select(pks);
                }
                break;
            case "expand":
                control(TreeView.class, null).expandNode(arg);
                break;
            case "check":
            case "uncheck":
                control(TreeView.class, null).check(arg, "check".equals(w[0]));
                break;
            case "remove":
                control(F7SelectedList.class, null).remove(arg);
                break;
            case "answer":
                current.answer("yes".equalsIgnoreCase(arg));
                break;
            case "close":
                current.close();
                break;
            case "switch":
                BaseView view = SessionManager.getCurrent().getView(arg);
                if (view == null) {
                    throw new IllegalArgumentException("no page " + arg);
                }
                current = view;
                out.println("current page: " + current.getPageId() + " " + current.getFormShowParameter().getFormId());
                break;
            case "show":
                show();
                break;
            case "sql":
                // prints the rows of a query on the store, to read what an action stored
                DB.query(DBRoute.basedata, String.join(" ", Arrays.copyOfRange(w, 1, w.length)), rs -> {
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder("  row");
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.append(' ').append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=')
                                    .append(rs.getObject(i));
                        }
                        out.println(row);
                    }
                    return null;
                });
                break;
            case "rows":
                DB.query(DBRoute.base, "select * from " + arg.replaceAll("[^A-Za-z0-9_]", "") + " order by 1, 2", rs -> {
                    int n = rs.getMetaData().getColumnCount();
                    while (rs.next()) {
                        StringBuilder line = new StringBuilder("  " + arg + ":");
                        for (int i = 1; i <= n; i++) {
                            line.append(' ').append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                        }
                        out.println(line);
                    }
                    return null;
                });
                break;
            case "call":
                out.println("returned " + call(String.join(" ", Arrays.copyOfRange(w, 1, w.length)).trim()));
                break;
            case "node":
                if (current instanceof AbstractListView && ((AbstractListView) current).getTreeListView() != null) {
                    ((TreeListView) ((AbstractListView) current).getTreeListView()).clickNode(arg);
                } else {
                    control(TreeView.class, null).click(arg);
                }
                break;
            case "row":
                ((AbstractListView) current).rowClick(Long.valueOf(arg));
                break;
            case "open":
                ((AbstractListView) current).showBill(Long.valueOf(arg));
                break;
            case "search":
                if (current.getControl(arg) instanceof Search) {
                    current.<Search>getControl(arg).enter(w.length > 2 ? w[2] : "");
                } else {
                    search(arg, w.length > 2 ? w[2] : "");
                }
                break;
            case "f7":
                if (current.getControl(arg) instanceof BasedataEdit) {
                    current.<BasedataEdit>getControl(arg).showF7();
                } else {
                    filterContainer().f7(arg);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** name=value words as operate-option variables. */
    private static Map<String, String> options(String[] words) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String word : words) {
            String[] kv = word.split("=", 2);
            options.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return options;
    }

    /**
     * {@code Class(args).method(args)} (a new instance), {@code Class@page.method(args)} (the current page's plug-in of
     * that class) or {@code Class.method(args)} (static); the constructor or
     * method is the public one of that name and argument count whose parameter types the arguments convert to:
     * {@code page} (the current page), {@code null}, a number, text, {@code [a,b]} (list or set), {@code {k:v,k2:[a,b]}},
     * an enum constant's name; {@code page} is also a list page's core-filter event, {@code op:KEY} its operation's
     * before-event with the selected rows. A method without result prints its arguments after the call.
     */
    private Object call(String expr) {
        int open = expr.lastIndexOf('(');
        String head = expr.substring(0, open);
        List<String> args = split(expr.substring(open + 1, expr.length() - 1));
        String name = head.substring(head.lastIndexOf('.') + 1);
        String target = head.substring(0, head.lastIndexOf('.'));
        try {
            Object instance = null;
            Class<?> type;
            if (target.endsWith("@page")) {
                type = Class.forName(target.substring(0, target.length() - "@page".length()));
                instance = current.getPlugins().stream().filter(type::isInstance).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no plug-in " + target + " on the page"));
            } else if (target.endsWith(")")) {
                type = Class.forName(target.substring(0, target.indexOf('(')));
                List<String> ctorArgs = split(target.substring(target.indexOf('(') + 1, target.length() - 1));
                for (Constructor<?> c : type.getConstructors()) {
                    Object[] values = convert(ctorArgs, c.getGenericParameterTypes());
                    if (values != null) {
                        instance = c.newInstance(values);
                        break;
                    }
                }
                if (instance == null) {
                    throw new IllegalArgumentException("no constructor of " + type.getName() + " takes " + ctorArgs);
                }
            } else {
                type = Class.forName(target);
            }
            for (Method m : type.getMethods()) {
                Object[] values = m.getName().equals(name) ? convert(args, m.getGenericParameterTypes()) : null;
                if (values != null) {
                    Object result = m.invoke(instance, values);
                    if (m.getReturnType() != void.class) {
                        return result;
                    }
                    List<Object> after = new ArrayList<>();
                    for (Object v : values) {
                        after.add(v == current ? "page" : v);
                    }
                    return "nothing; arguments after the call " + after;
                }
            }
            throw new IllegalArgumentException("no method " + name + " of " + type.getName() + " takes " + args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e.toString(), e);
        }
    }

    /** The arguments as the parameter types, or null when they do not fit. */
    private Object[] convert(List<String> args, Type[] types) {
        if (args.size() != types.length) {
            return null;
        }
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                values[i] = value(args.get(i), types[i]);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return values;
    }

    private Object value(String text, Type type) {
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] of = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : new Type[] {Object.class, Object.class};
        if ("null".equals(text) && !raw.isPrimitive()) {
            return null;
        }
        if ("page".equals(text) && raw.isInstance(current)) {
            return current;
        }
        if ("page".equals(text) && raw == BaseDataCustomControllerEvent.class && current instanceof AbstractListView) {
            return ((AbstractListView) current).newCoreFilterEvent();
        }
        if (text.startsWith("op:") && raw == BeforeDoOperationEventArgs.class && current instanceof AbstractListView) {
            return new BeforeDoOperationEventArgs(new FormOperate(text.substring(3), text.substring(3), current),
                    ((AbstractListView) current).getSelectedRows());
        }
        if (raw.isEnum()) {
            for (Object constant : raw.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(text)) {
                    return constant;
                }
            }
        }
        if (raw == String.class || raw == Object.class) {
            return text;
        }
        if (raw == Long.class || raw == long.class) {
            return Long.valueOf(text);
        }
        if (raw == Integer.class || raw == int.class) {
            return Integer.valueOf(text);
        }
        if ((raw == Boolean.class || raw == boolean.class) && text.matches("true|false")) {
            return Boolean.valueOf(text);
        }
        if (Collection.class.isAssignableFrom(raw) && text.startsWith("[")) {
            Collection<Object> c = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>()
                    : new LinkedHashSet<>();
            for (String part : split(text.substring(1, text.length() - 1))) {
                c.add(value(part, of[0]));
            }
            return c;
        }
        if (Map.class.isAssignableFrom(raw) && text.startsWith("{")) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (String part : split(text.substring(1, text.length() - 1))) {
                int colon = part.indexOf(':');
                map.put(value(part.substring(0, colon).trim(), of[0]), value(part.substring(colon + 1).trim(), of[1]));
            }
            return map;
        }
        throw new IllegalArgumentException(text + " is no " + type);
    }

    /** Splits at the commas outside brackets. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            depth += ch == '[' || ch == '{' ? 1 : ch == ']' || ch == '}' ? -1 : 0;
            if (ch == ',' && depth == 0) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (!text.trim().isEmpty()) {
            parts.add(text.substring(start).trim());
        }
        return parts;
    }

    /** search FIELD V1,V2 (the field's values; none: a blank value) or search FIELD~TEXT (a fast filter, like %TEXT%). */
    private void search(String field, String values) {
        int like = field.indexOf('~');
        if (like > 0) {
            filterContainer().search(new LinkedHashMap<>(), new ArrayList<>(Arrays.asList(
                    new QFilter(field.substring(0, like), "like", "%" + field.substring(like + 1) + "%"))));
        } else {
            filterContainer().search(field, (Object[]) values.split(",", -1));
        }
    }

    private FilterContainer filterContainer() {
        for (Control c : current.getControls().values()) {
            if (c instanceof FilterContainer) {
                return (FilterContainer) c;
            }
        }
        throw new IllegalArgumentException("no filter panel");
    }

    private static void printTree(PrintStream out, TreeNode node, Object currentId, String indent) {
        out.println(indent + node.getId() + " " + node.getText() + (node.getId().equals(currentId) ? " *" : ""));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                printTree(out, child, currentId, indent + "  ");
            }
        }
    }

    private void printNew() {
        List<String> journal = SessionManager.getCurrent().getJournal();
        for (; printed < journal.size(); printed++) {
            out.println(journal.get(printed));
        }
    }

    /** A page opened by the command becomes the current one; when the current one closed, its parent does. */
    private void follow(List<String> before) {
        BaseView next = current;
        for (BaseView view : SessionManager.getCurrent().getViews().values()) {
            if (!before.contains(view.getPageId())) {
                next = view;
            }
        }
        if (next == current && SessionManager.getCurrent().getView(current.getPageId()) == null) {
            next = (BaseView) current.getParentView();
            for (BaseView view : SessionManager.getCurrent().getViews().values()) {
                next = next == null ? view : next; // the parent closed too: the first open page
            }
        }
        if (next != null && next != current) {
            current = next;
            out.println("current page: " + current.getPageId() + " " + current.getFormShowParameter().getFormId());
        }
    }

    private void show() {
        out.println("page " + current.getPageId() + ": " + current.getFormShowParameter()
                + (current.getEntityId() == null ? "" : " entity " + current.getEntityId()));
        for (Control c : current.getControls().values()) {
            String text = c instanceof Label ? " text " + ((Label) c).getText() : "";
            out.println("  " + c.getKey() + (current.isVisible(c.getKey()) ? "" : " (hidden)") + text);
            if (c instanceof TreeView) {
                TreeView tree = (TreeView) c;
                out.println("    nodes " + tree.getShownNodeIds() + " checked " + tree.getTreeState().getCheckedNodeIds()
                        + " focus " + tree.getTreeState().getFocusNodeId());
            }
            if (c instanceof F7SelectedList) {
                out.println("    items " + ((F7SelectedList) c).getItems());
            }
            if (c instanceof BillList) {
                BillList list = (BillList) c;
                String[] columns = list.shownColumns().split(",");
                for (DynamicObject row : list.getRows()) {
                    StringBuilder line = new StringBuilder("    row");
                    for (String column : columns) {
                        line.append(' ').append(column.trim()).append('=').append(row.get(column.trim()));
                    }
                    out.println(line);
                }
            }
        }
        if (current instanceof AbstractListView && ((AbstractListView) current).getTreeListView() != null) {
            ITreeModel tree = ((AbstractListView) current).getTreeListView().getTreeModel();
            out.println("  tree (* current):");
            printTree(out, tree.getRoot(), tree.getCurrentNodeId(), "    ");
        }
        out.println("  cache " + current.getPageCache());
        if (current.getModel() != null) {
            out.println("  data " + current.getModel().getDataEntity());
        }
        for (Object[] confirm : current.getConfirms()) {
            out.println("  waiting confirm: " + confirm[0]);
        }
    }
}
