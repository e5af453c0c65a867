/*
 * Batch import plugin whose default import type is "new"; it also locks the key-field selector and
 * both radio options so the import settings stay fixed.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 该类，默认使用“新增导入”，并锁定相关导入选项
 * */
public class OrgDutyRelationBatchImportPlugin extends BatchImportPlugin {
    @Override
    public String getDefaultImportType() {
        return "new";
    }

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<String>();
        lockKeys.add("keyfields");
        lockKeys.add("radiofield1");
        lockKeys.add("radiofield2");
        return lockKeys;
    }
}
