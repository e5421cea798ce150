/*
 * Runs the installer against the local OIC server that AgentTestSupport starts, covering the first
 * install, a later start, the checks on install parameters, refused installs and the rules on
 * agent group size. createAgentEnvironment returns true when it installs and false when it finds
 * an existing installation. Before each test, the instance registered by the previous test is
 * deleted in OIC, and the folder is reset to an uninstalled state. Together these keep the tests
 * independent of their order even though they share one OIC server and one folder.
 */
package oracle.cloud.cpi.agent.install;

import static oracle.cloud.cpi.agent.install.AgentTestSupport.AGENT_CONFIG;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.AGENT_STORE;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.GROUP;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.LOCAL_LABEL;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.NEWER_LABEL;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.PASSWORD;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.USER;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.anotherMachine;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.offerAgentZip;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.read;
import static oracle.cloud.cpi.agent.install.AgentTestSupport.useProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.NotAuthorizedException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.cloud.cpi.agent.CpiAgentAppIdStore;
import oracle.cloud.cpi.agent.util.CpiUtils;

public class AgentInstallerTest {

    @BeforeClass
    public static void startLikeTheLoader() throws Exception {
        // Lays out the folder and starts the server, then offers a zip with the installed build
        // label, which the install accepts as compatible.
        AgentTestSupport.prepareInstallFolder();
        offerAgentZip(LOCAL_LABEL);
        // as CpiAgentLoader does
        System.setProperty(InstallerConstants.AGENT_HOME_SYS_PROP, "./agenthome");
        // Same context class loader setup as CpiAgentLoader, so the installer reaches
        // CpiAgentAppIdStore the way it does at run time.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[0], AgentInstallerTest.class.getClassLoader()));
    }

    /** No installation: the instance that the last test registered is deleted in OIC. */
    @Before
    public void uninstall() throws Exception {
        // Resets in-memory parameters a test may have changed, such as the wrong password or
        // another group, before reading the instance id and deleting it.
        useProfile(GROUP);
        String instanceId = CpiUtils.getAgentInstanceId();
        // A null id means the properties file holds no registered instance, as after a test whose
        // installs all failed.
        if (instanceId != null) {
            RESTCallsToICS.deleteAgentInstance(instanceId);
        }
        anotherMachine();
    }

