/*
 * Filters every DynamicYearRuleEnum constant by rule type and item number. The result keeps the
 * enum's declaration order.
 */
package kd.taxc.tccit.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;

/**
 * The extra collection grids of an annual rule, by rule type and item number, in grid order; an
 * empty list when the rule has only its main grid.
 */
public class DynamicRuleTypeConstantUtils {
    public static List<DynamicYearRuleEnum> getRuleTypes(String type, String itemNumber) {
        // Scans all constants on each call, and a constant is kept only when both its type and its
        // item number match.
        return Arrays.stream(DynamicYearRuleEnum.values())
                .filter(e -> e.getType().equals(type) && e.getItemNumber().equals(itemNumber))
                .collect(Collectors.toList());
    }
}
