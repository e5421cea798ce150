/*
 * Writes each AuditEvent at INFO level, prefixed "[AUDIT]", through one shared instance from
 * getInstance; unlike JDKLoggerAlerter it implements no interface.
 */
package oracle.cloud.cpi.agent.audit;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes each audit event and its facts to java.util.logging.
 */
public class JDKLoggerAuditor {
    private static final Logger LOGGER = Logger.getLogger(JDKLoggerAuditor.class.getName());
    private static final JDKLoggerAuditor INSTANCE = new JDKLoggerAuditor();

    private JDKLoggerAuditor() {
    }

    public static JDKLoggerAuditor getInstance() {
        return INSTANCE;
    }

    public void audit(AuditEvent event) {
        LOGGER.log(Level.INFO, "[AUDIT] " + event);
    }
}
