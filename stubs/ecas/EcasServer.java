/*
 * A stand-in for the ECAS sign-in server, for this machine only: not the real service. It speaks
 * the part of the CAS protocol that the library uses, over plain HTTP on loopback: a login form
 * that issues one-use service tickets, the four validation endpoints of the assurance levels, and
 * desktop proxy tickets. Its users come from users.txt beside it.
 *
 * Start: java stubs/ecas/EcasServer.java [port, 8080] [users file, stubs/ecas/users.txt]
 */
package ecas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EcasServer {

    /** Assurance levels, strictest first. */
    private static final List<String> LEVELS =
            Arrays.asList("INTERNAL", "INTER_INSTITUTIONAL", "SPONSORED", "SELF_REGISTERED");
    /** Each validation endpoint with the weakest level it accepts. */
    private static final Map<String, Integer> VALIDATION = Map.of(
            "/cas/strictValidate", 0, "/cas/interinstitutionalValidate", 1,
            "/cas/sponsorValidate", 2, "/cas/laxValidate", 3);

    /** name -> name, password, email, groups, level, strength */
    private final Map<String, String[]> users = new HashMap<>();
    /** unused service or proxy ticket -> user name, service */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
    /** desktop proxy granting ticket -> user name */
    private final Map<String, String> grantingTickets = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public EcasServer(int port, Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] user = line.split("\\|");
                users.put(user[0], user);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new EcasServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/ecas/users.txt")).start();
        System.out.println("ECAS stand-in listening on http://localhost:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if ("/cas/login".equals(path)) {
                login(exchange, params, post);
            } else if (VALIDATION.containsKey(path)) {
                send(exchange, 200, "text/xml", validate(VALIDATION.get(path), params));
            } else if ("/cas/proxy".equals(path)) {
                send(exchange, 200, "text/xml", proxy(params));
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    /** The form posts back to the url it came from, service included. */
    private void login(HttpExchange exchange, Map<String, String> params, boolean post) throws IOException {
        String service = params.get("service");
        if (service == null) {
            send(exchange, 400, "text/plain", "The service parameter is required");
            return;
        }
        String[] user = users.get(params.get("username"));
        // Only a posted form signs a user in, and no single sign-on cookie is set, so each visit
        // to the login page shows the form again. The renew and gateway parameters are also
        // ignored. A CAS server instead keeps a sign-on session that lets later logins skip the
        // form, and it honours both parameters.
        if (post && user != null && user[1].equals(params.get("password"))) {
            String ticket = newTicket("ST");
            tickets.put(ticket, new String[]{user[0], service});
            exchange.getResponseHeaders().set("Location",
                    service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
            send(exchange, 302, "text/plain", "");
            return;
        }
        send(exchange, 200, "text/html", "<html><body><h1>ECAS stand-in</h1>"
                + (post ? "<p>Wrong user name or password.</p>" : "")
                + "<form method=\"post\" action=\"\">User <input name=\"username\"/>"
                + " Password <input type=\"password\" name=\"password\"/>"
                + " <input type=\"submit\" value=\"Sign in\"/></form></body></html>");
    }

    private String validate(int weakestLevel, Map<String, String> params) {
        String ticketId = params.get("ticket");
        String[] ticket = ticketId == null ? null : tickets.remove(ticketId);
        if (ticket == null) {
            return failure("authentication", "INVALID_TICKET", "Ticket " + ticketId + " not recognized");
        }
        if (!ticket[1].equals(params.get("service"))) {
            return failure("authentication", "INVALID_SERVICE", "Ticket was issued for another service");
        }
        String[] user = users.get(ticket[0]);
        if (LEVELS.indexOf(user[4]) > weakestLevel) {
            return failure("authentication", "INVALID_ASSURANCE_LEVEL", "Assurance level " + user[4] + " is too low");
        }
        StringBuilder xml = new StringBuilder("<cas:authenticationSuccess>");
        element(xml, "user", user[0]);
        if ("true".equals(params.get("userDetails"))) {
            element(xml, "email", user[2]);
            element(xml, "assuranceLevel", user[4]);
        }
        List<String> filters = Arrays.asList(params.getOrDefault("groups", "").split(","));
        xml.append("<cas:groups>");
        for (String group : user[3].split(",")) {
            if (filters.contains("*") || filters.contains(group)) {
                element(xml, "group", group);
            }
        }
        xml.append("</cas:groups><cas:strengths>");
        element(xml, "strength", user[5]);
        xml.append("</cas:strengths>");
        if ("DESKTOP".equals(params.get("proxyGrantingProtocol"))) {
            String grantingTicket = newTicket("PGT");
            grantingTickets.put(grantingTicket, user[0]);
            element(xml, "proxyGrantingTicket", grantingTicket);
        }
        return response(xml.append("</cas:authenticationSuccess>"));
    }

    /** A proxy ticket is a one-use ticket for the target service, validated like a service ticket. */
    private String proxy(Map<String, String> params) {
        String user = params.get("pgt") == null ? null : grantingTickets.get(params.get("pgt"));
        String targetService = params.get("targetService");
        if (user == null || targetService == null) {
            return failure("proxy", "INVALID_TICKET", "Granting ticket " + params.get("pgt") + " not recognized");
        }
        String proxyTicket = newTicket("PT");
        tickets.put(proxyTicket, new String[]{user, targetService});
        StringBuilder xml = new StringBuilder("<cas:proxySuccess>");
        element(xml, "proxyTicket", proxyTicket);
        return response(xml.append("</cas:proxySuccess>"));
    }

    private String newTicket(String prefix) {
        return prefix + "-" + new BigInteger(128, random).toString(16);
    }

    private static String failure(String kind, String code, String message) {
        return response(new StringBuilder("<cas:" + kind + "Failure code=\"" + code + "\">")
                .append(escape(message)).append("</cas:").append(kind).append("Failure>"));
    }

    private static String response(StringBuilder body) {
        return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>";
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append("<cas:").append(name).append('>').append(escape(value)).append("</cas:").append(name).append('>');
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
