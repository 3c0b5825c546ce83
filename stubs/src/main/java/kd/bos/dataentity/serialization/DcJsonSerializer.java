// Stand-in for the platform's DcJsonSerializer: a bean (e.g. a FilterCondition) as a JSON map of
// its properties.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object bean, Object option) {
        return (Map<String, Object>) JSON.toJSON(bean);
    }
}
