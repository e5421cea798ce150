/*
 * Installs an agent against an OIC instance. It first checks for an existing credential store,
 * then reads and validates the settings in the installer profile, prompting on the console for a
 * missing username or password. It sets JVM-wide proxy properties and calls remote REST endpoints
 * for the certificate, version, compute type, agent group, registration and app id keys. It then
 * rewrites the agent configuration properties and stores the returned credentials in an AES-backed
 * file credential store. The methods share state through instance fields that
 * parseInstallParameters fills and static agent identity fields, so parseInstallParameters must
 * run before the others. checkAgentGroup must run before registerAgentInstance, and a failure
 * while storing credentials deletes the agent instance.
 */
package oracle.cloud.cpi.agent.install;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;
import oracle.tip.adapter.fw.security.FileBasedCredentialStoreManagerUsingAES;

/**
 * Agent installer implementation.<br>
 * Validates the install parameters, configures the proxy and
 * registers the agent with OIC. <br>
 *
 */
public class AgentInstaller extends AbstractAgentInstaller {
    private  String                 ICS_URL = null;
    private  String                 ICS_USERNAME = null;
    /**
     * Filled in parseInstallParameters from the shared properties after getPassword has put either
     * the configured or the typed password there.
     */
    private  char[]                 ICS_PASSWORD = null;
    /**
     * Agent group identifier; validateAGENT_DEFINITION uppercases it, and updateAgentProperties
     * writes it under the key namespace.
     */
    private  String                 AGENT_DEFINITION = null;
    /**
     * Proxy settings may each be null or empty; a proxy is only used when both host and port pass
     * isValid.
     */
    private  String                 PROXY_HOSTNAME = null;
    private  String                 PROXY_PORT = null;
    private  String                 PROXY_USERNAME = null;
    private  String                 PROXY_PASSWORD = null;
    private  String                 PROXY_NON_PROXY_HOSTS = null;
    /**
     * Static, so the values set by one instance are visible to every caller of the static
     * accessors; all stay null until parseInstallParameters runs.
     */
    private static String           AGENT_VERSION = null;
    /**
     * Generated in parseInstallParameters, but checkAgentGroup can overwrite it with an ID already
     * registered in the group; deleteAgentInstance and updateAgentProperties use whichever value
     * is current.
     */
    private static String           AGENT_ID = null;
    private static String           AGENT_NAME = null;
    /**
     * Only read and written through its accessors in this class.
     */
    private static String           COMPUTE = null;
    /**
     * Set to true by checkAgentGroup when the stored instance ID is already listed in the group;
     * registerAgentInstance then skips the register call.
     */
    private boolean                 skipAgentRegistration = false ;
    private static final Logger     LOGGER = Logger.getLogger(AgentInstaller.class.getName());

    public static String getAgentVersion()
    {
        return AGENT_VERSION;
    }

    public static void setAgentVersion(String agentVersion)
    {
        AGENT_VERSION = agentVersion;
    }

    public static String getAgentId()
    {
        return AGENT_ID;
    }

    public static void setAgentId(String agentId)
    {
        AGENT_ID = agentId;
    }

    public static String getAgentName()
    {
        return AGENT_NAME;
    }

    public static void setAgentName(String agentName)
    {
        AGENT_NAME = agentName;
    }

    public static String getCOMPUTE() {
        return COMPUTE;
    }

    public static void setCOMPUTE(String COMPUTE) {
        AgentInstaller.COMPUTE = COMPUTE;
    }

    /**
     * Checks whether the agent is already installed.
     *
     * @return true if the agent credential store exists
     */
    @Override
    boolean installCheck() {

        // Check if agentstore.caks file exists
        if (!new File(Paths.get(InstallerUtils.getAgentHome(),
                "agent", "cert", "agentstore.caks")
                .toAbsolutePath().normalize().toString()).exists()) { // Executed when agentstore.caks does not exist

            // With no credential store present, a fresh install needs the installer profile, so
            // its absence throws instead of returning false.
            if(!new File(Paths.get(InstallerUtils.getAgentInstallHome(), InstallerConstants.INSTALLER_CONFIG_FILE_NAME)
                    .toAbsolutePath().normalize().toString()).exists()){
                LOGGER.log(Level.SEVERE, "InstallerProfile.cfg file is missing. Agent Installation cannot proceed !!!");
                throw new RuntimeException("Agent Installation Failed !!! InstallerProfile.cfg file is missing.");
            }

            // False means no store exists yet and the profile is present, so a fresh install can
            // go on.
            return false;
        } else {
             // An existing store counts as installed whether or not the profile file is still
             // there.
             return true;
        }

    } // installCheck


