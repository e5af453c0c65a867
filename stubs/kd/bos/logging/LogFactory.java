// Stand-in for the platform: hands out loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getSimpleName();
        return new Log() {
            // Info messages are dropped in this stub, unlike the platform's logger, which records
            // them.
            @Override
            public void info(String msg) {
            }

            @Override
            public void info(String msg, Object... args) {
            }

            @Override
            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + name + ": " + e);
            }

            @Override
            public void error(String msg, Throwable e) {
                System.err.println("ERROR " + name + ": " + msg + " " + e);
            }
        };
    }
}
