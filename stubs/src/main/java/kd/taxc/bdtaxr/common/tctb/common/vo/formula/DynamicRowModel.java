// Stand-in for the tax base module's DynamicRowModel: the rows of one dynamic region of a template
// (region key "table_1#1"), each row a map of cell key to value.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel {
    private Long templateId;
    private String dynRowNo;
    private List<Map<String, String>> rowList;

    public Long getTemplateId() { return templateId; }

    public void setTemplateId(Long templateId) { this.templateId = templateId; }

    public String getDynRowNo() { return dynRowNo; }

    public void setDynRowNo(String dynRowNo) { this.dynRowNo = dynRowNo; }

    public List<Map<String, String>> getRowList() { return rowList; }

    public void setRowList(List<Map<String, String>> rowList) { this.rowList = rowList; }
}