    /**
     * Reads and validates the install parameters.
     *
     */
    @Override
    void parseInstallParameters()  throws Exception {

        //Load arguments obtained from InstallerProfile.cfg file
        ICS_URL = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL);
        // getUsername prompts on the console when the profile has no username, and the result is
        // written back so later getValue calls, including those in encryptOICCredentials, see it.
        InstallerConfigEnum.INSTANCE.getProperties().put(InstallerConstants.ICS_USERNAME, getUsername());
        // Read before getPassword runs, so the password prompt can show the username.
        ICS_USERNAME = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME);
        // String.valueOf on the char array puts the password characters into the shared properties
        // as text.
        InstallerConfigEnum.INSTANCE.getProperties().put(InstallerConstants.ICS_PASSWORD, String.valueOf(getPassword()));
        ICS_PASSWORD = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD).toCharArray();
        AGENT_DEFINITION = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.AGENT_DEFINITION);
        PROXY_HOSTNAME = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.PROXY_HOSTNAME);
        PROXY_PORT = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.PROXY_PORT);
        PROXY_USERNAME = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.PROXY_USERNAME);
        PROXY_PASSWORD = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.PROXY_PASSWORD);
        PROXY_NON_PROXY_HOSTS = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.PROXY_NON_PROXY_HOSTS);

        String  currentDirectory  = Paths.get(".").toFile().getCanonicalFile().getName().toUpperCase();
        String  fullHost;
        String  host;

        // getLocalHost can throw UnknownHostException, which leaves this method before any
        // validation runs.
        InetAddress addr = InetAddress.getLocalHost();
        String ipAddress = addr.getHostAddress();
        fullHost = addr.getCanonicalHostName().toUpperCase();
        host = addr.getHostName().toUpperCase();

        // The ID uses the short host name and the name uses the canonical name, both uppercased;
        // host node1 at millisecond 12345 gives CA-NODE1-12345.
        AGENT_ID = "CA-" + host + "-" + System.currentTimeMillis();
        AGENT_NAME = "CA-" + fullHost + "-" + System.currentTimeMillis();
        AGENT_VERSION = InstallerConstants.AGENT_INSTALL_VERSION;

        // Validating oic_URL
        if (!isValid(ICS_URL)) {
            // exitWithMessage always throws, so each failed check ends parsing at that point.
            exitWithMessage("oic_URL");
        }

        // Normalize ICS_URL if it is not correct
        validateICS_URL();

        // Validating OIC username
        if (!isValid(ICS_USERNAME)) {
            exitWithMessage("OIC USERNAME");
        }

        // Validating OIC password
        if (ICS_PASSWORD == null || ICS_PASSWORD.length == 0) {
            exitWithMessage("OIC PASSWORD");
        }

        // Validating Agent Group
        validateAGENT_DEFINITION();

        // Validating the proxy credentials
        if ((isValid(PROXY_HOSTNAME)) && (!isValid(PROXY_PORT))) {
             exitWithMessage("PROXY HOST is provided....PROXY PORT");
        }

        // A proxy username without a password is rejected; a password alone passes and is ignored
        // later.
        if ((isValid(PROXY_USERNAME)) && (!isValid(PROXY_PASSWORD))) {
             exitWithMessage("PROXY USERNAME is provided .... PROXY PASSWORD");
        }

    } // parseInstallParameters

    /**
     * Validate ICS_URL Specified in InstallerProfile.cfg file
     */
    private void validateICS_URL()  {

        try {
            // Any path, query or user part of the URL is dropped by the rebuild below; only
            // protocol, host and port are kept.
            URL oic_URL = new URL(ICS_URL);

            String host = oic_URL.getHost();
            int port = oic_URL.getPort();

            String protocol = oic_URL.getProtocol();

            if (!isValid(host)) {
                exitWithMessageICS_URL("oic_URL must be specified as https://hostname:sslPort.");
            }

            if (!protocol.equalsIgnoreCase("https")) {
                protocol = "https";
            }

            if (port <= 0) {
                port = 443;
            }

            // Update ICS URL after formatting
            ICS_URL = protocol + "://" + host + ":" + port;

            // Written back into the shared configuration so that encryptOICCredentials writes the
            // normalized URL to the install config file.
            InstallerConfigEnum.INSTANCE.setValue(InstallerConstants.ICS_URL, ICS_URL);
        } catch (MalformedURLException e) {
            // An unknown protocol or unparsable text ends up here with the same message as a
            // missing host.
            exitWithMessageICS_URL("oic_URL must be specified as https://hostname:sslPort.");
        }
    }  // validateICS_URL

    /**
     * Validate AGENT_DEFINITION Specified in InstallerProfile.cfg file
     */
    private void validateAGENT_DEFINITION()  {

        // Validating Agent Group
        if (!isValid(AGENT_DEFINITION)) {
            exitWithMessage("oic_AGENT_GROUP is not specified and left blank in InstallerProfile.cfg file. Agent Group is a required parameter. " +
                    "Please add Agent Group identifier created in OIC console before proceeding with the Agent installation. AGENT GROUP");
        } else {

            // Convert AGENT_GROUP to Uppercase
            AGENT_DEFINITION = AGENT_DEFINITION.toUpperCase();
            // The uppercased value replaces the original in the shared configuration for later
            // readers.
            InstallerConfigEnum.INSTANCE.setValue(InstallerConstants.AGENT_DEFINITION, AGENT_DEFINITION);

            // Validate AGENT_GROUP
            if (!validateAgentGroupId(AGENT_DEFINITION)) {
                // Fails for values that start with a digit or contain other characters, for
                // example 1GRP or MY GROUP.
                exitWithMessage("oic_AGENT_GROUP specified in InstallerProfile.cfg file is invalid. " +
                        "Only letters, digits, and special characters [ _ and -] are allowed. " +
                        "Agent Group is a required parameter. " +
                        "Please add Agent Group identifier created in OIC console before proceeding with the Agent installation. AGENT GROUP "
                );
            }
        }

    }  // validateAGENT_DEFINITION

    /**
     * Exit with message if invalid ICS_URL
     *
     * @param statement message to print
     */
    private static void exitWithMessageICS_URL(String statement) {
        // The printed message goes to standard output only; the thrown exception carries a generic
        // text, so callers cannot see which rule failed.
        System.out.println(statement + " Exiting Agent Installation");
        throw new RuntimeException("Agent Installation Failed !!! Invalid Install Arguments");
    }//exitWithMessageICS_URL

    private char[] getPassword()
    {
        // Only prompts when the profile holds no password; a configured value is returned as a
        // char array without prompting.
        if (!isValid(InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD)))
        {
            System.out.print("Enter password for " + ICS_USERNAME + " : ");
            // readPassword reads from the console without echoing the typed characters.
            char[] pass = System.console().readPassword();
            // readPassword gives null at end of input, and an empty line gives a zero-length
            // array; both end the install.
            if(pass == null || pass.length == 0)
            {
                throw new RuntimeException("Agent Installation Failed !!! OIC Password is required to complete agent install.");
            }
            return pass;
        }
        else
        {
          return InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD).toCharArray();
        }

    }

    private String getUsername()
    {
        String userName = null;
        // Prompts only when the profile holds no username; otherwise the configured value is
        // returned unchanged.
        if (!isValid(InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME)))
        {
            System.out.print("Enter your OIC username : ");
            userName = System.console().readLine();
            // readLine gives null at end of input; both null and an empty line abort the install.
            if(userName == null || userName.length() == 0)
            {
                throw new RuntimeException("Agent Installation Failed !!! OIC username is required to complete agent install.");
            }
            return userName;
        }
        else
        {
            return InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME);
        }
    }

    /**
     * Encrypt oic credentials(oic username and password) provided using the install profile
     * Writes encrypted credentials and the oic URL in the install config file
     */
    @Override
    void encryptOICCredentials() {
        StringBuilder installConfig = new StringBuilder("");
        String line="";

        try {

            //Get Encrypted Username and Password using EncryptionUtil class
            Class cls  = Class.forName("oracle.cloud.cpi.agent.util.EncryptionUtil");
            Method m = cls.getMethod("encrypt", String.class);

            // encrypt is called as a static method, so invoke gets a null target; the result is
            // cast to String.
            String  userName = (String) m.invoke(null, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME));
            String password   = (String) m.invoke(null, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));
            String ics_url   = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL);

            // The file is only rewritten when both encrypted values are non-null and non-empty.
            if(userName!=null  && !userName.equals("") && password!=null && !password.equals("")) {
                // The config file is rebuilt line by line: lines starting with the three prefixes
                // are replaced by the new values, and every other line is copied with a newline
                // appended.
                try (BufferedReader br = new BufferedReader(new FileReader(InstallerUtils.getAgentInstallConfigFileLocation()))) {
                    while ((line = br.readLine()) != null) {
                        // startsWith also matches any longer key that begins with oic_USER, which
                        // would be replaced the same way.
                        if(line.startsWith("oic_USER")) {
                            installConfig.append("oic_USER=" +userName +"\n");
                        } else if(line.startsWith("oic_PASSWORD")) {
                            installConfig.append("oic_PASSWORD=" +password +"\n");
                        } else if(line.startsWith("oic_URL")) {
                            installConfig.append("oic_URL="+ics_url+"\n");
                        } else {
                            installConfig.append(line+"\n");
                        }
                    }
                } catch (FileNotFoundException e) {
                    // A read failure is only logged, so installConfig may hold a partial file or
                    // nothing at all.
                    LOGGER.log(Level.SEVERE, "Failed to load InstallConfigFile. " + e.getMessage());
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Failed to load InstallConfigFile. " + e.getMessage());
                }

                // Write encrypted credentials to the install config file
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(InstallerUtils.getAgentInstallConfigFileLocation(), false))) {
                    // Nothing is written when no lines were read.
                    if(!installConfig.toString().equals(""))
                        bw.write(installConfig.toString());
                } catch (FileNotFoundException e) {
                    LOGGER.log(Level.SEVERE, "Failed to write to  InstallConfigFile. " + e.getMessage());
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Failed to write to InstallConfigFile. " + e.getMessage());
                }
            }

        }catch(Exception ex){
            // Any failure, including one from encrypt itself, is only logged, so the install goes
            // on with the file as it stands.
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
    } //encryptOICCredentials

    /**
     * Check if param is valid and not empty.
     *
     * @param param parameter to check
     * @return true if param is valid
     */
    private boolean isValid(String param) {
        // Only null and zero length count as invalid; a value of blanks such as a single space
        // passes.
        return param != null && !param.isEmpty();
    } // isValid

    /**
     * Validate the Agent Group Identifier
     * Must start with an uppercase letter followed by uppercase letters, digits, '_' or '-'
     *
     * @return true if valid agent group ID, false otherwise.
     */
    private boolean validateAgentGroupId(String param) {
        // The pattern needs at least one character, an uppercase letter first; GRP-1 and A_2 pass,
        // while _A and an empty string fail.
        return param.matches("^[A-Z][A-Z0-9_-]*$");
    }

