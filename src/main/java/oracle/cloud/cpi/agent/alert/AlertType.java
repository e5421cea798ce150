/*
 * Kinds of alert; FAILURE is the only kind defined.
 */
package oracle.cloud.cpi.agent.alert;

public enum AlertType {
    FAILURE
}
