// Stand-in for the platform: imports rows (JSON objects) into a form: the import dialog, the form's import events, the save.
package kd.bos.mvc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.EntityOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An import: the import dialog opens (the bill form's "importForm", else bos_import) and its plug-in sets the
 * default import type and locks controls; the form's page is opened and its plug-ins get initImportData with
 * all rows, then per row: the page takes a new record, or the stored one when the row's id exists (updating
 * imports find it by the key fields), each reference object takes the id of the record it names (a Long),
 * beforeImportData, queryImportBasedata with the records found for the
 * row's reference values ({number|name|id|importprop} objects), the row's values filled in, afterImportData; the records left are saved by the entity's "save" operation
 * with the option importtype (new, override, overridenew) and the other options. The dialog records one line
 * per row: "row N: saved ..." or "row N: <message>".
 */
public class ImportRuntime {

    public static final String DEFAULT_DIALOG = "bos_import";

    /** The rows of a JSON file holding an array of objects; each row keeps its fields in the file's order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> readRows(Path file) throws IOException {
        List<Object> rows = (List<Object>) JSON.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                Feature.OrderedField);
        List<Map<String, Object>> list = new ArrayList<>();
        rows.forEach(r -> list.add((Map<String, Object>) r));
        return list;
    }

    /**
     * Imports the rows into the form; importType null takes the dialog's default (else "new"). Answers the
     * outcome per row index: "saved <number>" or the row's messages.
     */
    public static Map<Integer, String> run(String billFormId, List<Map<String, Object>> rows, String importType,
            Map<String, Object> options, String parentPageId) {
        FormConfig bill = FormMetadataCache.getFormConfig(billFormId);
        FormShowParameter dialogParameter = new FormShowParameter();
        String importForm = bill == null ? null : bill.getMeta().getString("importForm");
        dialogParameter.setFormId(importForm == null ? DEFAULT_DIALOG : importForm);
        dialogParameter.setParentPageId(parentPageId);
        dialogParameter.setCustomParam("billFormId", billFormId);
        BaseView dialog = FormRuntime.open(dialogParameter);
        String type = importType != null ? importType : dialog.getPageCache().get(BatchImportPlugin.IMPORT_TYPE);
        Map<String, Object> option = new LinkedHashMap<>(options);
        option.put("importtype", type == null ? "new" : type);
        dialog.record("import of " + rows.size() + " rows into " + billFormId + ", options " + option);

        FormShowParameter pageParameter = new FormShowParameter();
        pageParameter.setFormId(billFormId);
        BaseView page = FormRuntime.open(pageParameter);
        MainEntityType entityType = page.getModel().getDataEntityType();
        pageParameter.setAppId(entityType.getAppId());
        String entity = entityType.getName();

        for (Map<String, Object> row : rows) {
            markImportProps(entityType, row);
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(page, rows, option);
        page.fire(p -> p.initImportData(init));
        Map<Integer, String> outcome = new TreeMap<>();
        init.getCancelMessages().forEach((i, messages) -> outcome.put(i, String.join(" ", messages)));
        List<DynamicObject> records = new ArrayList<>();
        List<Integer> recordRows = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (outcome.containsKey(i)) {
                continue;
            }
            String error = match(entityType, rows.get(i), option);
            error = error != null ? error : importRow(page, entity, rows.get(i), option);
            if (error != null) {
                outcome.put(i, error);
            } else {
                records.add(page.getModel().getDataEntity());
                recordRows.add(i);
            }
        }
        if (!records.isEmpty()) {
            save(entity, records, recordRows, option, outcome);
        }
        outcome.forEach((i, text) -> dialog.record("row " + (i + 1) + ": " + text));
        page.close();
        dialog.close();
        return outcome;
    }

