// Stand-in for the platform's Tips: a tip attached to a control (type and text).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString content;

    public void setType(String type) { this.type = type; }

    public void setContent(LocaleString content) { this.content = content; }

    public String toString() { return type + ":" + content; }
}
