/*
 * Stores the default text, resource id and system type unchanged; nothing is resolved until
 * loadKDString is called.
 */
package kd.taxc.tccit.business.pojo;

import kd.bos.dataentity.resource.ResManager;

/**
 * Keeps an enum's text with its resource key, and loads the text when it is read.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Calls ResManager on every read; nothing is cached here.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
