package oracle.cloud.cpi.agent;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.install.AgentInstaller;
import oracle.cloud.cpi.agent.install.AgentPatcher;
import oracle.cloud.cpi.agent.install.InstallerConstants;

/**
 * Starts the Connectivity Agent in its install folder: installs it on the first start, syncs its
 * app id credentials on a later one, then runs the auto-upgrade patcher.
 */
public class CpiAgentLoader {
    private static final Logger LOGGER = Logger.getLogger(CpiAgentLoader.class.getName());

    public static void main(String[] args) throws Exception {
        // Only an unset agent home gets the default; a value given with -D stays.
        if (System.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP) == null) {
            System.setProperty(InstallerConstants.AGENT_HOME_SYS_PROP, "./agenthome");
        }
        // The logs folder is always made under ./agenthome in the working directory, even when the
        // property names another home.
        Files.createDirectories(Paths.get("agenthome", "logs"));
        // the installer and the patcher find CpiAgentAppIdStore through the parent of this loader
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[0], CpiAgentLoader.class.getClassLoader()));

        // True means this start installed the agent; false means an installation was found, so
        // only its app id credentials are synced.
        if (!new AgentInstaller().createAgentEnvironment()) {
            AgentPatcher.syncAgent();
        }
        AgentPatcher.runPatcher(false);
    }

    /**
     * Only logs: this agent has no inbound endpoints to quiesce.
     */
    public static void quiesceInbound() {
        LOGGER.info("Quiescing inbound endpoints: this agent runs no message endpoints.");
    }

    public static void shutdownAgent() {
        LOGGER.info("Shutting down message processing: this agent runs no message endpoints.");
    }
}
