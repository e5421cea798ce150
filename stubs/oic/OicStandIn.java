/*
 * Stand-in for Oracle Integration Cloud (OIC), which can't be had here: a small HTTPS server on
 * loopback that serves the REST paths that the agent installer and patcher call. Its settings come
 * from a properties file (stubs/oic-standin.properties); the registered agent instances, with their
 * keys and versions, are kept in memory while it runs.
 *
 * Start: java -cp "target/classes:target/agent/agenthome/lib/*" oic.OicStandIn stubs/oic-standin.properties
 */
package oic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.KeyGenerator;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import oracle.cloud.cpi.agent.install.InstallerConstants;

public class OicStandIn {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String NO_AGENT_VERSION = "1.0.0";

    private final Properties settings;
    private final Path settingsDir;
    private final List<String> groups;
    private final List<String> haGroups;
    /**
     * The app id user and password are drawn anew at each start, and registered instances live
     * only in memory. A restart therefore voids the credentials and keys handed out before it,
     * whereas OIC keeps registered agents across its restarts.
     */
    private final String appIdUser = "agent_appid_" + UUID.randomUUID().toString().substring(0, 8);
    private final String appIdPassword = UUID.randomUUID().toString();
    /** registered agent instances by id: id, name, agentDefinition, version, secretKey, ivString */
    private final Map<String, ObjectNode> instances = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();

    OicStandIn(Properties settings, Path settingsDir) {
        this.settings = settings;
        this.settingsDir = settingsDir;
        this.groups = Arrays.asList(settings.getProperty("groups", "").split("\\s*,\\s*"));
        this.haGroups = Arrays.asList(settings.getProperty("haGroups", "").split("\\s*,\\s*"));
    }

