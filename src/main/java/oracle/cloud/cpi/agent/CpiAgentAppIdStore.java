package oracle.cloud.cpi.agent;

import java.util.Map;

/**
 * What the installer and the patcher hand to the running agent: the agent's app id
 * credentials, and whether it is to restart after an upgrade.
 */
public class CpiAgentAppIdStore {

    /**
     * Compared by the tests with the app id map that the credential store holds.
     */
    public static volatile Map credentials;

    /**
     * Polled from another thread, so it is volatile to make the patcher's write visible.
     */
    public static volatile boolean restart;
}
