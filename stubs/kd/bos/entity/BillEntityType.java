// Stand-in for the platform: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
