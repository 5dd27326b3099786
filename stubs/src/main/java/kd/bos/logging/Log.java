// Stand-in for the host platform (kd.bos): a logger; messages go to standard error when -Dhost.log=true.
package kd.bos.logging;

public class Log {
    private static final boolean ON = Boolean.getBoolean("host.log");
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String message, Object... args) {
        if (!ON) {
            return;
        }
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        Throwable error = null;
        for (Object a : args) {
            int at = sb.indexOf("{}");
            if (a instanceof Throwable && at < 0) {
                error = (Throwable) a;
            } else if (at >= 0) {
                sb.replace(at, at + 2, String.valueOf(a));
            }
        }
        System.err.println(level + " " + name + " " + sb);
        if (error != null) {
            error.printStackTrace();
        }
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void warn(Throwable error) {
        write("WARN", String.valueOf(error), error);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }
}
