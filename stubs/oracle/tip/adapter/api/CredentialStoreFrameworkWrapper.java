/*
 * Stand-in for Oracle's adapter framework credential store (oracle.tip.adapter.api), which no
 * registry serves: only the members that the agent calls.
 */
package oracle.tip.adapter.api;

import java.util.Map;

public interface CredentialStoreFrameworkWrapper {

    /**
     * Stores credentials under a map and key; replaces the ones there when overwrite is true.
     */
    void storeCSFCredentials(String map, String key, Map credentials, boolean overwrite) throws Exception;

    /**
     * @return the credentials stored under the map and key, or null
     */
    Map getCSFCredentials(String map, String key) throws Exception;
}
