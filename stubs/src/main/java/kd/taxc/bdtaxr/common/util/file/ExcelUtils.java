// Stand-in for the tax base module's ExcelUtils: fills an Excel template (JSON) with data and writes
// the workbook (.xlsx, through Apache POI) to a temporary file, whose URL it returns.
// Template JSON: {"sheets": [{"key": "sheet1", "name": "...", "rows": [["text {key} text", ...], ...]}]}.
// "{key}" is replaced by the data value (blank when missing). A row holding "{name#n_field}" for one
// of the dynamic row keys "name#n" is repeated for j = 1, 2, ... while the data has keys
// "name_j_...", each copy reading "{name_j_field}".
package kd.taxc.bdtaxr.common.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {
    private static final Pattern KEY = Pattern.compile("\\{([^}]+)}");

    public static String createExcelFile(Map<String, String> data, String templateJson, String fileName, List<String> dynRowKeys,
                                         Map<String, String> sheetNames, List<String> hiddenSheets) {
        JSONArray sheets = JSON.parseObject(templateJson).getJSONArray("sheets");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (int s = 0; s < sheets.size(); s++) {
                JSONObject spec = sheets.getJSONObject(s);
                String key = spec.getString("key");
                String name = sheetNames != null && sheetNames.containsKey(key) ? sheetNames.get(key) : spec.getString("name");
                Sheet sheet = wb.createSheet(name == null ? key : name);
                int r = 0;
                for (List<String> cells : expand(spec.getJSONArray("rows"), data, dynRowKeys)) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < cells.size(); c++) {
                        row.createCell(c).setCellValue(fill(cells.get(c), data));
                    }
                }
                if (hiddenSheets != null && hiddenSheets.contains(key)) {
                    wb.setSheetHidden(s, true);
                }
            }
            File dir = new File(System.getProperty("java.io.tmpdir"), "kd-excel");
            dir.mkdirs();
            File out = new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xlsx");
            try (FileOutputStream os = new FileOutputStream(out)) {
                wb.write(os);
            }
            return out.toURI().toString();
        } catch (IOException e) {
            throw new IllegalStateException("excel " + fileName + ": " + e.getMessage(), e);
        }
    }

    private static List<List<String>> expand(JSONArray rows, Map<String, String> data, List<String> dynRowKeys) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            List<String> cells = rows.getJSONArray(i).toJavaList(String.class);
            String dyn = dynRowKeys == null ? null : dynRowKeys.stream().filter(k -> String.join("", cells).contains("{" + k + "_")).findFirst().orElse(null);
            if (dyn == null) {
                out.add(cells);
                continue;
            }
            String name = dyn.substring(0, dyn.indexOf('#'));
            for (int j = 1; hasRow(data, name + "_" + j + "_"); j++) {
                List<String> copy = new ArrayList<>();
                for (String c : cells) {
                    copy.add(c == null ? null : c.replace("{" + dyn + "_", "{" + name + "_" + j + "_"));
                }
                out.add(copy);
            }
        }
        return out;
    }

    private static boolean hasRow(Map<String, String> data, String prefix) {
        return data.keySet().stream().anyMatch(k -> k.startsWith(prefix));
    }

    private static String fill(String cell, Map<String, String> data) {
        if (cell == null) {
            return "";
        }
        Matcher m = KEY.matcher(cell);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = data.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
