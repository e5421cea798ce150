/*
 * Severity levels that an AlertRecord can carry; MEDIUM is the only level defined.
 */
package oracle.cloud.cpi.agent.alert;

public enum AlertLevel {
    MEDIUM
}