    /**
     * Updating imports (override, overridenew) find the stored record of a row without id by the key fields
     * (option KeyFields, else number): the row takes its id. Base data under use-range control (entities with
     * a master id) are matched by their form's plug-in, within the org's use range.
     */
    private static String match(MainEntityType type, Map<String, Object> row, Map<String, Object> option) {
        Object importType = option.get("importtype");
        Object keyFields = option.get("KeyFields") != null ? option.get("KeyFields")
                : type.getProperty("number") != null ? "number" : null;
        if (row.get("id") != null || keyFields == null || !("override".equals(importType) || "overridenew".equals(importType))
                || type.getMeta().getString("masterId") != null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields.toString().split(",")) {
            Object value = row.get(key.trim());
            if (type.getProperty(key.trim()) instanceof BasedataProp && value instanceof Map) {
                BasedataItem item = item(key.trim(), (BasedataProp) type.getProperty(key.trim()), value);
                filters.add(new QFilter(key.trim() + "." + item.getSearchProp(), "=", item.getSearchValue()));
            } else {
                filters.add(new QFilter(key.trim(), "=", value));
            }
        }
        List<DynamicObject> found = QueryServiceHelper.query(type.getName(), "id", filters.toArray(new QFilter[0]));
        if (found.size() == 1) {
            row.put("id", found.get(0).getLong("id"));
        } else if (found.size() > 1) {
            return String.format("按%s找到多条数据，不能更新。", keyFields);
        } else if ("override".equals(importType)) {
            return String.format("按%s找不到要更新的数据。", keyFields);
        }
        return null;
    }

