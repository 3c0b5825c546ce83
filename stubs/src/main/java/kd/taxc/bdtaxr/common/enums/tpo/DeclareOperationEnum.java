// Stand-in for the tax base module's DeclareOperationEnum: what was done to a declaration.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareOperationEnum {
    SAVE
}
