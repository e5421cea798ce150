/*
 * Utilities for the upgrade flow. They read the installed build label from agenthome/version,
 * build the upgrade log file handler, and raise failure alerts tagged with the agent instance id
 * read from CpiAgent.properties. DownloadTask uses the alert helper once its retries are used up.
 */
package oracle.cloud.cpi.agent.install;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Optional;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.alert.AlertLevel;
import oracle.cloud.cpi.agent.alert.AlertRecord;
import oracle.cloud.cpi.agent.alert.AlertType;
import oracle.cloud.cpi.agent.alert.Alerter;
import oracle.cloud.cpi.agent.alert.JDKLoggerAlerter;

/**
 * Provide operational utilities exclusively used for the Upgrade Feature of the
 * Connectivity Agent.
 *
 */
class AgentPatcherUtils {

	private static final Logger LOGGER = Logger.getLogger(AgentPatcherUtils.class.getName());

	private static final Alerter ALERTER = JDKLoggerAlerter.getInstance();

	/**
	 * Reads the first line of agenthome/version under the working directory; returns "0" if the
	 * file is absent or cannot be read.
	 */
	static String readLocalBuildLabel() {
		String version = "0";
		final Path versionPath = Paths.get("agenthome", "version").toAbsolutePath().normalize();
		if (Files.exists(versionPath)) {
			try (final Scanner scanner = new Scanner(versionPath)) {
				version = scanner.nextLine();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to obtain build label for the installed Connectivity Agent.", e);
			}
		}
		return version;
	}

	/**
	 * Attaches a file handler to the logger named AGENTPATCHER, with a 1 MiB limit (1 * 1024 *
	 * 1024 = 1,048,576 bytes) and a single file. The handler appends, so earlier runs are kept
	 * until that limit is passed. AgentPatcher calls this once, from its static initializer.
	 */
	static synchronized Logger getAgentPatcherLogger() {
		final Logger logger = Logger.getLogger("AGENTPATCHER");
		String pathPattern = Paths.get(".", "agenthome", "logs", "agent-upgrade.log").toAbsolutePath().normalize()
				.toString();
		FileHandler handler = null;
		try {
			handler = new FileHandler(pathPattern, 1 * 1024 * 1024, 1, true);
			logger.addHandler(handler);
		} catch (Exception e) {
			// If the handler cannot be created, the logger is still returned, without file output.
			System.out.println(MessageFormat.format(
					"Error while creating upgrade logger due to {0}. "
							+ "It may result in issues when capturing the agent upgrade logs.",
					e.getMessage()));
		}
		return logger;
	}

	/**
	 * The exception message goes into the alert under "Error". The source id is agentInstanceId
	 * from CpiAgent.properties, or an empty string when that property is absent.
	 */
	static void logFailureAlert(String alertDesc, AlertType alertType, AlertLevel level, String action, Exception exp) {

		AlertRecord record = AlertRecord.toAlertRecord(alertDesc, alertType, level, action,
				Collections.singletonMap("Error", exp.getMessage()));

		Properties cpiAgentProps = InstallerUtils.getPropertyFile(InstallerUtils.getAgentConfigFileLocation());
		String agentGroupId = cpiAgentProps != null ? cpiAgentProps.getProperty(InstallerConstants.CPI_AGENT_INSTANCE_PROP, "") : "";

		record.setSourceId(Optional.of(agentGroupId));

		ALERTER.alert(record);

	}
}
