package kd.taxc.tccit.business.engine;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Annual rule-fetch engine. Here: which rule items fetch their details into which detail entity.
 */
public class YearAccEngine {

    private static final Map<String, List<String>> ENTITY_ITEM_MAPPING = new HashMap<>();

    static {
        // 资产损失 (B105047): the leaf items under 7010301..7010312
        ENTITY_ITEM_MAPPING.put("tccit_assets_loss_detail", Collections.unmodifiableList(Lists.newArrayList(
                "7010301", "701030201", "701030202", "701030203", "701030301", "701030302", "701030401", "701030402",
                "701030501", "701030502", "701030503", "701030601", "701030602", "701030701", "701030702",
                "70103080101", "70103080102", "70103080103", "70103080104", "70103080105", "701030802",
                "701030901", "701030902", "7010310", "7010311", "7010312")));
        // 资产减值准备金 (B105026)
        ENTITY_ITEM_MAPPING.put("tccit_assets_detail", Collections.singletonList("70104"));
    }

    /** Detail entity -> rule item numbers whose fetched details it holds. */
    public static Map<String, List<String>> getEntityItemMapping() {
        return Collections.unmodifiableMap(ENTITY_ITEM_MAPPING);
    }
}
