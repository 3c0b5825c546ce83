/*
 * Holds the fixed ids of the technology-transfer relief items. The list is unmodifiable, so any
 * attempt to add to it or remove from it throws.
 */
package kd.taxc.tccit.common.constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 优惠项目常量。techIds：技术转让所得减免的优惠项目（tpo_discount_tree，SD041 一般技术转让、SD042
 * 中关村特定区域技术转让）的预置 id。
 */
public class DiscountTypeConstant {

    public static final Collection<Long> techIds = Collections.unmodifiableList(Arrays.asList(1119510373058271041L, 1119510373058271042L));
}
