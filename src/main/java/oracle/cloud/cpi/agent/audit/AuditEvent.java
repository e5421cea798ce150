/*
 * Immutable audit record made through the toAuditEvent factory; toString joins description, type
 * and the info map into the single line that JDKLoggerAuditor logs.
 */
package oracle.cloud.cpi.agent.audit;

import java.util.Map;

/**
 * An audited event of the Connectivity Agent, with the facts that describe it.
 */
public class AuditEvent {
    private final String description;
    private final AuditType type;
    private final Map<Object, Object> info;

    private AuditEvent(String description, AuditType type, Map<Object, Object> info) {
        this.description = description;
        this.type = type;
        this.info = info;
    }

    public static AuditEvent toAuditEvent(String description, AuditType type, Map<Object, Object> info) {
        return new AuditEvent(description, type, info);
    }

    @Override
    public String toString() {
        // The info map prints through its own toString, so entry order follows the map type the
        // caller passed.
        return "description=" + description + ", type=" + type + ", info=" + info;
    }
}
