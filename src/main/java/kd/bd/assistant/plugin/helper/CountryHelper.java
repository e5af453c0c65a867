/*
 * Builds the filter that selects the country row whose number field equals CN.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.orm.query.QFilter;

/**
 * 国家相关的查询条件
 */
public class CountryHelper {

    /** 中国的国家编码 */
    private static final String CHINA_NUMBER = "CN";

    /**
     * 查找中国（bd_country 中编码为 CN 的一行）的过滤条件
     */
    public static QFilter getChinaFilter() {
        return new QFilter("number", "=", CHINA_NUMBER);
    }
}
