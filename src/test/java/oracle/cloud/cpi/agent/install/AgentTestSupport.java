/*
 * Test support for the installer and patcher tests. It empties the working directory, copies the
 * shipped install files into it, and starts OicStandIn on a free loopback port whose self-signed
 * certificate the JVM is made to trust. It then fills the blank OIC entries in
 * InstallerProfile.cfg. Other helpers reset the in-memory install parameters, return the folder to
 * an uninstalled state, and write the agent zip the server offers. prepareInstallFolder must run
 * first, because useProfile reads the URL it sets.
 */
package oracle.cloud.cpi.agent.install;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oic.OicStandIn;

/**
 * Lays out an install folder in the tests' working directory (target/test-agent) and starts the
 * stand-in OIC for it on a free loopback port.
 */
final class AgentTestSupport {
    static final String USER = "oicuser";
    static final String PASSWORD = "Welcome1";
    static final String GROUP = "AGENT_GROUP";
    /** the build label in the shipped agenthome/version */
    static final String LOCAL_LABEL = "261201.0000.0001";
    /**
     * A label that the install refuses as not compatible and that the patcher treats as a newer
     * build.
     */
    static final String NEWER_LABEL = "261211.0000.0002";
    /**
     * Needs the system property agent.install.files, set to the folder of shipped install files;
     * without it class initialisation fails.
     */
    static final Path INSTALL_FILES = Paths.get(System.getProperty("agent.install.files"));
    static final Path AGENT_HOME = Paths.get("agenthome");
    static final Path AGENT_STORE = AGENT_HOME.resolve("agent/cert/agentstore.caks");
    static final Path AGENT_CONFIG = AGENT_HOME.resolve("agent/config/CpiAgent.properties");
    static final Path OFFERED_ZIP = Paths.get("offered_agent.zip");

    private static String oicUrl;

    private AgentTestSupport() {
    }

    /** The shipped install files, InstallerProfile.cfg filled in for the stand-in OIC, which it starts. */
    static void prepareInstallFolder() throws Exception {
        Path workDir = Paths.get("").toAbsolutePath();
        // Guards the delete below so that it only ever empties a directory named test-agent.
        assertEquals("test-agent", workDir.getFileName().toString());
        try (Stream<Path> paths = Files.walk(workDir)) {
            // Reverse order visits files before the directories that hold them, so each directory
            // is empty by the time it is deleted.
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(workDir)).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> paths = Files.walk(INSTALL_FILES)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string because the two trees may sit on
                // different file systems.
                Path target = workDir.resolve(INSTALL_FILES.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }

        int port;
        // Binding to port 0 makes the OS pick a free port; the socket is closed again before the
        // server binds that port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        oicUrl = "https://localhost:" + port;
        Files.write(Paths.get("oic-standin.properties"), Arrays.asList("port=" + port, "user=" + USER, "password=" + PASSWORD,
                "groups=" + GROUP + ",OTHER_GROUP,HA_GROUP", "haGroups=HA_GROUP", "environmentVersion=26.12.0",
                "compute=ExternalCompute", "agentZip=" + OFFERED_ZIP, "keystore=oic-standin.p12"));
        OicStandIn.main(new String[] { "oic-standin.properties" });
        // the JVM trusts the stand-in's self-signed certificate, as it trusts OIC's through cacerts
        System.setProperty("javax.net.ssl.trustStore", Paths.get("oic-standin.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        Path profile = Paths.get(InstallerConstants.INSTALLER_CONFIG_FILE_NAME);
        // Each blank entry is filled by appending the value after the key's "="; the group is
        // written in lower case so that install has to upper-case it.
        Files.write(profile, read(profile)
                .replace("oic_URL=", "oic_URL=" + oicUrl)
                .replace("oic_USER=", "oic_USER=" + USER)
                .replace("oic_PASSWORD=", "oic_PASSWORD=" + PASSWORD)
                .replace("agent_GROUP_IDENTIFIER=", "agent_GROUP_IDENTIFIER=" + GROUP.toLowerCase())
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Sets the install parameters in memory, as InstallerProfile.cfg gives them, for the group. */
    static void useProfile(String group) {
        InstallerConfigEnum config = InstallerConfigEnum.INSTANCE;
        // Mirrors the filled profile in memory, with every proxy setting blank, so a test can
        // change one value on top of it.
        config.setValue(InstallerConstants.ICS_URL, oicUrl);
        config.setValue(InstallerConstants.ICS_USERNAME, USER);
        config.setValue(InstallerConstants.ICS_PASSWORD, PASSWORD);
        config.setValue(InstallerConstants.AGENT_DEFINITION, group);
        for (String key : new String[] { InstallerConstants.PROXY_HOSTNAME, InstallerConstants.PROXY_PORT,
                InstallerConstants.PROXY_USERNAME, InstallerConstants.PROXY_PASSWORD }) {
            config.setValue(key, "");
        }
    }

    /** Leaves the folder as a machine with no installation: no credential store, the shipped CpiAgent.properties. */
    static void anotherMachine() throws Exception {
        Files.deleteIfExists(AGENT_STORE);
        // Restores the shipped properties file, which drops the instance id an install wrote.
        Files.copy(INSTALL_FILES.resolve("agenthome/agent/config/CpiAgent.properties"), AGENT_CONFIG,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** The stand-in offers an agent zip, laid out as UpgradeTask reads it, with this build label. */
    static void offerAgentZip(String label) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(OFFERED_ZIP))) {
            // Each jar and the version file contain the label, and connectivityagent.jar contains
            // "agent " plus the label, so the tests can tell which build was installed.
            for (String[] entry : new String[][] { { "agenthome/lib/agent-" + label + ".jar", label },
                    { "agenthome/version", label + "\n" }, { "connectivityagent.jar", "agent " + label },
                    { "cpi_upgradeutility.jar", "upgrade utility" } }) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    static String read(Path file) throws Exception {
        // Reads the whole file as UTF-8.
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
