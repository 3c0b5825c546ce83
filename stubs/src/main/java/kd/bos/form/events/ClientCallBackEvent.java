// Stand-in for the platform's ClientCallBackEvent: a client callback registered by name fired.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;

    public ClientCallBackEvent(Object view, String name) {
        super(view);
        this.name = name;
    }

    public String getName() { return name; }
}
