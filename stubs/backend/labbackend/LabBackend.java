/*
 * Stand-in for the lab's backend, which can't be had here. It serves the app's calls from its
 * own data file (stubs/backend/data.json) and from what the app sends: login, getNotifs,
 * getData, saveOrden, getOrdenes, getStatus, saveStatus, mapa.jsp and the images in img/.
 * It listens on 127.0.0.1, port 80 for http and 443 for https; stubs/hosts points the app's
 * host names there, and keystore.p12 holds the self-signed certificate of those names.
 */
package labbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LabBackend {

    private static final String DIR = "stubs/backend/";
    private static final char[] PASSWORD = "vetlab".toCharArray();

    private final JsonObject data;

    private LabBackend(JsonObject data) {
        this.data = data;
    }

    /**
     * Starts the servers once per JVM: a system property marks them started, since each
     * Robolectric sandbox loads this class anew.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("labbackend.started") != null) {
            return;
        }
        String text = new String(Files.readAllBytes(new File(DIR + "data.json").toPath()), StandardCharsets.UTF_8);
        LabBackend backend = new LabBackend(JsonParser.parseString(text).getAsJsonObject());

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", backend::handle);
            server.start();
        }
        System.setProperty("labbackend.started", "true");
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();

        JsonObject answer;
        switch (path) {
            case "/login": answer = login(params); break;
            case "/getNotifs": answer = notifs(params); break;
            case "/getData": answer = catalogue(); break;
            case "/saveOrden": answer = saveOrden(params); break;
            case "/getOrdenes": answer = ordenes(params); break;
            case "/getStatus": answer = status(params.get("userId"), null); break;
            case "/saveStatus": answer = status(params.get("userId"), params.get("estado")); break;
            case "/mapa.jsp":
                send(exchange, 200, "text/html; charset=utf-8", mapPage(params).getBytes(StandardCharsets.UTF_8));
                return;
            default:
                File image = new File(DIR + "img", new File(path).getName());
                if (path.startsWith("/img/") && image.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
                }
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ERROR", message);
        return answer;
    }

    private static JsonObject results(JsonArray items) {
        JsonObject answer = new JsonObject();
        answer.add("RESULTS", items);
        return answer;
    }

    private static String now() {
        return new SimpleDateFormat("dd-MM-yyyy hh:mm a").format(new Date());
    }

    private JsonObject login(Map<String, String> params) {
        for (JsonElement element : data.getAsJsonArray("USUARIOS")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("usuario").getAsString().equals(params.get("usuario"))
                    && user.get("passw").getAsString().equals(params.get("passw"))) {
                JsonObject answer = new JsonObject();
                for (String key : new String[] {"ID", "TIPO", "NOMBRE", "APELLIDO1", "APELLIDO2"}) {
                    answer.add(key, user.get(key));
                }
                return answer;
            }
        }
        return error("Usuario o contraseña incorrectos.");
    }

    /** tipo DIA gives the newest notification alone, ALL gives them all, newest first. */
    private JsonObject notifs(Map<String, String> params) {
        List<JsonElement> notifs = new ArrayList<>();
        data.getAsJsonArray("NOTIFICACIONES").forEach(notifs::add);
        notifs.sort((a, b) -> b.getAsJsonObject().get("FECHA").getAsString()
                .compareTo(a.getAsJsonObject().get("FECHA").getAsString()));
        JsonArray items = new JsonArray();
        for (JsonElement notif : notifs) {
            items.add(notif);
            if ("DIA".equals(params.get("tipo"))) {
                break;
            }
        }
        return results(items);
    }

    private JsonObject catalogue() {
        JsonObject answer = new JsonObject();
        answer.add("CATEGORIAS", data.get("CATEGORIAS"));
        answer.add("CONFIGURACION", data.get("CONFIGURACION"));
        return answer;
    }

    /** Each request that the app sends becomes a new pending order of that user. */
    private JsonObject saveOrden(Map<String, String> params) {
        JsonArray orders = data.getAsJsonArray("ORDENES");
        JsonArray ids = new JsonArray();
        try {
            int cantidad = Integer.parseInt(params.get("cantidad"));
            for (int i = 1; i <= cantidad; i++) {
                JsonArray examenes = new JsonArray();
                int exams = Integer.parseInt(params.get("exams_" + i));
                for (int j = 1; j <= exams; j++) {
                    JsonObject examen = findExam(params.get("exam_" + i + "_" + j));
                    if (examen == null) {
                        return error("Análisis desconocido.");
                    }
                    examenes.add(examen);
                }
                JsonObject order = new JsonObject();
                order.addProperty("ID", orders.size() + 1);
                order.addProperty("USUARIO", params.get("usuario"));
                order.addProperty("CLINICA", params.get("cli_" + i));
                order.addProperty("MEDICO", params.get("med_" + i));
                order.addProperty("PACIENTE", params.get("pac_" + i));
                order.addProperty("ESTADO", "PENDIENTE");
                order.addProperty("TOTAL", Integer.parseInt(params.get("total_" + i)));
                order.addProperty("INGRESO", now());
                order.addProperty("RECOGIDO", "");
                order.addProperty("ENTREGADO", "");
                order.addProperty("LAT", params.get("lat_" + i));
                order.addProperty("LON", params.get("lon_" + i));
                order.addProperty("DIR", params.get("dir_" + i));
                order.add("EXAMENES", examenes);
                orders.add(order);
                ids.add(order.get("ID"));
            }
        } catch (NumberFormatException e) {
            return error("Solicitud incompleta.");
        }
        return results(ids);
    }

    private JsonObject findExam(String id) {
        for (JsonElement category : data.getAsJsonArray("CATEGORIAS")) {
            for (JsonElement exam : category.getAsJsonObject().getAsJsonArray("EXAMENES")) {
                if (exam.getAsJsonObject().get("ID").getAsString().equals(id)) {
                    JsonObject examen = new JsonObject();
                    examen.add("CAT_ID", category.getAsJsonObject().get("ID"));
                    examen.add("CATEGORIA", category.getAsJsonObject().get("NOMBRE"));
                    examen.add("EXAMEN", exam.getAsJsonObject().get("NOMBRE"));
                    return examen;
                }
            }
        }
        return null;
    }

    /**
     * A vet gets their own orders. A courier (mensajero=true) gets the open ones, or the delivered
     * ones with history=true, after setting the status of orderId when one is given.
     */
    private JsonObject ordenes(Map<String, String> params) {
        boolean mensajero = "true".equals(params.get("mensajero"));
        boolean history = "true".equals(params.get("history"));
        JsonArray items = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("ORDENES")) {
            JsonObject order = element.getAsJsonObject();
            if (mensajero && order.get("ID").getAsString().equals(params.get("orderId")) && params.get("status") != null) {
                String status = params.get("status");
                order.addProperty("ESTADO", status);
                if (status.equals("RECOLECTADO")) {
                    order.addProperty("RECOGIDO", now());
                } else if (status.equals("ENTREGADO")) {
                    order.addProperty("ENTREGADO", now());
                }
            }
            boolean delivered = order.get("ESTADO").getAsString().equals("ENTREGADO");
            if (mensajero ? delivered == history : order.get("USUARIO").getAsString().equals(params.get("userId"))) {
                items.add(order);
            }
        }
        return results(items);
    }

    /** The courier's availability, 0 or 1; a given estado replaces it first. */
    private JsonObject status(String userId, String estado) {
        JsonObject statuses = data.getAsJsonObject("ESTADOS");
        if (estado != null) {
            statuses.addProperty(userId, Integer.parseInt(estado));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("RESULT", statuses.has(userId) ? statuses.get(userId).getAsInt() : 0);
        return answer;
    }

    private static String mapPage(Map<String, String> params) {
        String point = String.format("%s (%s, %s)", params.get("nombre"), params.get("lat"), params.get("lon"))
                .replace("&", "&amp;").replace("<", "&lt;");
        return "<html><body><h3>Punto de recolección</h3><p>" + point + "</p></body></html>";
    }
}
