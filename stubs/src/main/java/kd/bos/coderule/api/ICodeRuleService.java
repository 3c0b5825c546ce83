// Stand-in for the platform's ICodeRuleService: bill numbering (see CodeRuleServiceHelper).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entity, DynamicObject obj, String orgId);
}