    public static void main(String[] args) throws Exception {
        Path settingsFile = Paths.get(args.length > 0 ? args[0] : "stubs/oic-standin.properties").toAbsolutePath();
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile)) {
            settings.load(in);
        }
        new OicStandIn(settings, settingsFile.getParent()).start();
    }

    void start() throws Exception {
        int port = Integer.parseInt(settings.getProperty("port"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("OIC stand-in listening on https://localhost:" + port);
    }

    private Path setting(String name) {
        String value = settings.getProperty(name, "").trim();
        return value.isEmpty() ? null : settingsDir.resolve(value);
    }

    /** The agent zip on offer, or null while there is none. */
    private Path offeredZip() {
        Path zip = setting("agentZip");
        return zip != null && Files.exists(zip) ? zip : null;
    }

    /** A self-signed certificate for localhost, made with the JDK's keytool when the keystore is missing. */
    private SSLContext sslContext() throws Exception {
        Path keystore = setting("keystore");
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "oic", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", new String(KEYSTORE_PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed to make " + keystore);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(factory.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"OIC\"");
                send(exchange, 401, "Unauthorized");
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String instancePath = InstallerConstants.AGENT_INSTANCE_URI + "/";
            if (method.equals("GET") && path.equals(InstallerConstants.ICS_VERSION_URI)) {
                ObjectNode env = mapper.createObjectNode();
                env.put("version", settings.getProperty("environmentVersion"));
                env.put("buildLabel", agentBuildLabel());
                send(exchange, 200, env.toString());
            } else if (method.equals("GET") && path.equals(InstallerConstants.AGENT_VERSION_URI)) {
                send(exchange, 200, agentBuildLabel());
            } else if (method.equals("GET") && path.startsWith(InstallerConstants.AGENT_DEFINITION_URI + "/")) {
                send(exchange, 200, agentGroup(path.substring(InstallerConstants.AGENT_DEFINITION_URI.length() + 1)));
            } else if (method.equals("POST") && path.equals(InstallerConstants.AGENT_INSTANCE_URI)) {
                registerInstance(exchange);
            } else if (method.equals("PUT") && path.equals(InstallerConstants.AGENT_INSTANCE_URI)) {
                JsonNode update = mapper.readTree(exchange.getRequestBody());
                ObjectNode instance = instances.get(update.path("id").asText());
                if (instance == null) {
                    send(exchange, 404, "Agent instance " + update.path("id").asText() + " does not exist");
                } else {
                    instance.put("version", update.path("version").asText());
                    send(exchange, 200, "{\"id\":\"" + instance.get("id").asText() + "\"}");
                }
            } else if (method.equals("DELETE") && path.startsWith(instancePath)) {
                String id = path.substring(instancePath.length());
                send(exchange, instances.remove(id) == null ? 404 : 200, id);
            } else if (method.equals("GET") && path.startsWith(instancePath)
                    && path.endsWith("/" + InstallerConstants.SECRET_KEY_PATH)) {
                ObjectNode instance = instances.get(path.substring(instancePath.length(),
                        path.length() - InstallerConstants.SECRET_KEY_PATH.length() - 1));
                if (instance == null) {
                    send(exchange, 404, "Agent instance does not exist");
                } else {
                    ObjectNode key = mapper.createObjectNode();
                    key.set(InstallerConstants.SECRET_KEY, instance.get(InstallerConstants.SECRET_KEY));
                    key.set(InstallerConstants.IV_STRING, instance.get(InstallerConstants.IV_STRING));
                    send(exchange, 200, key.toString());
                }
            } else if (method.equals("GET") && path.equals(InstallerConstants.OMSINFO_URI)) {
                ObjectNode info = mapper.createObjectNode();
                info.put("status", "SUCCESS");
                info.put("userName", appIdUser);
                info.put("password", appIdPassword);
                send(exchange, 200, info.toString());
            } else if (method.equals("GET") && path.equals(InstallerConstants.ICS_COMPUTE_URI)) {
                send(exchange, 200, settings.getProperty("compute"));
            } else if (method.equals("GET") && path.equals(InstallerConstants.AGENT_DOWNLOAD_URI)) {
                sendAgentZip(exchange);
            } else {
                send(exchange, 404, "Not found: " + method + " " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Either the OIC user from the settings, or the app id credentials handed out in OMSInfo. */
    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.equals(settings.getProperty("user") + ":" + settings.getProperty("password"))
                || credentials.equals(appIdUser + ":" + appIdPassword);
    }

    /** The build label in agenthome/version of the agent zip on offer, read at each request. */
    private String agentBuildLabel() throws IOException {
        Path zip = offeredZip();
        if (zip == null) {
            return NO_AGENT_VERSION;
        }
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            ZipEntry entry = zipFile.getEntry("agenthome/version");
            if (entry == null) {
                return NO_AGENT_VERSION;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8))) {
                return reader.readLine().trim();
            }
        }
    }

    private String agentGroup(String group) {
        ObjectNode node = mapper.createObjectNode();
        node.put("id", group);
        if (!groups.contains(group)) {
            node.put("retrieveStatus", "FAILURE");
            return node.toString();
        }
        node.put("isHAAware", String.valueOf(haGroups.contains(group)));
        ArrayNode members = mapper.createArrayNode();
        for (ObjectNode instance : instances.values()) {
            if (instance.get("agentDefinition").asText().equals(group)) {
                members.addObject().put("id", instance.get("id").asText()).put("version", instance.get("version").asText());
            }
        }
        node.put("agentInstanceCount", members.size());
        node.set("agentInstances", members);
        node.put("retrieveStatus", "SUCCESS");
        return node.toString();
    }

    private void registerInstance(HttpExchange exchange) throws Exception {
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        String group = request.path("agentDefinition").asText();
        if (!groups.contains(group)) {
            send(exchange, 400, "Agent group " + group + " does not exist");
            return;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        ObjectNode instance = mapper.createObjectNode();
        for (String field : new String[] { "id", "name", "agentDefinition", "version" }) {
            instance.put(field, request.path(field).asText());
        }
        instance.put(InstallerConstants.SECRET_KEY, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
        instance.put(InstallerConstants.IV_STRING, Base64.getEncoder().encodeToString(iv));
        instances.put(instance.get("id").asText(), instance);
        send(exchange, 200, "{\"id\":\"" + instance.get("id").asText() + "\"}");
    }

    private void sendAgentZip(HttpExchange exchange) throws Exception {
        Path zip = offeredZip();
        if (zip == null) {
            send(exchange, 404, "No agent zip is on offer");
            return;
        }
        byte[] bytes = Files.readAllBytes(zip);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        exchange.getResponseHeaders().add("Content-MD5", md5.toString());
        exchange.getResponseHeaders().add("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
