// Stand-in for the platform's ImportLogger: collects the import's log lines per row
// (log(row, msg), then fail() marks that line as an error) and the per-row ImportLog messages.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    /** One log line: the row it is about, its text and whether it fails the row. */
    public static class Line {
        public final int row;
        public final String message;
        public boolean failed;

        Line(int row, String message) {
            this.row = row;
            this.message = message;
        }

        public String toString() { return "row " + row + (failed ? " FAIL: " : ": ") + String.valueOf(message).trim().replace("\n", " / "); }
    }

    /** One message of the per-row import plug-ins. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() { return message; }

        public String toString() { return message; }
    }

    private final List<Line> lines = new ArrayList<>();

    public ImportLogger log(int row, String message) {
        lines.add(new Line(row, message));
        return this;
    }

    public ImportLogger fail() {
        if (!lines.isEmpty()) {
            lines.get(lines.size() - 1).failed = true;
        }
        return this;
    }

    public List<Line> getLines() { return lines; }
}
