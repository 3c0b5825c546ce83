// Stand-in for the tax base module's DeclareMQType: what a declaration message is about.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    DRAFT, DECLARE
}
