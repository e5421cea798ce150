/*
 * Wraps a Jersey client for calls to a single URL, with an SSL context built from the installer
 * key store and timeouts read from system properties or defaults. Each constructor builds the
 * client, creates a target for the URL and one shared Invocation.Builder, and registers Basic
 * authentication on the client before the target is made when a user is given. getGeneric, get_XML
 * and delete_REST reuse that builder, so they carry the constructor's headers and accept type.
 * get_REST and the put and post methods start a fresh request from the target with their own media
 * type.
 */
package oracle.cloud.cpi.agent.install;

import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

public class JerseyClientEx {
    private WebTarget webResource;
    private Client client;
    private Invocation.Builder builder;
    /**
     * The static block fills both paths once, when the class loads, with the same location, so one
     * store supplies both the client certificate and the trusted certificates.
     */
    private static String truststore_path = null;
    private static final String truststore_password = "changeit";
    private static String keystore_path = null;
    private static final String keystore_password = "changeit";

    static {
        truststore_path = InstallerUtils.getKeyStoreLocation();
        keystore_path = truststore_path;

    }


    /**
     * Sends and accepts JSON, and adds each header whose value is not null while skipping null
     * values. Only this constructor turns off Jersey's feature auto-discovery, and it never sets
     * Basic authentication.
     */
    public JerseyClientEx(String url, Map<String, String> headers) {
        ClientConfig config = new ClientConfig();
        config =
            config.property(ClientProperties.CONNECT_TIMEOUT, getConnectTimeout());
        config =
            config.property(ClientProperties.READ_TIMEOUT, getReadTimeout());
        config = config.property(ClientProperties.FEATURE_AUTO_DISCOVERY_DISABLE, Boolean.TRUE);
        client =
            ClientBuilder.newBuilder().sslContext(getSSLContext()).hostnameVerifier(getHostnameVerifier()).withConfig(config).build();
        webResource = client.target(url);
        builder = webResource.request(MediaType.APPLICATION_JSON);
        builder.accept(MediaType.APPLICATION_JSON);

        if (headers != null && headers.size() > 0) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                if (value != null) {
                    builder.header(name, value);
                }
            }
        }

    }

    /**
     * A null or empty user leaves the client without credentials; otherwise Basic authentication
     * is registered.
     */
    public JerseyClientEx(String url, Map<String, String> headers,
                        String user, String password) {
        ClientConfig config = new ClientConfig();
        config =
            config.property(ClientProperties.CONNECT_TIMEOUT, getConnectTimeout());
        config =
            config.property(ClientProperties.READ_TIMEOUT, getReadTimeout());
        client =
            ClientBuilder.newBuilder().sslContext(getSSLContext()).hostnameVerifier(getHostnameVerifier()).withConfig(config).build();
        // This runs before client.target, so the feature is already in the client configuration
        // when the target is created.
        if(user != null && !user.isEmpty()) {
            setUsernamePassword(user, password);
        }

        webResource = client.target(url);
        builder = webResource.request(MediaType.APPLICATION_JSON);
        builder.accept(MediaType.APPLICATION_JSON);

        if (headers != null && headers.size() > 0) {
            for (String name : headers.keySet()) {
                String value = headers.get(name);
                if (value != null) {
                    builder.header(name, value);
                }
            }
        }
    }

    /**
     * Accepts any media type and takes no extra headers.
     */
    public JerseyClientEx(String url, String user, String password) {
        ClientConfig config = new ClientConfig();
        config =
            config.property(ClientProperties.CONNECT_TIMEOUT, getConnectTimeout());
        config =
            config.property(ClientProperties.READ_TIMEOUT, getReadTimeout());
        client =
            ClientBuilder.newBuilder().sslContext(getSSLContext()).hostnameVerifier(getHostnameVerifier()).withConfig(config).build();
        if(user != null && !user.isEmpty()) {
            setUsernamePassword(user, password);
        }

        webResource = client.target(url);
        builder = webResource.request("*/*");
        builder.accept("*/*");
    }

    /**
     * With Response.class the caller gets the response whatever its status; for other types JAX-RS
     * throws on a non-2xx status.
     */
    public <T> T getGeneric(Class<T> responseType) {

        return builder.get(responseType);

    }

    public <T> T get_XML(Class<T> responseType) {


        return builder.get(responseType);
    }

    /**
     * Builds a new JSON request from the target instead of using the shared builder, so the
     * constructor's headers are not part of it, while authentication registered on the client
     * still applies.
     */
    public <T> T get_REST(Class<T> responseType) {
        return webResource.request(MediaType.APPLICATION_JSON).get(responseType);
    }

    public Response put_JSON(String jsonData) {
        Response clientResponse = webResource.request(MediaType.APPLICATION_JSON).put(Entity.entity(jsonData, MediaType.APPLICATION_JSON_TYPE));
        return clientResponse;
    }


    public void put_XML(String xmlData) {

        webResource.request(MediaType.APPLICATION_XML).put(Entity.entity(xmlData, MediaType.APPLICATION_XML_TYPE));
    }

    /**
     * Returns the text "200" only for status 200; any other status, including 201, returns the
     * response body, and callers compare the result against "200".
     */
    public String post_JSON(String jsonData) {


        Response clientResponse = webResource.request(MediaType.APPLICATION_JSON).post(Entity.entity(jsonData, MediaType.APPLICATION_JSON_TYPE));
        if (clientResponse.getStatus() != 200) {
            return clientResponse.readEntity(String.class);
        }
        return String.valueOf(clientResponse.getStatus());
    }


    public void post_XML(String xmlData) {

        webResource.request(MediaType.APPLICATION_XML).post(Entity.entity(xmlData, MediaType.APPLICATION_XML_TYPE));
    }

    public void close() {
        if (client != null)
            client.close();
    }

    public void setUsernamePassword(String username, String password) {

        HttpAuthenticationFeature authFeature =
            HttpAuthenticationFeature.basic(username, password);
        client.register(authFeature);

    }

    private HostnameVerifier getHostnameVerifier() {

        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * If building a manager throws, the trace is printed and any manager not yet built stays null,
     * and SSLContext.init treats a null array as a request for the default managers. A
     * GeneralSecurityException makes this return null.
     */
    private SSLContext getSSLContext() {

        TrustManager[] mytm = null;
        KeyManager[] mykm = null;
        try {
            mytm = new TrustManager[] { new MyX509TrustManager(truststore_path, truststore_password.toCharArray()) };
            mykm = new KeyManager[] { new MyX509KeyManager(keystore_path, keystore_password.toCharArray())};

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        SSLContext ctx = null;

        try {
            ctx = SSLContext.getInstance("SSL");
            ctx.init(mykm, mytm, null);
        } catch (GeneralSecurityException e) {
        }
        return ctx;
    }

    /**
     * A non-empty property value is parsed as milliseconds, so "60000" gives 60000, and a
     * non-numeric value throws NumberFormatException; an absent or empty value gives the default.
     * getConnectTimeout follows the same rule.
     */
    public static int getReadTimeout() {
        String readTimeout = System.getProperty(InstallerConstants.AGENT_DEFAULT_READ_TIMEOUT);

        if(null != readTimeout && !readTimeout.isEmpty()) {
            return Integer.parseInt(readTimeout);
        }

        return InstallerConstants.AGENT_DEFAULT_READ_TIMEOUT_INT; // 4 mins
        
    }
    public static int getConnectTimeout() {
        String connectTimeout = System.getProperty(InstallerConstants.AGENT_DEFAULT_CONNECT_TIMEOUT);

        if(null != connectTimeout && !connectTimeout.isEmpty()) {
            return Integer.parseInt(connectTimeout);
        }
        
        return InstallerConstants.AGENT_DEFAULT_CONNECT_TIMEOUT_INT; // 30 sec
    }


    /**
     * Issues a delete command to the server without having/requiring a request
     * entity.
     *
     */
    public void delete_REST() {
        builder.delete();
    }

}
