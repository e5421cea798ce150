/*
 * Runs the connectivity agent's self-upgrade and keeps the agent's stored app-id credentials in
 * step with the service. runPatcher loads app-id credentials into the static cred map and starts
 * the version scheduler. DownloadTask later reads that map through getOICCredentials and reaches
 * the shared patcherSchedulerManager to chain into the upgrade scheduler. syncAgent loads ICS
 * credentials instead and copies them into the installer properties. It then fetches app-id keys
 * over REST and writes the OMS user and password into an AES file credential store. Credentials
 * must be loaded by runPatcher or syncAgent before getOICCredentials returns anything but null.
 */
package oracle.cloud.cpi.agent.install;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;
import oracle.tip.adapter.fw.security.FileBasedCredentialStoreManagerUsingAES;

public class AgentPatcher {

    /**
     * Prepended to upgrade log messages, here and in DownloadTask, so that upgrade entries can be
     * picked out of the log.
     */
    public static final String PATCHER_LOGGER_PREFIX = "[UPGRADE] ";

    /**
     * File-backed upgrade logger, built once when this class initializes; DownloadTask logs
     * through it.
     */
    public static final Logger PATCHER_LOGGER = AgentPatcherUtils.getAgentPatcherLogger();
    private static final Logger LOGGER = Logger.getLogger(AgentPatcher.class.getName());
    /**
     * Holds whichever map setOICCredentials loaded last: app-id credentials after runPatcher, ICS
     * credentials after syncAgent; null until one of them runs.
     */
    private static Map<String, String> cred = null;
    private static volatile boolean restart = false;
    private static volatile String oldVersion = null;
    private static volatile String newVersion = null;

    /**
     * Shared with DownloadTask, which uses it directly to start the upgrade scheduler and to
     * re-schedule failed downloads.
     */
    static PatcherSchedulerManager patcherSchedulerManager = new PatcherSchedulerManager();

    /**
     * Credentials are loaded before the scheduler starts so that the download step can pass them
     * to the REST download.
     */
    public static void runPatcher(boolean isCommandLine) {
        setOICCredentials(false);
        VersionTaskScheduler scheduler = patcherSchedulerManager.getVersionTaskScheduler();
        scheduler.start();
    }

    /**
     * Stops the version, upgrade and download schedulers in that order, then drops the shared
     * manager reference.
     */
    public static void stopPatcher() {
        patcherSchedulerManager.createVersionTaskScheduler().stop();
        patcherSchedulerManager.createUpgradeTaskScheduler().stop();
        patcherSchedulerManager.createDownloadTaskScheduler().stop();
        patcherSchedulerManager = null;
    }

