package oracle.cloud.cpi.agent.alert;

/**
 * Raises an alert about a failure of the Connectivity Agent.
 */
public interface Alerter {

    /**
     * Takes a full record, whose sourceId may still be empty.
     */
    void alert(AlertRecord record);
}
