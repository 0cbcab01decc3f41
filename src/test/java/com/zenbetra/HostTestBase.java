package com.zenbetra;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Base64;
import java.util.Properties;

import org.junit.BeforeClass;

import stubhost.Host;

/** Starts the stand-in host with the sample settings on a free port, and talks to it over HTTP on loopback. */
public abstract class HostTestBase
{
    protected static final String ADMIN = "admin";
    /**
     * Being null, this makes send skip the Authorization header, so the request reaches the host
     * with no user.
     */
    protected static final String ANONYMOUS = null;
    protected static Properties settings;
    protected static String origin;
    /**
     * A single client is shared by every test in the JVM, and its cookie manager sends back any
     * session cookie the host set; the copy-then-paste diagram test relies on this.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeClass
    public static void startHost() throws Exception
    {
        settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/sample-settings.properties"))
        {
            settings.load(in);
        }
        // Port 0 lets the host bind any free port, and the port it actually bound is read back
        // from its connector into origin on the next line.
        settings.setProperty("port", "0");
        origin = "http://localhost:" + Host.start(settings).getConnector().getLocalPort();
    }

    /** Posts the form fields (name, value, name, value, ...) to a plugin action as the user. */
    protected static HttpResponse<byte[]> post(String action, String user, String... fields) throws Exception
    {
        StringBuilder form = new StringBuilder();
        // Fields must come in name/value pairs, because an odd count reads past the end at
        // fields[i + 1]; for example, ("digName", "Shop", "digXML", "<v1/>") becomes
        // digName=Shop&digXML=%3Cv1%2F%3E.
        for (int i = 0; i < fields.length; i += 2)
        {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], UTF_8)).append('=').append(URLEncoder.encode(fields[i + 1], UTF_8));
        }
        // With a context of "/wiki" and the action "saveZenbetraApp", the request goes to origin +
        // "/wiki/plugins/zenbetra/saveZenbetraApp.action".
        return send(HttpRequest.newBuilder(URI.create(origin + settings.getProperty("context") + "/plugins/zenbetra/" + action + ".action"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form.toString())), user);
    }

    /** The text that a plugin action answers, trimmed. */
    protected static String call(String action, String user, String... fields) throws Exception
    {
        // Trimming makes equality checks ignore leading and trailing whitespace around the answer.
        return new String(post(action, user, fields).body(), UTF_8).trim();
    }

    /** Gets a path of the host, the context path included. */
    protected static HttpResponse<byte[]> get(String path, String user) throws Exception
    {
        return send(HttpRequest.newBuilder(URI.create(origin + path)), user);
    }

    protected static HttpResponse<byte[]> send(HttpRequest.Builder request, String user) throws Exception
    {
        if (user != null)
        {
            // The setting "user.<name>" holds the password before its first "|"; a name with no
            // such setting gives null here and a NullPointerException.
            String login = user + ":" + settings.getProperty("user." + user).split("\\|")[0];
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(UTF_8)));
        }
        // Bodies are kept as raw bytes, so image answers can be compared exactly and text answers
        // decoded by the caller.
        return HTTP.send(request.build(), BodyHandlers.ofByteArray());
    }
}
