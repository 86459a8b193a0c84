/*
 * STAND-IN for the web application's server, which cannot be had here. A small HTTP server on
 * 127.0.0.1 with the two APIs that SpearStrutsClient and SpearAngularClient call, under a base
 * context, for the direct links (each with its session and token), the application id and the
 * supported versions it is started with. Every saved signing response is printed on one line,
 * and its link is closed. Start:
 *   java -cp stubs/target/classes:<json-simple jar> au.gov.quavenor.ec.stubs.WebAppServerStub
 *        <port> <context> <applicationId> <versions,comma,separated> <link:session:token>...
 */
package au.gov.quavenor.ec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class WebAppServerStub {

    private static final String STRUTS = "/resources/signingapp/";

    private final String applicationId;
    private final List<String> versions;
    /** Open links: link to {session, token}. A saved link is removed. */
    private final Map<String, String[]> links = new ConcurrentHashMap<String, String[]>();
    private final HttpServer server;
    /** Where each saved signing response is printed. */
    private final PrintStream out;

    public WebAppServerStub(int port, String context, String applicationId, List<String> versions, List<String> linkArgs, PrintStream out) throws IOException {
        this.out = out;
        this.applicationId = applicationId;
        this.versions = versions;
        for (String linkArg : linkArgs) {
            String[] parts = linkArg.split(":");
            links.put(parts[0], new String[] { parts[1], parts[2] });
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(context.isEmpty() ? "/" : context, exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath().substring(context.length()));
            } catch (Exception e) {
                reply(exchange, 500, "{\"generalError\":\"" + e + "\"}");
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        WebAppServerStub stub = new WebAppServerStub(Integer.parseInt(args[0]), args[1], args[2],
                Arrays.asList(args[3].split(",")), Arrays.asList(args).subList(4, args.length), System.out);
        stub.start();
        System.out.println("Web application stand-in listening on http://127.0.0.1:" + stub.getPort() + args[1]);
    }

    private void handle(HttpExchange exchange, String path) throws Exception {
        String angular = "/applications/" + applicationId + "/";
        if (path.startsWith(STRUTS + "validate/")) {
            String[] link = links.get(path.substring((STRUTS + "validate/").length()));
            boolean valid = link != null && link[0].equals(cookie(exchange, "JSESSIONID"));
            reply(exchange, valid ? 200 : 401, valid ? "success" : "invalid session");
        } else if (path.startsWith(STRUTS + "validatesigningversion/")) {
            boolean valid = versions.contains(path.substring((STRUTS + "validatesigningversion/").length()));
            reply(exchange, valid ? 200 : 400, valid ? "success" : "unsupported version");
        } else if (path.equals(STRUTS + "save")) {
            String error = save(exchange, null);
            reply(exchange, error == null ? 200 : 400, error == null ? "success" : "{\"generalError\":\"" + error + "\"}");
        } else if (path.startsWith(angular + "validateLink/")) {
            String[] link = links.get(path.substring((angular + "validateLink/").length()));
            boolean valid = link != null && ("Bearer " + link[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            reply(exchange, valid ? 200 : 401, valid ? "valid" : "invalid link or token");
        } else if (path.startsWith(angular + "validateVersion/")) {
            boolean valid = versions.contains(path.substring((angular + "validateVersion/").length()));
            reply(exchange, valid ? 200 : 400, valid ? "valid" : "unsupported version");
        } else if (path.equals(angular + "saveResponse")) {
            String error = save(exchange, exchange.getRequestHeaders().getFirst("Authorization"));
            reply(exchange, error == null ? 200 : 401, error == null ? "success" : error);
        } else {
            reply(exchange, 404, "not found");
        }
    }

    /** Saves the posted signing response; returns null, or the reason it was refused. */
    private String save(HttpExchange exchange, String authorization) throws Exception {
        JSONObject body = (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String linkId = (String) body.get("directLinkId");
        String[] link = links.get(linkId);
        if (link == null || !link[1].equals(body.get("token")) || (authorization != null && !authorization.equals("Bearer " + link[1]))) {
            return "Invalid direct link or token.";
        }
        links.remove(linkId);
        out.println("SAVED " + linkId + " " + body.get("signingResponse"));
        return null;
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                List<HttpCookie> cookies = HttpCookie.parse(part.trim());
                if (cookies.get(0).getName().equals(name)) {
                    return cookies.get(0).getValue();
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
