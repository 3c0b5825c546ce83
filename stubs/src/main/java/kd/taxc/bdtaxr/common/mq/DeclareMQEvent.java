// Stand-in for the tax base module's DeclareMQEvent: what happened to the object of a message.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQEvent {
    SAVE
}
