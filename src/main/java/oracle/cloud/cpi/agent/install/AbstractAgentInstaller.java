package oracle.cloud.cpi.agent.install;

public abstract class AbstractAgentInstaller {

	/**
	 * This API returns True if an agent installation already exists
	 */

	abstract boolean installCheck();

	/**
	 * This API set proxy details
	 */

	abstract void setProxyDetails();

	/**
	 * parse install parameters
	 */
	abstract void parseInstallParameters() throws Exception;

	/**
	 * Downloads agent certificate
	 */
	abstract void downloadCertificate() throws Exception;

	abstract void checkVersion() throws Exception;

	/**
	 * Checks the agent group
	 */
	abstract void checkAgentGroup() throws Exception;

	abstract void registerAgentInstance() throws Exception;

	/**
	 * Checks if the service supports agent
	 */
	abstract void icsPlatformCheck() throws Exception;

	/**
	 * method to modify agent properties during installation
	 */
	abstract void updateAgentProperties() throws Exception;

	abstract void storeAgentAppIdCredentials() throws Exception;

	/**
	 * Encrypt oic_USER & oic_PASSWORD values before the agent is started.
	 */
	abstract void encryptOICCredentials();

	AbstractAgentInstaller() {
		super();
	}

	/**
	 * Runs the install steps only when installCheck finds no existing agent. Returns true after a
	 * fresh install and false when an installation is already there.
	 */
	public boolean createAgentEnvironment() throws Exception {

		if (!installCheck()) {
			System.out.println("Proceeding to install a new agent ...");

			// The steps run in this fixed order. An exception from any step stops the sequence, so
			// the later steps, including credential encryption, are skipped.
			parseInstallParameters();
			setProxyDetails();
			downloadCertificate();
			checkVersion();

			checkAgentGroup();

			updateAgentProperties();

			registerAgentInstance();

			storeAgentAppIdCredentials();

			/** Step: Secure OIC credentials */
			encryptOICCredentials();

			System.out.println(
					"Done with Agent installation & configuration... "
							+ "Starting Agent for message processing.");
			return true;
		}
		System.out.println(
				"Existing Agent installation found... Starting Agent for message processing.");

		return false;
	}
}