    /** Runs one row into the page's record; answers the row's error, or null. */
    private static String importRow(BaseView page, String entity, Map<String, Object> row, Map<String, Object> option) {
        FormDataModel model = (FormDataModel) page.getModel();
        Object id = row.get("id");
        if (id != null && QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", "=", Long.valueOf(id.toString()))})) {
            model.load(Long.valueOf(id.toString()));
        } else {
            model.createNewData();
        }
        fillReferenceIds(model.getDataEntityType(), row);
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(page, row, option);
        page.fire(p -> p.beforeImportData(before));
        if (before.isCancel()) {
            return before.getCancelMessage() == null ? "cancelled" : before.getCancelMessage();
        }
        MainEntityType type = model.getDataEntityType();
        Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : row.entrySet()) {
            DynamicProperty prop = type.getProperty(value.getKey());
            if (prop instanceof BasedataProp && value.getValue() != null) {
                BasedataItem item = item(value.getKey(), (BasedataProp) prop, value.getValue());
                found.put(item, search(item));
            }
        }
        QueryImportBasedataEventArgs query = new QueryImportBasedataEventArgs(page, found);
        page.fire(p -> p.queryImportBasedata(query));
        DynamicObject data = model.getDataEntity();
        for (Map.Entry<String, Object> value : row.entrySet()) {
            DynamicProperty prop = type.getProperty(value.getKey());
            if (prop == null || prop instanceof EntryProp || "id".equalsIgnoreCase(value.getKey()) || value.getValue() == null) {
                continue;
            }
            if (prop instanceof BasedataProp) {
                BasedataItem item = found.keySet().stream().filter(k -> k.getFieldKey().equals(value.getKey())).findFirst().get();
                List<Object> ids = found.get(item);
                if (ids.isEmpty()) {
                    return String.format("“%s”：找不到%s为“%s”的数据。", prop.getDisplayName(), item.getSearchProp(),
                            item.getSearchValue());
                }
                data.set(value.getKey(), ids.get(0));
            } else if (prop instanceof MuliLangTextProp && value.getValue() instanceof Map) {
                Map<?, ?> texts = (Map<?, ?>) value.getValue();
                Object text = texts.containsKey("zh_CN") ? texts.get("zh_CN") : texts.values().iterator().next();
                data.set(value.getKey(), text);
            } else {
                data.set(value.getKey(), value.getValue());
            }
        }
        ImportDataEventArgs after = new ImportDataEventArgs(page, row);
        try {
            page.fire(p -> p.afterImportData(after));
        } catch (KDException e) {
            return e.getMessage();
        }
        return !after.isCancel() ? null : after.getCancelMessages().isEmpty() ? "cancelled"
                : String.join(" ", after.getCancelMessages());
    }

    /** Each reference value given as an object says which property it names (importprop): number, else name, else id. */
    @SuppressWarnings("unchecked")
    private static void markImportProps(MainEntityType type, Map<String, Object> row) {
        for (Map.Entry<String, Object> value : row.entrySet()) {
            if (type.getProperty(value.getKey()) instanceof BasedataProp && value.getValue() instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) value.getValue();
                if (map.get("importprop") == null) {
                    map.put("importprop", map.get("number") != null ? "number" : map.get("name") != null ? "name" : "id");
                }
            }
        }
    }

    /** A reference value given as an object takes the id of the one record it names (the row events read it). */
    @SuppressWarnings("unchecked")
    private static void fillReferenceIds(MainEntityType type, Map<String, Object> row) {
        for (Map.Entry<String, Object> value : row.entrySet()) {
            DynamicProperty prop = type.getProperty(value.getKey());
            if (prop instanceof BasedataProp && value.getValue() instanceof Map
                    && ((Map<String, Object>) value.getValue()).get("id") == null) {
                List<Object> ids = search(item(value.getKey(), (BasedataProp) prop, value.getValue()));
                if (ids.size() == 1) {
                    Object id = ids.get(0) instanceof Number ? (Object) ((Number) ids.get(0)).longValue() : ids.get(0);
                    ((Map<String, Object>) value.getValue()).put("id", id);
                }
            }
        }
    }

    /** A reference value: an object searched by its importprop, else number, name or id; a plain value is a number. */
    private static BasedataItem item(String key, BasedataProp prop, Object value) {
        if (!(value instanceof Map)) {
            return new BasedataItem(key, prop.getBaseEntityId(), "number", value.toString());
        }
        Map<?, ?> map = (Map<?, ?>) value;
        String searchProp = map.get("importprop") != null ? map.get("importprop").toString()
                : map.get("number") != null ? "number" : map.get("name") != null ? "name" : "id";
        return new BasedataItem(key, prop.getBaseEntityId(), searchProp, String.valueOf(map.get(searchProp)));
    }

    private static List<Object> search(BasedataItem item) {
        Object value = "id".equals(item.getSearchProp()) ? (Object) Long.valueOf(item.getSearchValue()) : item.getSearchValue();
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query(item.getEntityNumber(), "id",
                new QFilter[] {new QFilter(item.getSearchProp(), "=", value)}).forEach(r -> ids.add(r.get("id")));
        return ids;
    }

    /** The entity's save operation on the records; its errors go to their rows. */
    private static void save(String entity, List<DynamicObject> records, List<Integer> recordRows,
            Map<String, Object> option, Map<Integer, String> outcome) {
        OperateOption operateOption = OperateOption.create();
        option.forEach((k, v) -> operateOption.setVariableValue(k, v == null ? null : v.toString()));
        OperationResult result = EntityOperate.execute(entity, "save", records.toArray(new DynamicObject[0]),
                operateOption);
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            int index = error.getDataEntityIndex();
            for (int j = 0; index < 0 && j < records.size(); j++) {
                index = records.get(j).getPkValue().equals(error.getPkValue()) ? j : -1;
            }
            if (index >= 0) {
                outcome.merge(recordRows.get(index), error.getMessage(), (a, b) -> a + " " + b);
            }
        }
        for (int j = 0; j < records.size(); j++) {
            Integer row = recordRows.get(j);
            if (outcome.containsKey(row)) {
                continue;
            }
            boolean saved = result.getSuccessPkIds().contains(records.get(j).getPkValue());
            outcome.put(row, saved ? "saved " + (records.get(j).get("number") == null ? "" : records.get(j).get("number") + " ")
                    + "(id " + records.get(j).getPkValue() + ")"
                    : result.getMessage() == null ? "not saved" : result.getMessage());
        }
    }
}