    @Test
    public void firstStartInstallsTheAgent() throws Exception {
        assertTrue(new AgentInstaller().createAgentEnvironment());

        // The server's certificate under alias "oic" must now be in the agent keystore;
        // getCertificateAlias returns null if CertDownloader did not store it.
        KeyStore oicKeyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("oic-standin.p12"))) {
            oicKeyStore.load(in, "changeit".toCharArray());
        }
        KeyStore agentKeyStore = MyX509TrustManager.loadKeyStore(InstallerUtils.getKeyStoreLocation(),
                "changeit".toCharArray());
        assertNotNull(agentKeyStore.getCertificateAlias(oicKeyStore.getCertificate("oic")));

        Properties agentConfig = InstallerUtils.getPropertyFile(AGENT_CONFIG.toString());
        String instanceId = agentConfig.getProperty("agentInstanceId");
        assertTrue(instanceId.startsWith("CA-"));
        // The namespace is the group as useProfile set it, in upper case.
        assertEquals(GROUP, agentConfig.getProperty("namespace"));
        assertEquals(InstallerConfigEnum.INSTANCE.getValue("oic_URL"), agentConfig.getProperty("icsRESTBaseURI"));
        // OIC's group details must list the new instance id, which shows the registration reached
        // the server.
        assertTrue(RESTCallsToICS.getAgentGroupDetails().contains("\"id\":\"" + instanceId + "\""));

        Map appIdCredentials = CpiUtils.getAgentAppIdCredentials();
        assertTrue(((String) appIdCredentials.get("username")).startsWith("agent_appid_"));
        // The running agent receives the same app id credentials that were stored in the
        // credential store.
        assertEquals(CpiAgentAppIdStore.credentials, appIdCredentials);

        // prepareInstallFolder wrote the user and password into the profile as plain text; after
        // the install neither appears there, yet getICSCredentials decrypts them back to the
        // originals.
        Properties profile = InstallerUtils.getPropertyFile(InstallerConstants.INSTALLER_CONFIG_FILE_NAME);
        assertFalse(profile.getProperty("oic_USER").contains(USER));
        assertFalse(profile.getProperty("oic_PASSWORD").contains(PASSWORD));
        Map<String, String> oicCredentials = new HashMap<>();
        oicCredentials.put("username", USER);
        oicCredentials.put("password", PASSWORD);
        assertEquals(oicCredentials, CpiUtils.getICSCredentials());
    }

    @Test
    public void laterStartFindsTheInstallation() throws Exception {
        assertTrue(new AgentInstaller().createAgentEnvironment());
        // The second call finds the installation the first one made and returns false.
        assertFalse(new AgentInstaller().createAgentEnvironment());
    }

    @Test
    public void parseInstallParametersRules() throws Exception {
        InstallerConfigEnum config = InstallerConfigEnum.INSTANCE;
        config.setValue("oic_URL", "http://oic.example.com");
        config.setValue("agent_GROUP_IDENTIFIER", "agent_group-1");
        config.setValue("proxy_HOST", "proxy.example.com");
        config.setValue("proxy_PORT", "80");
        new AgentInstaller().parseInstallParameters();
        assertEquals("https://oic.example.com:443", config.getValue("oic_URL"));
        assertEquals("AGENT_GROUP-1", config.getValue("agent_GROUP_IDENTIFIER"));

        // Each pair is bad on its own: an empty URL, a URL without a scheme, a group starting with
        // a digit, a group containing a dot, a proxy host without a port, and a proxy user without
        // a host.
        String[][] refused = { { "oic_URL", "" }, { "oic_URL", "oic.example.com:443" },
                { "agent_GROUP_IDENTIFIER", "1GROUP" }, { "agent_GROUP_IDENTIFIER", "GROUP.A" },
                { "proxy_HOST", "proxy.example.com" }, { "proxy_USER", "proxyuser" } };
        for (String[] setting : refused) {
            // useProfile clears the proxy values and restores valid ones before each case, so only
            // the one setting under test is wrong.
            useProfile(GROUP);
            config.setValue(setting[0], setting[1]);
            RuntimeException e = assertThrows(setting[0] + "=" + setting[1], RuntimeException.class,
                    () -> new AgentInstaller().parseInstallParameters());
            assertEquals("Agent Installation Failed !!! Invalid Install Arguments", e.getMessage());
        }
    }

    @Test
    public void installIsRefused() throws Exception {
        // Without the trust store property the JVM trusts only its default certificates, which
        // leave out the server's self-signed one, so the handshake fails; the finally block puts
        // the property back.
        String trustStore = System.clearProperty("javax.net.ssl.trustStore");
        try {
            assertThrows(SSLHandshakeException.class, () -> new AgentInstaller().createAgentEnvironment());
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }

        InstallerConfigEnum.INSTANCE.setValue("oic_PASSWORD", "wrong");
        // The server rejects the wrong password, and the client reports this as
        // NotAuthorizedException.
        assertThrows(NotAuthorizedException.class, () -> new AgentInstaller().createAgentEnvironment());

        useProfile("NO_SUCH_GROUP");
        Exception unknownGroup = assertThrows(Exception.class, () -> new AgentInstaller().createAgentEnvironment());
        assertTrue(unknownGroup.getMessage().contains("\"retrieveStatus\":\"FAILURE\""));

        useProfile(GROUP);
        try {
            // A zip with a different build label is refused as not compatible; the finally block
            // offers the installed label again for later tests.
            offerAgentZip(NEWER_LABEL);
            Exception otherBuild = assertThrows(Exception.class, () -> new AgentInstaller().createAgentEnvironment());
            assertTrue(otherBuild.getMessage().contains("is not compatible"));
        } finally {
            offerAgentZip(LOCAL_LABEL);
        }

        Path profile = Paths.get(InstallerConstants.INSTALLER_CONFIG_FILE_NAME);
        // The profile file is moved aside to check the missing-file error, and moved back in the
        // finally block.
        Path moved = Files.move(profile, Paths.get("InstallerProfile.cfg.moved"));
        try {
            RuntimeException noProfile = assertThrows(RuntimeException.class,
                    () -> new AgentInstaller().createAgentEnvironment());
            assertTrue(noProfile.getMessage().contains("InstallerProfile.cfg file is missing"));
        } finally {
            Files.move(moved, profile);
        }
        // None of the refused installs created a credential store.
        assertFalse(Files.exists(AGENT_STORE));
    }

    @Test
    public void agentGroupRules() throws Exception {
        // OTHER_GROUP is not listed as an HA group, so it accepts one agent and the second machine
        // is refused.
        useProfile("OTHER_GROUP");
        assertTrue(new AgentInstaller().createAgentEnvironment());
        anotherMachine();
        Exception full = assertThrows(Exception.class, () -> new AgentInstaller().createAgentEnvironment());
        assertEquals("Agent Group Already Contains Agent. Exiting Agent Installation.", full.getMessage());

        // HA_GROUP accepts two instances; the third machine hits the instance limit.
        useProfile("HA_GROUP");
        assertTrue(new AgentInstaller().createAgentEnvironment());
        anotherMachine();
        assertTrue(new AgentInstaller().createAgentEnvironment());
        String secondInstance = read(AGENT_CONFIG);
        anotherMachine();
        Exception haFull = assertThrows(Exception.class, () -> new AgentInstaller().createAgentEnvironment());
        assertEquals("Max agent instance count reached. Exiting Agent Installation.", haFull.getMessage());

        // an instance that the group holds already is used again, not registered anew
        Files.write(AGENT_CONFIG, secondInstance.getBytes("UTF-8"));
        assertTrue(new AgentInstaller().createAgentEnvironment());
        assertTrue(RESTCallsToICS.getAgentGroupDetails().contains("\"agentInstanceCount\":2,"));
    }
}
