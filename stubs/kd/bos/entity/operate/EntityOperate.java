// Stand-in for the platform: runs an entity operation: its plug-ins, validators and effect on the store.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.orm.OrmEngine;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs the plug-in hooks, the validators and the store effect one after another without opening a
 * transaction around them, so a failure partway through leaves the writes already made in place.
 * In the platform, by contrast, an operation's writes run inside a database transaction, which
 * beginOperationTransaction marks the start of.
 */
public class EntityOperate {
    /** The operation's metadata: "operations" of the entity file, key to {type, plugins, validators}. */
    public static Map<String, Object> getOperation(String entity, String opKey) {
        return EntityMetadataCache.getDataEntityOperate(entity, opKey);
    }

    public static OperationResult execute(String entity, String opKey, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        Map<String, Object> meta = getOperation(entity, opKey);
        if (meta == null) {
            result.setSuccess(false);
            result.setMessage("no operation " + opKey + " on " + entity);
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : names(meta.get("plugins"))) {
            AbstractOperationServicePlugIn plugin = newInstance(name);
            plugin.init(type, option, result);
            plugins.add(plugin);
        }
        List<String> fields = new ArrayList<>();
        plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs(fields)));
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : names(meta.get("validators"))) {
            validators.add(newInstance(name));
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(addArgs));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            ExtendedDataEntity extended = new ExtendedDataEntity(data);
            extended.setDataEntityIndex(valid.size());
            valid.add(extended);
        }
        for (AbstractValidator validator : validators) {
            validator.setEntityKey(entity);
            validator.setOperateKey(opKey);
            validator.setOption(option);
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.initializeConfiguration();
            try {
                validator.validate();
            } catch (KDException e) {
                // a validator's business exception fails the whole operation with its message
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                valid.removeIf(x -> error.getDataEntityIndex() >= 0 ? x.getDataEntityIndex() == error.getDataEntityIndex()
                        : Objects.equals(x.getBillPkId(), error.getPkValue()));
            }
        }
        if (dataEntities.length > 0 && valid.isEmpty()) {
            return result;
        }
        DynamicObject[] data = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        BeforeOperationArgs before = new BeforeOperationArgs(valid, data);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        String opType = meta.get("type") == null ? opKey : meta.get("type").toString();
        if ("save".equals(opType) || "submit".equals(opType)) {
            // new records get their ids when the transaction begins
            for (DynamicObject d : data) {
                if (d.getLong("id") == 0L) {
                    d.set("id", DB.genLongId(type.getAlias()));
                }
                fillBaseData(type, d);
            }
        }
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(data)));
        effect(type, opType, data, option);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(data)));
        for (DynamicObject d : data) {
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }

    /**
     * The store effect of the standard operation types; other types (donothing, ...) change nothing. A save with
     * the option isPersonalizeData stores the use org's personalised copy of a record of another org, which stays.
     */
    private static void effect(MainEntityType type, String opType, DynamicObject[] data, OperateOption option) {
        if (data.length == 0) {
            return;
        }
        switch (opType) {
            case "save":
                boolean personalise = Boolean.parseBoolean(option.getVariableValue("isPersonalizeData", "false"));
                for (DynamicObject d : data) {
                    // the copy, once the use org's own, is saved as it is
                    if (personalise && d.getLong("createorg_id") != d.getLong("useorg_id")) {
                        BaseDataServiceHelper.handleModify(d);
                    } else {
                        SaveServiceHelper.save(new DynamicObject[] {d});
                    }
                }
                break;
            case "submit":
                setAndSave(data, type.getBillStatus(), "B");
                break;
            case "audit":
                setAndSave(data, type.getBillStatus(), "C");
                break;
            case "unaudit":
                setAndSave(data, type.getBillStatus(), "A");
                break;
            case "enable":
                setAndSave(data, "enable", "1");
                break;
            case "disable":
                setAndSave(data, "enable", "0");
                break;
            case "delete":
                OrmEngine.delete(type, Arrays.stream(data).map(DynamicObject::getPkValue).collect(Collectors.toList()));
                break;
            default:
                break;
        }
    }

    /**
     * What the store keeps for base data: an empty master id (property masterid) is the record's id; a tree
     * record's long number and level follow its parent, which is no longer a leaf.
     */
    private static void fillBaseData(MainEntityType type, DynamicObject d) {
        if (type.getProperty("masterid") instanceof LongProp && d.getLong("masterid") == 0L) {
            d.set("masterid", d.getPkValue());
        }
        if (!type.getMeta().getBooleanValue("tree") || type.getProperty("longnumber") == null) {
            return;
        }
        DynamicObject parent = d.getDynamicObject("parent");
        String dlm = type.getMeta().getString("longNumberDLM") == null ? "." : type.getMeta().getString("longNumberDLM");
        d.set("longnumber", parent == null ? d.getString("number") : parent.getString("longnumber") + dlm + d.getString("number"));
        d.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        if (d.get("isleaf") == null) {
            d.set("isleaf", Boolean.TRUE);
        }
        if (parent != null && type.getProperty("isleaf") != null) {
            DB.execute(DBRoute.basedata, "update " + type.getAlias() + " set " + type.getProperty("isleaf").getAlias()
                    + " = '0' where " + type.getPkColumn() + " = ?", new Object[] {parent.getPkValue()});
        }
    }

    private static void setAndSave(DynamicObject[] data, String field, Object value) {
        for (DynamicObject d : data) {
            d.set(field, value);
        }
        SaveServiceHelper.save(data);
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> names(Object value) {
        return value == null ? Collections.emptyList() : (Collection<String>) value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
