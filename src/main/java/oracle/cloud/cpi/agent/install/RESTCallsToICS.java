/*
 * Makes the installer's calls to the integration server at the configured ICS_URL: certificate
 * import, version and app-id lookups, agent registration, compute-type check, secret-key fetch,
 * instance deletion, agent-group and environment queries, agent zip download and instance version
 * update. Each HTTP call builds its URL from ICS_URL plus a path constant and creates a new
 * JerseyClientEx. That client gets either the configured credentials or a caller's map keyed
 * "username" and "password", and it replaces the one held in the static field. Results come back
 * as return values or as side effects on AgentInstaller and the shared InstallerConfigEnum
 * properties.
 */
package oracle.cloud.cpi.agent.install;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RESTCallsToICS {

    /**
     * Overwritten by every call, so it refers only to the client of the most recent call.
     */
    private static JerseyClientEx jerseyClientEx = null;

    /**
     * Matches the command string exactly; an unrecognised command does nothing, and a null command
     * throws NullPointerException.
     */
    public static void callRESTClient(String command) throws Exception {

        if (command.equals("cert")) {

            CertDownloader.certExtract(InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL).replace("https://", ""),
                               InstallerUtils.getKeyStoreLocation(),
                               System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"));

        } else if (command.equals("ics_version")) {

            String url =
                InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.ICS_VERSION_URI;

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("accept", MediaType.APPLICATION_JSON);

            jerseyClientEx = new JerseyClientEx(url, headers, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME),
                                                       InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));
            String responseStr = jerseyClientEx.get_REST(String.class);

            // Reads the value of the last "version" key by offset: the 10 skips the seven letters
            // plus the three characters ":". For {"version":"1.2.3"} the key starts at 2, so
            // startIndex is 12; the next quote is five characters on, giving endIndex 17 and the
            // value 1.2.3. Whitespace around the colon would shift the offset.
            int startIndex = responseStr.lastIndexOf("version") + 10;
            int endIndex = startIndex + responseStr.substring(startIndex).indexOf("\"");

            String version = responseStr.substring(startIndex, endIndex);

            AgentInstaller.setAgentVersion(version);

        } else if (command.equals("agent_appid")) {

            String url =
                InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.OMSINFO_URI;

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("accept", MediaType.APPLICATION_JSON);

            jerseyClientEx = new JerseyClientEx(url, headers, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME),
                                                       InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));
            String response = jerseyClientEx.get_REST(String.class);

            // Success is a substring test on the body, and the whole response text, not a parsed
            // field, is stored under OMS_INFO.
            if (!response.contains("SUCCESS")) {
                throw new Exception("Agent AppId retrieval failed");
            }

            InstallerConfigEnum.INSTANCE.getProperties().put(InstallerConstants.OMS_INFO,
                                                response);

        } else if (command.equals("register_agent")) {

            // The version read here is the one the ics_version command passes to
            // AgentInstaller.setAgentVersion.
            String id = AgentInstaller.getAgentId();
            String agentDefinition = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.AGENT_DEFINITION);
            String name = AgentInstaller.getAgentName();
            String version = AgentInstaller.getAgentVersion();

            ObjectNode node = JsonNodeFactory.instance.objectNode();
            node.put("id", id);
            node.put("name", name);
            node.put("agentDefinition", agentDefinition);
            node.put("version", version);

            String input = node.toString();

            String url =
                InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.AGENT_INSTANCE_URI;

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("accept", MediaType.APPLICATION_JSON);
            headers.put("agentTransport", "aq");

            jerseyClientEx = new JerseyClientEx(url, headers, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME),
                                                       InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));
            String responseStr = jerseyClientEx.post_JSON(input);

            // post_JSON yields "200" only for status 200, so a 201 or an error status throws here
            // with the response body in the message.
            if (!responseStr.equals("200")) {
                throw new Exception("Agent registration failed. " +
                                                        responseStr);
            }

        } else if (command.equals("ics_compute")) {

            String url =
                InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.ICS_COMPUTE_URI;

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("accept", MediaType.APPLICATION_JSON);
            headers.put("agentTransport", "aq");

            jerseyClientEx = new JerseyClientEx(url, headers, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME),
                                                       InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));
            String responseStr = jerseyClientEx.get_REST(String.class);

            // The body text is searched for these codes as substrings, and a body that passes goes
            // to AgentInstaller unchanged.
            if (responseStr.contains("407") ||
                responseStr.contains("401") ||
                responseStr.contains("403") ||
                responseStr.contains("404")) {
                throw new Exception("Call to check ics_compute type returned 4xx response. Agent installation failed.");

            }
                AgentInstaller.setCOMPUTE(responseStr);
        }

    }

    /**
     * Fetches the secret key and IV for the current agent id and returns them as two properties. A
     * non-2xx status makes get_REST throw a JAX-RS WebApplicationException rather than these
     * messages. A parse failure is wrapped, and a missing secretKey or ivString field makes
     * node.get return null, so the call fails with NullPointerException.
     */
    public static Properties getKey()
        throws Exception {

        Properties props = new Properties();
        String url =
            InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.AGENT_INSTANCE_URI;


        String id = AgentInstaller.getAgentId();
        url = url + "/" + id + "/" + InstallerConstants.SECRET_KEY_PATH;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("accept", MediaType.APPLICATION_JSON);

        jerseyClientEx = new JerseyClientEx(url, headers, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME),
                                                   InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));

        String jsonString = jerseyClientEx.get_REST(String.class);
        ObjectMapper objMapper = new ObjectMapper();
        if (jsonString != null && (!jsonString.isEmpty())) {
            try {
                JsonNode node = objMapper.readTree(jsonString);
                props.setProperty(InstallerConstants.SECRET_KEY, node.get("secretKey").asText());
                props.setProperty(InstallerConstants.IV_STRING, node.get("ivString").asText());
                return props;
            } catch (IOException e) {
                throw new Exception("/key endpoint returned a null or empty response.",e);
            }
        }
        else {
            throw new Exception("/key endpoint returned a null or empty response.");
        }

    }

    /**
     * Deletes through the shared builder, so this header map is sent, and the response is not
     * checked.
     */
    public static void deleteAgentInstance(String agentInstanceID)
        throws Exception {
        String url =
            InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.AGENT_INSTANCE_URI;
        url = url + "/" + agentInstanceID;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("accept", MediaType.TEXT_PLAIN);

        jerseyClientEx = new JerseyClientEx(url, headers, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME),
                                                   InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));

        jerseyClientEx.delete_REST();
    }

    /**
     * Returns the agent group's raw body without parsing it.
     */
    public static String getAgentGroupDetails()
        throws Exception {

        String url =
            InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.AGENT_DEFINITION_URI +
                          "/" + InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.AGENT_DEFINITION);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("accept", MediaType.APPLICATION_JSON);
        headers.put("agentTransport", "aq");

        jerseyClientEx = new JerseyClientEx(url, headers, InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME),
                                                   InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD));
        String responseStr = jerseyClientEx.get_REST(String.class);
        return responseStr;
    }

    /**
     * credentials is a raw map read with the keys "username" and "password". Asking for
     * Response.class returns error statuses as a response instead of throwing, and only an exact
     * 200 is accepted, so even 204 throws. Returns version and buildLabel in that order; if
     * parsing fails, the trace is printed and the array comes back with null entries.
     */
    public static String[] getOICEnvironmentDetails(Map credentials) {
        String url =
            InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.ICS_VERSION_URI;
        String env[] = new String[2];
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("accept", MediaType.APPLICATION_JSON);

        jerseyClientEx =
                   new JerseyClientEx(url, headers, (String)credentials.get("username"), (String)credentials.get("password"));
        Response response = jerseyClientEx.get_REST(Response.class);
        if(response.getStatus() == Response.Status.OK.getStatusCode())  {
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode node = mapper.readValue(response.readEntity(InputStream.class), JsonNode.class);
                env[0] = node.get("version").asText();
                env[1] = node.get("buildLabel").asText();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return env;
        } else {
            throw new RuntimeException("Unable to obtain OIC Environment details. Response code is " + response.getStatus() + ". Error reported is " +
                                       response.getStatusInfo());
        }
    }

    /**
     * A null credentials map falls back to the configured user and password, and a 200 body is
     * returned as plain text.
     */
    public static String getOICAgentEnvironmentDetails(Map credentials) {
        String version = null;
        String url =
            InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.AGENT_VERSION_URI;
        if(credentials == null) {
            String icsuser = InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_USERNAME);
            String icspassword =
                InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_PASSWORD);
            credentials = new HashMap<String, String>();
            credentials.put("username", icsuser);
            credentials.put("password", icspassword);
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("accept", MediaType.APPLICATION_JSON);

        jerseyClientEx =
                   new JerseyClientEx(url, headers, (String)credentials.get("username"), (String)credentials.get("password"));
        Response response = jerseyClientEx.get_REST(Response.class);
        if(response.getStatus() == Response.Status.OK.getStatusCode())  {
            version = response.readEntity(String.class);
            return version;
        } else {
            throw new RuntimeException("Unable to obtain Agent Environment details. Response code is " + response.getStatus() + ". Error reported is " +
                                       response.getStatusInfo());
        }
    }

    /**
     * Writes the body to oic_connectivity_agent.zip in the current working directory, replacing
     * any existing file. Returns the first Content-MD5 header value, or null when there is none,
     * and credentials must not be null.
     */
    public static String downloadAgentZip(Map<String, String> credentials) {
        String url =
            InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.AGENT_DOWNLOAD_URI;

        jerseyClientEx =
                new JerseyClientEx(url, credentials.get("username"), credentials.get("password"));
        // Response.class returns the response for any status, so the status test below decides
        // success.
        Response response = jerseyClientEx.getGeneric(Response.class);
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            InputStream in = response.readEntity(InputStream.class);
            File newFile = new File("oic_connectivity_agent.zip");

            try {
                Files.copy(in, newFile.toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return response.getHeaders().get("Content-MD5") != null ? (String) response.getHeaders().get("Content-MD5").get(0) : null;
        } else {
            throw new RuntimeException("Unable to download required Connectivity Agent artifacts for upgrade. Response code is " +
                                       response.getStatus() + ". Error reported is " + response.getStatusInfo());
        }
    }

    public static void updateAgentInstanceVersion(Map credentials, String version) {
        Class cpiUtilsClass = null;
        String instanceId = null;
        String agentGroupId = null;

        try {
            // Loads the class through the thread's context loader without initialising it, then
            // calls two static no-argument methods by reflection. Any failure, including a missing
            // class or method, is rethrown wrapped in RuntimeException.
            cpiUtilsClass =
                    Class.forName("oracle.cloud.cpi.agent.util.CpiUtils", false,
                                  Thread.currentThread().getContextClassLoader());
            Method m =
                cpiUtilsClass.getMethod("getAgentInstanceId");
            instanceId = (String)m.invoke(null);
            m =
                cpiUtilsClass.getMethod("getNamespace");
            agentGroupId = (String)m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);

        }

        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("id", instanceId);
        node.put("agentDefinition", agentGroupId);
        // The version is sent with a "U" suffix, so "1.2.3" becomes "1.2.3U".
        node.put("version", version + "U");

        String input = node.toString();

        String url =
            InstallerConfigEnum.INSTANCE.getValue(InstallerConstants.ICS_URL) + InstallerConstants.AGENT_INSTANCE_URI;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("accept", MediaType.APPLICATION_JSON);

        jerseyClientEx =
                   new JerseyClientEx(url, headers, (String)credentials.get("username"), (String)credentials.get("password"));
        Response response = null;
        // The finally block closes the response both on success and when a non-200 status throws.
        try {
            response = jerseyClientEx.put_JSON(input);
            if(response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new RuntimeException("Failed to update Agent instance version info. Response code is " +
                                           response.getStatus() + ". Error reported is " + response.getStatusInfo());
            }
        } finally {
            if(response != null) {
                response.close();
            }
        }
    }

}