/**
     * Exit with message if param is invalid.
     *
     * @param param invalid parameter
     */
    private static void exitWithMessage(String param) {
        // The parameter label is placed before the fixed text, for example OIC USERNAME is
        // Mandatory... Exiting Agent Installation, and the exception text stays generic.
        System.out.println(param + " is Mandatory... Exiting Agent Installation");
        throw new RuntimeException("Agent Installation Failed !!! Invalid Install Arguments");
    } // exitWithMessage

    /**
     * Setting the proxy parameters provided in InstallerProfile.cfg file to access OIC
     */
    @Override
    void setProxyDetails()  {
        // Copied to locals so the anonymous Authenticator below can capture them.
        String proxyHost = PROXY_HOSTNAME;
        String proxyPort = PROXY_PORT;
        // These two hosts are always bypassed; any configured non-proxy hosts are appended after
        // them.
        String defaultNonProxyHosts = "localhost|127.0.0.1";


        // Both host and port must be non-empty for a proxy to be set; otherwise no proxy
        // properties are touched.
        if (isValid(proxyHost) && isValid(proxyPort)) {
            // Only the https properties are set here.
            System.setProperty("https.proxyHost", proxyHost);
            System.setProperty("https.proxyPort", proxyPort);

            String proxyUser = PROXY_USERNAME;
            String proxyPassword = PROXY_PASSWORD;
            try {
                // Supply the proxy credentials only to the configured proxy
                if (isValid(proxyUser) && isValid(proxyPassword)) {
                    // setDefault replaces the JVM-wide authenticator, so it affects every later
                    // connection in this process.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // Credentials are returned only for proxy challenges whose host
                            // matches case-insensitively and whose port matches; with proxy.local
                            // and 8080, a challenge from a server or from another port gets null.
                            if (getRequestorType() == RequestorType.PROXY) {
                                if (isValid(proxyHost) && getRequestingHost().equalsIgnoreCase(proxyHost)) {
                                    if (isValid(proxyPort) && Integer.parseInt(proxyPort) == getRequestingPort()) {
                                        return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                                    }
                                }
                            }
                            return null;
                        }
                    });
                }

                if (isValid(proxyUser) && isValid(proxyPassword)) {
                    // The same credentials are also placed in system properties.
                    System.setProperty("https.proxyUser", proxyUser);
                    System.setProperty("https.proxyPassword", proxyPassword);
                    // An empty list of disabled schemes lets the JDK use Basic authentication when
                    // tunnelling HTTPS through the proxy, which it otherwise refuses.
                    System.setProperty("jdk.http.auth.tunneling.disabledSchemes","");
                }

            } catch (Exception e) {
                // An error here is only printed; the proxy host and port set above stay in effect.
                System.out.println("Unable to retrieve proxy details. Exception :" + e.getMessage());
            }


            String nonProxyString = defaultNonProxyHosts;
            if (isValid(PROXY_NON_PROXY_HOSTS)) {
                nonProxyString = defaultNonProxyHosts + "|" + PROXY_NON_PROXY_HOSTS;
            }
            // The JDK uses http.nonProxyHosts for HTTPS connections as well, so no https variant
            // is set.
            System.setProperty("http.nonProxyHosts", nonProxyString);
            System.out.println("Proxy Configuration Completed Successfully");
        } else {
            System.out.println("No Proxy Configuration Detected");
        }
    } // setProxyDetails

    /**
     * Download Certificate from OIC using REST Api
     *
     * @throws Exception if the download fails
     */
    @Override
    void downloadCertificate() throws Exception {

        LOGGER.log(Level.INFO, "Checking for trusted certificates ...");
        System.out.println("Checking for trusted certificates ...");

        try {
            // The string argument selects which REST call callRESTClient makes.
            RESTCallsToICS.callRESTClient("cert");

        } catch (UnknownHostException uhe) {
            // UnknownHostException is handled first so the message can point at the URL and
            // network connectivity; both handlers rethrow the original exception.
            System.out.println("Agent Installation Failed !!! Error occurred While Downloading Certificate. " +
                    "Please make sure 1) Correct oic_URL is specified in InstallerProfile.cfg " +
                    "and 2) Check the connectivity to Oracle Integration Cloud from the Agent machine. ");
            LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Error occurred While Downloading Certificate. " +
                   "Please make sure 1) Correct oic_URL is specified in InstallerProfile.cfg " +
                   "and 2) Check the connectivity to Oracle Integration Cloud from the Agent machine. ", uhe);
            throw uhe;
        } catch (Exception e) {
            System.out.println("Agent Installation Failed !!! Error occurred While Downloading Certificate.");
            LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Error occurred While Downloading Certificate.", e);
            throw e;
        }

    } // downloadCertificate

    /**
     * Make Check Version calls to OIC using REST Api
     * Fails if the agent installer version does not contain the installer version reported by OIC.
     *
     * @throws Exception
     */
    @Override
    void checkVersion() throws Exception {

        System.out.println("Making call to check OIC Version ...");
        LOGGER.log(Level.INFO, "Making call to check OIC Version ...");
        try {
            RESTCallsToICS.callRESTClient("ics_version");
            boolean foundVersion = false;
            String installerLabelAgent = null;

            // A null result or the label 1.0.0 is treated as no version information, and the check
            // passes without comparing.
            String installerLabelIcs = RESTCallsToICS.getOICAgentEnvironmentDetails(null);
            foundVersion = (installerLabelIcs != null && !installerLabelIcs.equals("1.0.0"));
            if (foundVersion)
            {
                // The first line of the version file under the agent home is the installer label.
                Scanner sc = new Scanner(Paths.get(InstallerUtils.getAgentHome(),"version"));
                installerLabelAgent = sc.nextLine();
                // A containment test, not equality: an agent label X-2.3 passes against a reported
                // label 2.3.
                if (!installerLabelAgent.contains(installerLabelIcs)) {
                    String exitMsg = MessageFormat.format("The version {0} of Agent installer is not compatible with the version {1} of installer on OIC. Exiting Agent Installation. Re-run agent installer after downloading agent from OIC.",
                            installerLabelAgent, installerLabelIcs);
                    System.out.println(exitMsg);
                    // This exception is caught by the general handler below, which logs it and
                    // prints the generic failure message before rethrowing it.
                    throw new Exception(exitMsg);
                }
            }
            else
            {
                LOGGER.log(Level.INFO, "Agent installer could not find version information at OIC.");
            }

        } catch (ClientErrorException e) {
            // Forbidden and NotAuthorized are the client errors for HTTP 403 and 401, reported as
            // wrong credentials; this handler must stay before the general Exception handler.
            if (e instanceof ForbiddenException ||
                    e instanceof NotAuthorizedException) {
                System.out.println("Agent Installation Failed !!! Incorrect OIC Username / Password provided.");
                LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Incorrect OIC Username / Password provided.");
            } else {
                LOGGER.log(Level.SEVERE,
                        "Agent Installation Failed !!! Error occurred while checking version response.", e);
                System.out.println("Agent Installation Failed !!! Error occurred while checking version response. "
                        + "Agent Installation Failed.");
            }
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Error occurred while checking version response.",
                    e);
            System.out.println(
                    "Agent Installation Failed !!! Error occurred while checking version response. "
                            + "Agent Installation Failed.");
            throw e;
        }
    } // checkVersion

    /**
     * Check the availability of Agent Group in OIC using REST Api
     *
     * @throws Exception
     */
    @Override
    void checkAgentGroup() throws Exception {
        LOGGER.log(Level.INFO, "Making call to check Agent group availability...");
        System.out.println("Making call to check Agent group availability ...");

        try {

            // The response is searched as raw text with fixed JSON fragments rather than parsed,
            // so it depends on the exact spacing and quoting of the server output.
            String responseStr = RESTCallsToICS.getAgentGroupDetails();
            // A FAILURE status means the group identifier was not found on the server, and the
            // install stops.
            if (responseStr.contains("retrieveStatus\":\"FAILURE")) {
                System.out.println(
                        "Agent Group does not exist. Please make sure to provide the exact Agent Group "
                                + "Identifier as displayed on the OIC console.");
                throw new Exception(responseStr);
            } else if (responseStr.contains("agentInstanceCount\":0")) {
                // agentInstanceCount is 0. So we can continue further
            } else {
                // Check if ID in AgentConfig exists in the group. If so, reuse it and skip registration.
                Properties prop = InstallerUtils.getPropertyFile(InstallerUtils.getAgentConfigFileLocation());
                // The instance ID stored by an earlier install is read from the agent config file.
                String agentInstanceID = (String) prop.get(InstallerConstants.CPI_AGENT_INSTANCE_PROP);
                // A new agent is assumed when no stored ID exists or the group response does not
                // list it.
                if (!isValid(agentInstanceID) || !responseStr.contains("id\":\"" + agentInstanceID + "\"")) {
                    if (responseStr.contains("isHAAware\":\"true")) {
                        // The count is the text between the agentInstanceCount key and the next
                        // comma; a response fragment "agentInstanceCount":1, gives 1, which is
                        // allowed, while 2 stops the install.
                        String substr = responseStr
                                .substring(responseStr.indexOf("\"agentInstanceCount\":") + "\"agentInstanceCount\":".length());
                        int agentInstanceCount = Integer.valueOf(substr.substring(0, substr.indexOf(',')));
                        if (agentInstanceCount > 1) {
                            System.out.println(
                                 "Max agent instance count reached. Exiting Agent Installation.");
                            LOGGER.log(Level.INFO, "Max agent instance count of {0} reached. Exiting Agent Installation.", agentInstanceCount);
                            throw new Exception("Max agent instance count reached. Exiting Agent Installation.");
                        }
                    } else {
                        // A group that is not HA-aware accepts no further instance once it holds
                        // one.
                        System.out.println("Agent Group Already Contains Agent. Exiting Agent Installation.");
                        throw new Exception("Agent Group Already Contains Agent. Exiting Agent Installation.");
                    }
                } else {
                    // The stored ID replaces the generated one, so updateAgentProperties keeps the
                    // existing ID and registration is skipped.
                    AGENT_ID = agentInstanceID;
                    skipAgentRegistration = true;
                }
            }

        } catch (Exception e) {
            // Every exception, including those thrown above, prints this generic message after any
            // specific one and is rethrown unchanged.
            System.out.println("Agent Installation Failed !!! Error Occurred while checking Agent group availability.");
            LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Error Occurred while checking Agent group availability.", e);
            throw e;
        }
    } // checkAgentGroup

    /**
     * Register Agent Instance using REST Api, unless it is already registered
     *
     * @throws Exception if the registration fails
     */
    @Override
    void registerAgentInstance() throws Exception {
        try {
            // Depends on checkAgentGroup having run first; otherwise the flag is still false and a
            // new instance is always registered.
            if (!skipAgentRegistration) {
                LOGGER.log(Level.INFO, "Making call to register new agent instance ...");
                System.out.println("Making call to register new agent instance ...");
                RESTCallsToICS.callRESTClient("register_agent");
            } else {
                LOGGER.log(Level.INFO, "Agent instance is already available. No need of agent registration");
                System.out.println("Agent instance is already available. No need of agent registration");
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Error Occurred while Registering Agent.", e);
            System.out.println("Agent Installation Failed !!! Error Occurred while Registering Agent.");
            throw e;
        }
    } //registerAgentInstance

    /**
     * Checks the type of agent using REST Api
     *
     * @throws Exception if the check fails
     */
    @Override
    void icsPlatformCheck() throws Exception {

        LOGGER.log(Level.INFO, "Making call to check ics_compute type ...");
        System.out.println("Making call to check ics_compute type ...");

        try {
            // Any failure of this call is logged, printed and rethrown, which stops the install.
            RESTCallsToICS.callRESTClient("ics_compute");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "Agent Installation Failed !!! Error occurred while checking ics_compute type.", e);
            System.out.println("Agent Installation Failed !!! Error occurred while checking ics_compute type.");
            throw e;
        }

    } // icsPlatformCheck

    /**
     * Update AgentConfigurationProfile.cfg with Agent configuration details.
     *
     * @throws Exception
     */
    @Override
    void updateAgentProperties() throws Exception {
        LOGGER.log(Level.INFO, "Updating Agent with configuration details ...");
        System.out.println("Updating Agent with configuration details ...");

        Properties props = new Properties();
        // toUri never returns null, so the existing file is always loaded, and a missing file
        // makes the FileReader throw.
        URI fileUrl = Paths.get(InstallerUtils.getAgentConfigFileLocation()).toUri();
        if (fileUrl != null) {
            try  (final FileReader reader = new FileReader(new File(fileUrl))) {
                // Existing keys in the file are kept; only the keys put below are overwritten.
                props.load(reader);
            } catch (IOException e) {
                throw e;
            }
        }

        // ICS_URL is the normalized form produced by validateICS_URL.
        props.put("icsRESTBaseURI", ICS_URL);
        props.put("namespace", AGENT_DEFINITION );
        // These checks only test for null, so an empty proxy host or port is still written.
        if (PROXY_HOSTNAME != null)
        {
            props.put("proxy_host", PROXY_HOSTNAME);
        }
        if (PROXY_PORT != null)
        {
            props.put("proxy_port", PROXY_PORT);
        }
        // Either the generated ID or the one reused by checkAgentGroup.
        props.put(InstallerConstants.CPI_AGENT_INSTANCE_PROP, AGENT_ID);
        props.put("onPremiseAgentVersion", AGENT_VERSION);
        props.put("icsPlatform", "ExternalCompute");


        // Fix Proxy/Nonproxy details
        if( isValid(PROXY_HOSTNAME) && isValid(PROXY_PORT) ) {
            if( isValid(PROXY_USERNAME) && isValid(PROXY_PASSWORD) ) {
                // Agent connecting to OIC with authenticating proxy
                props.put("authenticatedProxy", "true");
            } else {
                // Agent connecting to OIC with non authenticating proxy
                props.put("authenticatedProxy", "false");
            }
            // Updating NonProxyhosts only when specified in InstallerProfile.cfg file
            if( isValid(PROXY_NON_PROXY_HOSTS) ) {
                // Without configured non-proxy hosts, any value already in the file is left as it
                // was.
                props.put("proxy_nonProxyHosts", PROXY_NON_PROXY_HOSTS);
            }

        } else {

            // If no proxy is provided then agent won't have authenticating proxy
            props.put("authenticatedProxy", "false");

            // Without a proxy, the non proxy hosts are cleared
            props.put("proxy_nonProxyHosts", "");
        }

        // FileWriter replaces the file; store writes the comment Updated, a timestamp line and
        // then the keys in no fixed order.
        Writer writer = new BufferedWriter(new FileWriter(InstallerUtils.getAgentConfigFileLocation()));
        props.store(writer, "Updated");

        writer.flush();
        writer.close();
    } // updateAgentProperties

    /**
     * Acquire AgentAPP ID and passPhrase using REST Api
     * Store the Password and ID in Credential store
     *
     * @throws Exception
     */
    @Override
    void storeAgentAppIdCredentials() throws Exception {
        System.out.println("Making call for getting agent app id & keys...");
        LOGGER.log(Level.INFO, "Making call for getting agent app id & keys...");

        Properties keys = null;
        try {
            try {
                // The agent_appid call must run before getKey, whose Properties carry the Base64
                // IV and secret key used below.
                RESTCallsToICS.callRESTClient("agent_appid");
                keys = RESTCallsToICS.getKey();
            } catch (Exception e) {
                System.out.println("Agent Installation Failed !!! Error occurred while getting agent app id & keys.");
                LOGGER.log(Level.SEVERE,
                        "Agent Installation Failed !!! Error occurred while getting agent app id & keys.", e);
                throw e;
            }

            // The app id response is read from the shared configuration properties.
            String omsInfoResponse = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.OMS_INFO);
            // A missing key set or an empty response stops the install here, and the outer catch
            // then deletes the agent instance.
            if( omsInfoResponse.isEmpty() || keys == null) {
                LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! OmsInfo response is not valid.");
                System.out.println("Agent Installation Failed !!! Info received from OIC is not valid.");
                throw new Exception("Agent Installation Failed !!! Failed while retrieving agent app id.");
            } else {
                LOGGER.log(Level.INFO, "OmsInfo Response Received.");
            }

            ObjectMapper mapper = new ObjectMapper();
            JsonNode node = null;
            Map cred = new HashMap();
            try {
                // The response must be JSON with userName and password fields; if either is
                // missing, get returns null and asText throws, which the catch below turns into
                // the credential store failure.
                node = mapper.readTree(omsInfoResponse);
                cred.put("username", node.get("userName").asText());
                cred.put("password", node.get("password").asText());
                // The same agent/cert/agentstore.caks path whose presence installCheck treats as
                // already installed, but resolved from the agent home system property.
                String caksFilePath = Paths.get(System.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP),
                        "agent", "cert", "agentstore.caks").toAbsolutePath().normalize().toString();

                // Initialize with keys
                byte[] initializationVector = Base64.getDecoder().decode(keys.getProperty(InstallerConstants.IV_STRING));
                SecretKey secretKey = new SecretKeySpec(Base64.getDecoder().decode(keys.getProperty(InstallerConstants.SECRET_KEY)), "AES");
                // The store must be initialized with path, IV and key before any credentials are
                // stored.
                FileBasedCredentialStoreManagerUsingAES.getInstance().init(caksFilePath, initializationVector,secretKey);

                CredentialStoreFrameworkWrapper storeWrapper =new CredentialStoreFrameworkWrapperImpl();
                storeWrapper.storeCSFCredentials("oracle.agent", "AGENT_APPID", cred, true);
                // The same credential map is also handed to a class in the parent class loader.
                copyAppIdCredentialsInParentContext(cred);

                // Proxy credentials go into the store only when both username and password are
                // set.
                if ((isValid(PROXY_USERNAME)) && (isValid(PROXY_PASSWORD))) {
                    Map<String, String> proxyCred = new HashMap<>();
                    proxyCred.put("username", PROXY_USERNAME);
                    proxyCred.put("password", PROXY_PASSWORD);
                    storeWrapper.storeCSFCredentials("oracle.agent.proxy", "AGENT_PROXY_APPID", proxyCred, true);
                }
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Failed to initialize the credential store.", exp);
                System.out.println("Agent Installation Failed !!! Failed to initialize the credential store.");
                // The original exception is logged, but the caller gets a new exception that
                // carries only the generic message.
                throw new Exception("Agent Installation Failed !!! Failed to initialize the credential store.");
            }
        } catch (Exception excep) {
            // Any failure in this method, including the REST calls, removes the agent instance; if
            // that deletion throws, its exception replaces this one.
            deleteAgentInstance();
            throw excep;
        }

    } // storeAgentAppIdCredentials

    private static void copyAppIdCredentialsInParentContext(Map creds)
    {
        try {
            // The class is loaded through the parent of the context class loader, and the public
            // static field credentials is set with a null target.
            ClassLoader parentLoader = Thread.currentThread().getContextClassLoader().getParent();
            Class cls = parentLoader.loadClass("oracle.cloud.cpi.agent.CpiAgentAppIdStore");
            Field field = cls.getField("credentials");
            // Every failure is swallowed, including a missing class or field or a null parent
            // loader, so credential storage never fails because of this step.
            field.set(null, creds);
        } catch (Exception e) {
            // Best effort; failures are ignored
        }
    }

    /**
     * Delete the Agent using REST Api.
     * This will be called upon any failure during the Installation Process
     *
     * @throws Exception
     */
    private void deleteAgentInstance() throws Exception {
        try {
            System.out.println("Initiating agent instance cleanup due to installation failure.");
            // Deletes the instance under the current AGENT_ID, which is the reused existing ID
            // when checkAgentGroup found one.
            RESTCallsToICS.deleteAgentInstance(AGENT_ID);
            System.out.println("Agent deleted successfully.");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error Occurred While deleting agent.", e);
            System.out.println("Error Occurred While deleting agent.");
            System.out.println("User need to manually login into OIC, delete registered agent and re-initiate agent installation.");
            // The delete error is logged at INFO level and rethrown, so the caller sees it instead
            // of the original install failure.
            throw e;
        }
    } // deleteAgentInstance
}
