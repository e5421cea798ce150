/*
 * Resolves installer paths and loads property files. The keystore and CpiAgent.properties paths
 * are built under the cloud.cpi.agent.home system property, and InstallerProfile.cfg is found in
 * the working directory.
 */
package oracle.cloud.cpi.agent.install;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Properties;

public class InstallerUtils {

	public static String getKeyStoreLocation() {
		return Paths
				.get(System
						.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP),
						"agent", "cert", InstallerConstants.KEYSTORE_NAME).toAbsolutePath().normalize()
				.toString();
	}

	/**
	 * Any read error, a missing file included, is printed and an empty Properties is returned, so
	 * callers never receive null.
	 */
	public static Properties getPropertyFile(final String fileName) {
		Properties props = new Properties();
		URI fileUrl = Paths.get(fileName).toUri();
		if (fileUrl != null) {
			try (FileReader reader = new FileReader(new File(fileUrl))) {
				props.load(reader);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return props;
	}

	public static String getAgentHome() {
		// Returns null when the system property is unset, and the path builders that use it need
		// it to be set.
		String propAgentHome = System.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP);

		return propAgentHome;
	}

	/**
	 * The working directory, normalised to an absolute path.
	 */
	public static String getAgentInstallHome() {
		return Paths.get(".").toAbsolutePath().normalize().toString();
	}

	public static String getAgentInstallConfigFileLocation() {
		return Paths
				.get(getAgentInstallHome(), InstallerConstants.INSTALLER_CONFIG_FILE_NAME)
				.toAbsolutePath().normalize().toString();
	}

	public static String getAgentConfigFileLocation() {
		return Paths.get(getAgentHome(), "agent", "config", InstallerConstants.CONFIG_FILE_NAME).toAbsolutePath().normalize().toString();
	}

}
