/*
 * Kinds of audit event; UPGRADE is the only kind defined.
 */
package oracle.cloud.cpi.agent.audit;

public enum AuditType {
    UPGRADE
}
