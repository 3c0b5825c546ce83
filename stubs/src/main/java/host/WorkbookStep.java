// Host runner (stand-in for the platform's part): opens a workbook the module wrote, as a user
// opening the downloaded file would, and prints the cells asked for.
// {"workbook": "<file: url or path; blank takes the last one printed>", "sheet": 0, "cells": ["B2", ...]}
package host;

import java.io.File;
import java.net.URI;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

import com.alibaba.fastjson.JSONObject;

public class WorkbookStep implements Step {

    @Override
    public void run(Host host, JSONObject step) throws Exception {
        String url = step.getString("workbook");
        if (url == null || url.isEmpty()) {
            for (String line : host.output()) {
                if (line.startsWith("open url: ")) {
                    url = line.substring("open url: ".length());
                }
            }
        }
        File file = url.startsWith("file:") ? new File(new URI(url)) : new File(url);
        try (Workbook workbook = WorkbookFactory.create(file)) {
            Sheet sheet = workbook.getSheetAt(step.getIntValue("sheet"));
            DataFormatter formatter = new DataFormatter();
            for (Object ref : step.getJSONArray("cells")) {
                CellReference cell = new CellReference(String.valueOf(ref));
                Row row = sheet.getRow(cell.getRow());
                Cell value = row == null ? null : row.getCell(cell.getCol());
                host.print("workbook " + sheet.getSheetName() + "!" + ref + " = " + (value == null ? "" : formatter.formatCellValue(value)));
            }
        }
    }
}
