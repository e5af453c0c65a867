// Stand-in for the platform: the data status of a bill or base-data record (A saved, B submitted, C audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
