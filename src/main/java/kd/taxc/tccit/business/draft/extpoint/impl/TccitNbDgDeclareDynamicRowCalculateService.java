/*
 * Reacts to cell edits in a declaration sheet and returns the extra cells that must change as a
 * result. Two rules run on each call. First, when any of the six 4.1–4.6 "canuse" cells is among
 * the edited keys, every other one of the six is set to "0", both in oldData and in the result's
 * change cells. Second, when the level-3 detail cell is edited, the selected id is walked up the
 * tpo_tccit_bizdefen_tree parent chain, and the ids found fill the level-2 and level-1 cells.
 */
package kd.taxc.tccit.business.draft.extpoint.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service.DeclareDynamicRowCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;

public class TccitNbDgDeclareDynamicRowCalculateService implements DeclareDynamicRowCalculateService {
    /**
     * Cell keys in row#column form; whether an edited key appears in this list decides if the
     * first rule fires.
     */
    private ArrayList<String> range = Lists.newArrayList("tccit_setz_jmyhhz_summary_4.1#tccit_setz_jmyhhz_summary_canuse",
            "tccit_setz_jmyhhz_summary_4.2#tccit_setz_jmyhhz_summary_canuse",
            "tccit_setz_jmyhhz_summary_4.3#tccit_setz_jmyhhz_summary_canuse",
            "tccit_setz_jmyhhz_summary_4.4#tccit_setz_jmyhhz_summary_canuse",
            "tccit_setz_jmyhhz_summary_4.5#tccit_setz_jmyhhz_summary_canuse",
            "tccit_setz_jmyhhz_summary_4.6#tccit_setz_jmyhhz_summary_canuse");
    @Override
    public DeclareDynamicRowCalculateServiceResult dynamicRowCalculate(Map<String, String> changeCellMap,
                                                                       DeclareRequestModel requestModel,
                                                                       DeclareResponseModel responseModel,
                                                                       Map<String, String> oldData,
                                                                       Map<String, String> hiddenSheetData) {
        // Starts with empty maps, so a call that matches neither rule returns no changes.
        DeclareDynamicRowCalculateServiceResult result = new DeclareDynamicRowCalculateServiceResult(new HashMap<>(16),
                new HashMap<>(16), new HashMap<>(16));

        //(1)其中一行“启用”列发生变更时，其余行的“启用”列清为0
        //result.getChangeCells()：表示要改的单元格 oldData：表示更新后的数据
        Optional<String> first = changeCellMap.keySet().stream().filter(key -> range.contains(key)).findFirst();
        if(first.isPresent()){
            ArrayList<String> list = new ArrayList<>();
            list.addAll(range);
            // Removing the edited key leaves the other five. For example, editing 4.2 zeroes 4.1
            // and 4.3–4.6, while 4.2 keeps the value the user entered.
            list.remove(first.get());
            for (String key : list) {
                oldData.put(key,"0");
                result.getChangeCells().put(key,"0");
            }
        }
        //(2)选择第3级“优惠项目详细层级”后，根据该条数据所处的层级，回填上级数据的id到对应的单元格
        Optional<String> level = changeCellMap.keySet().stream().filter(key -> key.equals("tccit_a301010201_level_3#tccit_a301010201_level_leveldescid")).findFirst();
        if (level.isPresent()) {
            Map<String,String> map= new HashMap<>();
            String idStr = changeCellMap.get(level.get());
            // A blank selection leaves the map empty; Long.parseLong throws if the id is not numeric.
            if (idStr != null && !idStr.trim().isEmpty()) {
                getLevelNameMap(Long.parseLong(idStr.trim()),map);
            }
            // map holds one entry per level string found on the chain; size 3 means the chosen
            // node and its two ancestors were found, so the level-2 and level-1 ids are written.
            if (map.size()==3) {
                result.getChangeCells().put("tccit_a301010201_level_2#tccit_a301010201_level_leveldescid", map.get("2"));
                result.getChangeCells().put("tccit_a301010201_level_1#tccit_a301010201_level_leveldescid", map.get("1"));
            }else if (map.size()==2){
                result.getChangeCells().put("tccit_a301010201_level_2#tccit_a301010201_level_leveldescid", map.get("1"));

            }
        }
        return result;
    }
    //递归向上查找父级，按层级记录各级的id到map内
    private void getLevelNameMap(Long id,Map<String,String> result) {
        // Loads one node per recursion step and records it under its "level" string, so two nodes
        // with the same level overwrite each other; recursion ends at a node whose parent is null.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,"tpo_tccit_bizdefen_tree");
        result.put(dynamicObject.getString("level"), id.toString());
        DynamicObject parent = (DynamicObject)dynamicObject.get("parent");
        if (parent!=null) {
            getLevelNameMap(parent.getLong("id"),result);
        }
    }
}
