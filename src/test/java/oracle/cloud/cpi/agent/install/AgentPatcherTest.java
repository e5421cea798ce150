/*
 * Starts the agent once, as CpiAgentLoader.main does, and then drives the patcher's version and
 * download tasks directly. It checks that no download happens without a newer build, that stopping
 * the patcher cancels its task, that the app id credentials can be synced again, and that an
 * upgrade either swaps the agent files or keeps them when a swap fails. The tests share one
 * installation and the static scheduler manager. The name order matters: the manager is replaced
 * after it is stopped, and the failed upgrade runs before the successful one.
 */
package oracle.cloud.cpi.agent.install;

import static oracle.cloud.cpi.agent.install.AgentTestSupport.AGENT_CONFIG;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.AGENT_HOME;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.AGENT_STORE;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.LOCAL_LABEL;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.NEWER_LABEL;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.offerAgentZip;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import oracle.cloud.cpi.agent.CpiAgentAppIdStore;
import oracle.cloud.cpi.agent.CpiAgentLoader;
import oracle.cloud.cpi.agent.alert.JDKLoggerAlerter;
import oracle.cloud.cpi.agent.util.CpiUtils;

/** Runs in name order: the patcher keeps its schedulers in statics, and the upgrade stops it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentPatcherTest {

    /** The start installs the agent and runs the patcher. */
    @BeforeClass
    public static void startTheAgent() throws Exception {
        AgentTestSupport.prepareInstallFolder();
        // The installed lib jar holds its build label as content, so the tests can tell which
        // build's jar is present.
        Files.createDirectories(AGENT_HOME.resolve("lib"));
        Files.write(AGENT_HOME.resolve("lib/agent-" + LOCAL_LABEL + ".jar"), LOCAL_LABEL.getBytes("UTF-8"));
        // The jar's content "agent" is what the backup copy is later expected to hold.
        Files.write(Paths.get("connectivityagent.jar"), "agent".getBytes("UTF-8"));
        CpiAgentLoader.main(new String[0]);
    }

    @Test
    public void nothingIsDownloadedWithoutANewerAgent() throws Exception {
        // The version task runs both before and after a zip with the installed label is offered;
        // neither run creates a download scheduler.
        new VersionTask().run();
        offerAgentZip(LOCAL_LABEL);
        new VersionTask().run();
        assertNull(AgentPatcher.patcherSchedulerManager.getDownloadTaskScheduler());
    }

    @Test
    public void stopPatcherWhenNoUpgradeHasRun() {
        VersionTaskScheduler versionTaskScheduler = AgentPatcher.patcherSchedulerManager.getVersionTaskScheduler();
        AgentPatcher.stopPatcher();
        assertTrue(versionTaskScheduler.getCurrentTask().isCancelled());
        // A new manager replaces the stopped one, so the later tests can schedule tasks.
        AgentPatcher.patcherSchedulerManager = new PatcherSchedulerManager();
    }

    @Test
    public void syncAgentStoresTheAppIdCredentialsAgain() throws Exception {
        // With the credential store deleted, syncAgent must write it again and hand the same
        // credentials to the running agent.
        Files.delete(AGENT_STORE);
        AgentPatcher.syncAgent();
        assertTrue(Files.exists(AGENT_STORE));
        assertEquals(CpiAgentAppIdStore.credentials, CpiUtils.getAgentAppIdCredentials());
    }

    @Test
    public void upgradeKeepsTheAgentFilesWhenASwapFails() throws Exception {
        // started from a class path, not from connectivityagent.jar: its swap fails after the lib's
        Files.delete(Paths.get("connectivityagent.jar"));
        // The handler counts down on any record the alerter's logger publishes, which marks the
        // failed upgrade.
        CountDownLatch alert = new CountDownLatch(1);
        Logger.getLogger(JDKLoggerAlerter.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                alert.countDown();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        offerAgentZip(NEWER_LABEL);

        new DownloadTask().run();
        // Waits up to 60 seconds because the upgrade finishes on another thread; afterwards the
        // version file and lib still hold the installed build.
        assertTrue(alert.await(60, TimeUnit.SECONDS));
        assertEquals(LOCAL_LABEL, read(AGENT_HOME.resolve("version")).trim());
        assertTrue(Files.exists(AGENT_HOME.resolve("lib/agent-" + LOCAL_LABEL + ".jar")));
        assertFalse(Files.exists(AGENT_HOME.resolve("lib/agent-" + NEWER_LABEL + ".jar")));
        // Recreates the jar deleted above, which the next test's swap and backup need.
        Files.write(Paths.get("connectivityagent.jar"), "agent".getBytes("UTF-8"));
    }

    @Test
    public void upgradeSwapsTheAgentFiles() throws Exception {
        Properties agentConfig = InstallerUtils.getPropertyFile(AGENT_CONFIG.toString());
        // The version entry is removed so the later check proves that the upgrade itself wrote it.
        agentConfig.remove("onPremiseAgentVersion");
        try (Writer writer = Files.newBufferedWriter(AGENT_CONFIG)) {
            agentConfig.store(writer, null);
        }
        offerAgentZip(NEWER_LABEL);

        new VersionTask().run();
        // Finding a newer label in the offered zip makes the version task create a download
        // scheduler.
        assertNotNull(AgentPatcher.patcherSchedulerManager.getDownloadTaskScheduler());
        new DownloadTask().run();
        // Polls every 100 ms, up to 300 times (about 30 seconds), for the restart flag the upgrade
        // sets when it finishes.
        for (int i = 0; i < 300 && !CpiAgentAppIdStore.restart; i++) {
            Thread.sleep(100);
        }
        assertTrue(CpiAgentAppIdStore.restart);

        assertEquals(NEWER_LABEL, read(AGENT_HOME.resolve("version")).trim());
        assertTrue(Files.exists(AGENT_HOME.resolve("lib/agent-" + NEWER_LABEL + ".jar")));
        assertFalse(Files.exists(AGENT_HOME.resolve("lib/agent-" + LOCAL_LABEL + ".jar")));
        assertEquals("agent " + NEWER_LABEL, read(Paths.get("connectivityagent.jar")));
        // The old files are kept under backups/<old label> with a ".old" suffix.
        Path backup = AGENT_HOME.resolve("backups").resolve(LOCAL_LABEL);
        assertTrue(Files.exists(backup.resolve("lib.old/agent-" + LOCAL_LABEL + ".jar")));
        assertEquals(LOCAL_LABEL, read(backup.resolve("version.old")).trim());
        assertEquals("agent", read(backup.resolve("connectivityagent.jar.old")));
        // The properties file now holds the server's environment version, and OIC reports the
        // agent's version with a "U" appended.
        assertEquals("26.12.0", InstallerUtils.getPropertyFile(AGENT_CONFIG.toString()).getProperty("onPremiseAgentVersion"));
        assertTrue(RESTCallsToICS.getAgentGroupDetails().contains("\"version\":\"26.12.0U\""));
    }
}
