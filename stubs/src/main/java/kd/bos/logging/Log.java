// Stand-in for the platform's Log: writes to stderr, with {} placeholders filled in order.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), t);
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        Throwable t = null;
        int i = 0;
        String text = String.valueOf(msg);
        for (int p = 0; p < text.length(); p++) {
            if (text.startsWith("{}", p) && i < args.length) {
                sb.append(args[i++]);
                p++;
            } else {
                sb.append(text.charAt(p));
            }
        }
        if (args.length > i && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        // Every level prints to standard error with no threshold, unlike the platform logger,
        // whose configured backend decides what is kept.
        System.err.println(sb);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
