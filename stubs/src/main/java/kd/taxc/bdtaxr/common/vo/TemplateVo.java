// Stand-in for the tax base module's TemplateVo: a report template, its sheets of rows of cells;
// a cell has a cell key and a style.
package kd.taxc.bdtaxr.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.refactor.template.domain.Style;

public class TemplateVo {
    private List<Sheet> template = new ArrayList<>();

    public List<Sheet> getTemplate() { return template; }

    public void setTemplate(List<Sheet> template) { this.template = template; }

    public static class Sheet {
        private String number;
        private List<List<Cell>> rowList = new ArrayList<>();

        public String getNumber() { return number; }

        public void setNumber(String number) { this.number = number; }

        public List<List<Cell>> getRowList() { return rowList; }

        public void setRowList(List<List<Cell>> rowList) { this.rowList = rowList; }
    }

    public static class Cell {
        private String cellKey;
        private Style style;

        public String getCellKey() { return cellKey; }

        public void setCellKey(String cellKey) { this.cellKey = cellKey; }

        public Style getStyle() { return style; }

        public void setStyle(Style style) { this.style = style; }
    }
}
