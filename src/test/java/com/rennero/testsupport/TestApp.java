package com.rennero.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.SetupConfig;

/**
 * The one shared test helper: a conf/ folder with its own in-memory SQL Server stand-in,
 * SQL on it, the real web.xml in an embedded Jetty, and HTTP requests with a session.
 * Surefire gives every test class its own JVM, so each class configures once.
 */
public final class TestApp {

    public static final String H2_FLAGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
            + ";IGNORE_CATALOGS=TRUE;DB_CLOSE_DELAY=-1"
            + ";INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo\\;RUNSCRIPT FROM 'classpath:/sqlserver-standin.sql'";

    private static Server server;
    private static String baseUrl;
    private static final UserStore users = new UserStore();
    private static String[] credentials;

    private TestApp() {
    }

    /** Writes conf/db_config.ini (BaseProduct RPOS7 unless a line says otherwise) and points the application at it. */
    public static File configure(String... iniLines) throws Exception {
        File conf = Files.createTempDirectory("conf").toFile();
        StringBuilder ini = new StringBuilder("ConnectionURL=jdbc:sqlserverstandin:h2:mem:" + UUID.randomUUID() + H2_FLAGS + "\n");
        boolean baseProductGiven = false;
        for (String line : iniLines) {
            ini.append(line).append('\n');
            baseProductGiven |= line.startsWith("BaseProduct=");
        }
        if (!baseProductGiven) {
            ini.append("BaseProduct=RPOS7\n");
        }
        Files.write(new File(conf, "db_config.ini").toPath(), ini.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("raymedi.app.path", conf.getAbsolutePath());
        System.setProperty("catalina.home", new File(conf, "tomcat").getAbsolutePath());
        SetupConfig.appDir = conf.getCanonicalPath() + File.separator;
        SetupConfig.webDir = new File("src/main/webapp").getCanonicalPath() + File.separator;
        return conf;
    }

    /** A new installation root for tools run as a child JVM: configure() with the database in a file under it. */
    public static File installationRoot(String... iniLines) throws Exception {
        File root = Files.createTempDirectory("raymedi").toFile();
        String[] lines = java.util.Arrays.copyOf(iniLines, iniLines.length + 1);
        lines[iniLines.length] = "ConnectionURL=jdbc:sqlserverstandin:h2:file:" + root + "/db/rpos7" + H2_FLAGS + ";AUTO_SERVER=TRUE";
        configure(lines);
        return root;
    }

    /** Runs each statement on the application's database. */
    public static void sql(String... statements) throws Exception {
        try (Connection con = ConnectionUtil.getConnection(); Statement st = con.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** Starts the web application from src/main/webapp with its web.xml on a free port. */
    public static String start() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext("src/main/webapp", "/WebReporter");
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        // JSP: run Jasper's initializer, and scan the struts-taglib jar (on the class path) for its TLDs
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/struts-taglib-[^/]*\\.jar$");
        context.setAttribute("org.eclipse.jetty.containerInitializers",
                Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.addBean(new ServletContainerInitializersStarter(context), true);
        // the container's sign-in that GenericFilter reads (getRemoteUser): HTTP Basic against the users of signIn
        HashLoginService realm = new HashLoginService("WebReporter");
        realm.setUserStore(users);
        context.getSecurityHandler().setLoginService(realm);
        context.getSecurityHandler().setAuthenticator(new BasicAuthenticator());
        server.setHandler(context);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/WebReporter";
        return baseUrl;
    }

    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Ends the session (by its id) as the container does when it times out: the session listeners run. */
    public static void endSession(String sessionId) {
        server.getSessionIdManager().invalidateAll(sessionId);
    }

    /** Starts a new session and answers the header (name, value) that signs the user in on its first request. */
    public static String[] signIn(String user) {
        signOut();
        users.addUser(user, Credential.getCredential(user), new String[] {"user"});
        credentials = new String[] {"Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))};
        return credentials;
    }

    /** A new browser: no session and no sign-in to send again. */
    public static void signOut() {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        credentials = null;
    }

    /** A request to the started application (path from the context root); headers as name, value pairs. */
    public static Response http(String method, String path, String body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        if (credentials != null) { // as a browser, the last sign-in goes with every request
            c.setRequestProperty(credentials[0], credentials[1]);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            if (c.getRequestProperty("Content-Type") == null) {
                c.setRequestProperty("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            in.close();
        }
        return new Response(status, new String(buf.toByteArray(), StandardCharsets.UTF_8), c);
    }

    /**
     * Runs a command-line tool as its user does: its own JVM (this class path, configure()'s conf/ and
     * catalina.home), started in the folder dir; command is JVM options, the main class, its arguments.
     * Answers the exit code as status and the output as body. The child reaches the database only
     * when configure() was given a file ConnectionURL with AUTO_SERVER=TRUE.
     */
    /** Writes an input file of a tool (its folders made); answers the file. */
    public static File write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    public static Response runTool(File dir, String... command) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "-Draymedi.app.path=" + SetupConfig.appDir, "-Dcatalina.home=" + System.getProperty("catalina.home")));
        cmd.addAll(java.util.Arrays.asList(command));
        dir.mkdirs();
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        try (InputStream in = p.getInputStream()) {
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
        }
        return new Response(p.waitFor(), new String(buf.toByteArray(), StandardCharsets.UTF_8), null);
    }

    public static final class Response {
        public final int status;
        public final String body;
        private final HttpURLConnection connection;

        Response(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }

        public String header(String name) {
            return connection.getHeaderField(name);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
