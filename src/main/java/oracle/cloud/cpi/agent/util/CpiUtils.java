/*
 * Reads back what the installer stored: the OIC user's credentials from the installer profile,
 * decrypted with EncryptionUtil, the agent's app id credentials from the credential store, and the
 * instance id and namespace from the agent properties file. Nothing is cached; each call reloads
 * its file or queries the store, so getUsername and getPassword each make a separate store lookup.
 */
package oracle.cloud.cpi.agent.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.cloud.cpi.agent.install.InstallerConstants;
import oracle.cloud.cpi.agent.install.InstallerUtils;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;

/**
 * The agent's credentials and configuration, as the installer left them.
 */
public final class CpiUtils {

    private CpiUtils() {
    }

    /**
     * @return the OIC user's username and password from InstallerProfile.cfg, decrypted
     */
    public static Map<String, String> getICSCredentials() throws Exception {
        // The profile values must be text that EncryptionUtil.encrypt produced under the agent
        // home's current key file, or decrypt throws.
        Properties profile = InstallerUtils.getPropertyFile(InstallerUtils.getAgentInstallConfigFileLocation());
        Map<String, String> credentials = new HashMap<>();
        credentials.put("username", EncryptionUtil.decrypt(profile.getProperty(InstallerConstants.ICS_USERNAME)));
        credentials.put("password", EncryptionUtil.decrypt(profile.getProperty(InstallerConstants.ICS_PASSWORD)));
        return credentials;
    }

    /**
     * @return the agent's app id username and password from the credential store
     */
    public static Map getAgentAppIdCredentials() throws Exception {
        // Looked up under map "oracle.agent" and key "AGENT_APPID"; the tests compare this map
        // with the one the installer put in CpiAgentAppIdStore.
        return new CredentialStoreFrameworkWrapperImpl().getCSFCredentials("oracle.agent", "AGENT_APPID");
    }

    public static String getUsername() throws Exception {
        return (String) getAgentAppIdCredentials().get("username");
    }

    public static String getPassword() throws Exception {
        return (String) getAgentAppIdCredentials().get("password");
    }

    public static String getAgentInstanceId() {
        return getAgentProperty(InstallerConstants.CPI_AGENT_INSTANCE_PROP);
    }

    public static String getNamespace() {
        return getAgentProperty("namespace");
    }

    private static String getAgentProperty(String name) {
        // Returns null when the key is absent, as in the shipped properties file before an
        // installation writes the instance id.
        return InstallerUtils.getPropertyFile(InstallerUtils.getAgentConfigFileLocation()).getProperty(name);
    }
}
