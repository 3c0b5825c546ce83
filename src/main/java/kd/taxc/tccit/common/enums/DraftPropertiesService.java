/*
 * Single-method contract returning a draft's item descriptions, implemented by DraftPropertiesEnum
 * and its lambdas.
 */
package kd.taxc.tccit.common.enums;

import java.util.List;

import kd.taxc.tccit.common.dto.DraftProperties;

public interface DraftPropertiesService {
    List<DraftProperties> getDraftProperties();
}