    /**
     * A true flag invokes CpiUtils.getICSCredentials and false invokes getAgentAppIdCredentials,
     * both found through the context class loader. Any reflection failure becomes a
     * RuntimeException and leaves cred as it was.
     */
    private static void setOICCredentials(boolean flag) {
        if (flag) {
            Class cpiUtilsClass = null;
            try{
                cpiUtilsClass = Class.forName("oracle.cloud.cpi.agent.util.CpiUtils", false, Thread.currentThread().getContextClassLoader());
                Method m = cpiUtilsClass.getMethod("getICSCredentials");
                cred = (Map) m.invoke(null);

            } catch(Exception e){
                throw new RuntimeException(e);
            }
        } else {
            Class cpiUtilsClass = null;
            try{
                cpiUtilsClass = Class.forName("oracle.cloud.cpi.agent.util.CpiUtils", false, Thread.currentThread().getContextClassLoader());
                Method m = cpiUtilsClass.getMethod("getAgentAppIdCredentials");
                cred = (Map) m.invoke(null);

            } catch(Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    public static Map getOICCredentials() {
        return cred;
    }

    /**
     * Writes the public static restart field of CpiAgentAppIdStore as loaded by the parent of the
     * context class loader, then stops the patcher. Because both steps share one try, a failed
     * lookup also skips stopPatcher, and the exception is dropped.
     */
    public static void setRestart(boolean flag) {
        try {
            ClassLoader parentLoader = Thread.currentThread().getContextClassLoader().getParent();
            Class cl = parentLoader.loadClass("oracle.cloud.cpi.agent.CpiAgentAppIdStore");
            Field f = cl.getField("restart");
            f.set(null, flag);
            AgentPatcher.stopPatcher();
        } catch (Exception e) {
        }
    }

    public static boolean isRestart() {
        return restart;
    }

    public static String getOldVersion() {
        return oldVersion;
    }

    public static void setOldVersion(String oldVersion) {
        AgentPatcher.oldVersion = oldVersion;
    }

    public static String getNewVersion() {
        return newVersion;
    }

    public static void setNewVersion(String newVersion) {
        AgentPatcher.newVersion = newVersion;
    }

    /**
     * Order matters: ICS credentials must sit in the installer properties under oic_USER and
     * oic_PASSWORD before the app-id REST call. A map missing either key makes Properties.put
     * throw NullPointerException.
     */
    public static void syncAgent() {
        setOICCredentials(true);
        InstallerConfigEnum.INSTANCE.getProperties().put(InstallerConstants.ICS_USERNAME, cred.get("username"));
        InstallerConfigEnum.INSTANCE.getProperties().put(InstallerConstants.ICS_PASSWORD, cred.get("password"));
        try {
            storeAgentAppIdCredentials();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys come from the REST call; the username and password come from the OMS_INFO JSON in the
     * installer config.
     */
    private static void storeAgentAppIdCredentials() throws Exception {
        Properties keys = null;
        Class cpiUtilsClass = null;
        String instanceid = null;

        // A failure to read the instance id is only printed, and the REST call below still runs.
        try{
            cpiUtilsClass = Class.forName("oracle.cloud.cpi.agent.util.CpiUtils", false, Thread.currentThread().getContextClassLoader());
            Method m = cpiUtilsClass.getMethod("getAgentInstanceId");
            instanceid = (String) m.invoke(null);
            AgentInstaller.setAgentId(instanceid);
        } catch(Exception e){
            e.printStackTrace();
        }

        // A REST failure is logged and rethrown, and syncAgent wraps it in a RuntimeException.
        try {
            RESTCallsToICS.callRESTClient("agent_appid");
            keys = RESTCallsToICS.getKey();
        } catch (Exception e) {
            System.out.println("Agent Installation Failed !!! Error occurred while getting agent app id & keys.");
            LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Error occurred while getting agent app id & keys.", e);
            throw e;
        }

        String omsInfoResponse = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.OMS_INFO);
        // Nothing is stored, and no error is raised, when OMS_INFO is empty or no keys came back.
        if (!omsInfoResponse.isEmpty() && keys != null) {
            // the response carries credentials, so its content is not logged
            LOGGER.log(Level.INFO, "OmsInfo Response received.");
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode node = mapper.readTree(omsInfoResponse);
                // This local map shadows the static cred field, which stays unchanged.
                Map cred = new HashMap();
                cred.put("username", node.get("userName").asText());
                cred.put("password", node.get("password").asText());

                String caksFilePath = Paths.get(System.getProperty(InstallerConstants.AGENT_HOME_SYS_PROP), "agent", "cert", "agentstore.caks").toAbsolutePath().normalize().toString();
                // Both the IV and the AES key arrive Base64-encoded in the returned properties
                // under ivString and secretKey.
                byte[] initializationVector = Base64.getDecoder().decode(keys.getProperty(InstallerConstants.IV_STRING));
                SecretKey secretKey = new SecretKeySpec(Base64.getDecoder().decode(keys.getProperty(InstallerConstants.SECRET_KEY)), "AES");

                // The store must be initialised with the file, IV and key before the wrapper
                // writes the map under oracle.agent / AGENT_APPID.
                FileBasedCredentialStoreManagerUsingAES.getInstance().init(caksFilePath, initializationVector, secretKey);
                CredentialStoreFrameworkWrapper wrapper = new CredentialStoreFrameworkWrapperImpl();
                wrapper.storeCSFCredentials("oracle.agent", "AGENT_APPID", cred, true);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Agent Installation Failed !!! Failed to initialize the credential store.", exp);
                System.out.println("Agent Installation Failed !!! Failed to initialize the credential store.");
            }
        }
    }    
}
