package kd.bos.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the platform's logger factory.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
