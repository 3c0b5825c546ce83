package kd.taxc.tccit.business.calc;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @description: 草稿查询接口
 */
public interface DraftQueryService {

    /**
     * 查询结果, 作为计算底稿的数据源
     *
     * @param orgId      组织编号
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @param customMap  自定义参数
     * @return 查询结果
     */
    DynamicObjectCollection query(Long orgId, Date startDate, Date endDate, Map<String, Object> customMap);
}
