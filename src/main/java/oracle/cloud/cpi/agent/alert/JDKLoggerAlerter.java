/*
 * Alerter that writes each AlertRecord at WARNING level, prefixed "[ALERT]", through one shared
 * instance; the private constructor leaves getInstance as the only way to reach it.
 */
package oracle.cloud.cpi.agent.alert;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes each alert, with all its fields, to java.util.logging.
 */
public class JDKLoggerAlerter implements Alerter {
    private static final Logger LOGGER = Logger.getLogger(JDKLoggerAlerter.class.getName());
    private static final JDKLoggerAlerter INSTANCE = new JDKLoggerAlerter();

    private JDKLoggerAlerter() {
    }

    public static JDKLoggerAlerter getInstance() {
        return INSTANCE;
    }

    @Override
    public void alert(AlertRecord record) {
        LOGGER.log(Level.WARNING, "[ALERT] " + record);
    }
}
