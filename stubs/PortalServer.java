/*
 * Stand-in for the university portal's services that the app calls: the U-Pasaporte sign-in
 * service (/auth/api), its password reset (/auth/reset) and the published version file
 * (/api/0/kernel/version.json, read from stubs/version.json on each request). It is not the
 * portal: users are given on the command line, state lives in memory, and the reset "mail" is
 * printed here.
 *
 *   java stubs/PortalServer.java PORT USER:PASSWORD [USER:PASSWORD ...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Each context reads the URL-encoded request body into a map with form, hands it to signIn or
 * reset, and answer sends back the status and JSON body pair they return. signIn and reset are
 * synchronized on the class while they read and change the shared in-memory maps.
 */
public class PortalServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> passwords = new HashMap<>();
    /** Secret token ("sc") issued -> its user. A secret works once: renewal rotates it. */
    private static final Map<String, String> secrets = new HashMap<>();
    /** User -> the reset code last mailed to them. */
    private static final Map<String, String> resetCodes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            passwords.put(user[0], user[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/auth/api", exchange -> answer(exchange, signIn(form(exchange))));
        server.createContext("/auth/reset", exchange -> answer(exchange, reset(form(exchange))));
        server.createContext("/api/0/kernel/version.json", exchange -> answer(exchange,
                new String[]{"200", Files.readString(Paths.get("stubs", "version.json"))}));
        server.start();
        System.out.println("Portal stand-in on http://127.0.0.1:" + args[0] + " for " + passwords.keySet());
    }

    private static synchronized String[] signIn(Map<String, String> form) {
        String user;
        if (form.containsKey("sc")) {
            user = secrets.remove(form.get("sc"));
            if (user == null) {
                return error(403, "Tu sesión expiró, ingresa nuevamente.");
            }
        } else {
            user = form.get("username");
            String password = passwords.get(user);
            if (password == null || !password.equals(form.get("password"))) {
                return error(403, "Usuario o contraseña incorrectos.");
            }
        }
        String secret = token();
        secrets.put(secret, user);
        return new String[]{"200", "{\"sc\": \"" + secret + "\", \"token\": \"" + token() + "\"}"};
    }

    private static synchronized String[] reset(Map<String, String> form) {
        String user = form.get("username");
        if (!passwords.containsKey(user)) {
            return error(404, "No existe una cuenta con ese usuario.");
        }
        if ("send".equals(form.get("_accion"))) {
            String code = String.valueOf(100000 + RANDOM.nextInt(900000));
            resetCodes.put(user, code);
            System.out.println("MAIL to " + user + ": your password reset code is " + code);
            return new String[]{"200", "{\"m\": \"Te enviamos un código a tu correo.\"}"};
        }
        if (!"reset".equals(form.get("_accion"))) {
            return error(400, "Acción desconocida.");
        }
        String code = resetCodes.get(user);
        if (code == null || !code.equals(form.get("pass"))) {
            return error(403, "El código no es válido.");
        }
        String password = form.get("password");
        if (password == null || password.isEmpty() || !password.equals(form.get("password2"))) {
            return error(400, "Las contraseñas no coinciden.");
        }
        passwords.put(user, password);
        resetCodes.remove(user);
        return new String[]{"200", "{\"m\": \"Tu contraseña fue cambiada.\"}"};
    }

    private static String[] error(int status, String message) {
        return new String[]{String.valueOf(status), "{\"m\": \"" + message + "\"}"};
    }

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String[] statusAndBody) throws IOException {
        byte[] body = statusAndBody[1].getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + statusAndBody[0] + " " + statusAndBody[1].replaceAll("\\s+", " "));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(Integer.parseInt(statusAndBody[0]), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
