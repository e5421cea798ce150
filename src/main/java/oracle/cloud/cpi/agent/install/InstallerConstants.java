/*
 * Names shared by the installer and the patcher. They cover keys in InstallerProfile.cfg, keys in
 * CpiAgent.properties and in the key properties returned over REST, file names, the agent-home
 * system property, REST paths under the service URL, and timeout defaults.
 */
package oracle.cloud.cpi.agent.install;

public final class InstallerConstants {
	// ICS Access Related
	public static final String ICS_URL = "oic_URL";
	/**
	 * Keys in the installer properties; AgentPatcher.syncAgent writes the ICS credentials under
	 * them.
	 */
	public static final String ICS_USERNAME = "oic_USER";
	public static final String ICS_PASSWORD = "oic_PASSWORD";

	// Agent Details
	public static final String AGENT_DEFINITION = "agent_GROUP_IDENTIFIER";

	// Proxy Details
	public static final String PROXY_HOSTNAME = "proxy_HOST";
	public static final String PROXY_PORT = "proxy_PORT";
	public static final String PROXY_USERNAME = "proxy_USER";
	public static final String PROXY_PASSWORD = "proxy_PASSWORD";
	public static final String PROXY_NON_PROXY_HOSTS = "proxy_NON_PROXY_HOSTS";

	// OMS info
	public static final String OMS_INFO = "OMS_INFO";
	public static final String OMS_INFO_USERNAME = "OmsInfoUsername";
	public static final String OMS_INFO_PASSWORD = "OmsInfoPassword";

	/**
	 * Read from CpiAgent.properties to tag failure alerts with a source id.
	 */
	public static final String CPI_AGENT_INSTANCE_PROP = "agentInstanceId";

	// File Names
	public static final String INSTALLER_CONFIG_FILE_NAME = "InstallerProfile.cfg";
	public static final String CONFIG_FILE_NAME = "CpiAgent.properties";

	public static final String AGENT_INSTALL_VERSION = "17.3.1.0.0";
	public static final String KEYSTORE_NAME = "keystore.jks";

	/**
	 * Same file name as KEYSTORE_NAME, so any path built from either constant names one file.
	 */
	public static final String TRUSTSTORE_NAME = "keystore.jks";

	// Path & working directory
	public static final String AGENT_HOME_SYS_PROP = "cloud.cpi.agent.home";

	// REST APIs
	public static final String AGENT_VERSION_URI = "/ccapi/agent/1.0.0/AgentInfo";
	public static final String AGENT_DEFINITION_URI = "/ccapi/agent/1.0.0/agentDefinition";
	public static final String AGENT_INSTANCE_URI = "/ccapi/agent/1.0.0/agentInstance";
	public static final String ICS_COMPUTE_URI = "/ccapi/agent/1.0.0/compute";
	public static final String OMSINFO_URI = "/icsapis/agent/1.0.0/OMSInfo";

	public static final String INITIALIZATION_VECTOR_PATH = "initializationVector";
	public static final String SECRET_KEY_PATH = "key";

	/**
	 * Property names in the key set returned by the REST client; both values are Base64 and are
	 * decoded before use.
	 */
	public static final String SECRET_KEY = "secretKey";
	public static final String IV_STRING = "ivString";

	public static final String ICS_VERSION_URI = "/icsapis/v2/environment";
	public static final String AGENT_DOWNLOAD_URI = "/icsapis/v2/agent/binaries/connectivity";

	public static final String AGENT_DEFAULT_READ_TIMEOUT = "cloud.connectivity.agent.transport.defaultReadTimeout";
	public static final String AGENT_DEFAULT_CONNECT_TIMEOUT = "cloud.connectivity.agent.transport.defaultConnectTimeout";

	public static final int AGENT_DEFAULT_READ_TIMEOUT_INT = 240000;
	public static final int AGENT_DEFAULT_CONNECT_TIMEOUT_INT = 30000;

	private InstallerConstants() {
	}

}
