package middleware;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the bank's middleware API, which can't be reached from here: a small server on 127.0.0.1 that
 * answers GetClientNotifications from a data file, a JSON array of customers, each with its CustomerID,
 * InstitutionCode, DejaVuInstitutionCode and Notifications (Subject and Message, oldest first). NotificationWork
 * reaches it through its notification.url setting, which url() gives.
 */
public class MiddlewareServer {
    public static final String PATH = "/MiddlewareAPI/api/Proxy/GetClientNotifications";

    private final HttpServer server;

    public MiddlewareServer(File dataFile) throws IOException, JSONException {
        JSONArray customers = new JSONArray(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            int status = 200;
            String reply;
            try {
                reply = answer(customers, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
            } catch (JSONException e) {
                status = 400;
                reply = e.getMessage();
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
    }

    /** The customer's notifications when all three ids match one in the data file, else IsSuccessful false. */
    private static JSONObject answer(JSONArray customers, JSONObject request) throws JSONException {
        String customerId = request.getString("CustomerID");
        String institutionCode = request.getString("InstitutionCode");
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (customer.getString("CustomerID").equals(customerId)
                    && customer.getString("InstitutionCode").equals(institutionCode)
                    && customer.getString("DejaVuInstitutionCode").equals(request.getString("DejaVuInstitutionCode"))) {
                JSONArray data = customer.getJSONArray("Notifications");
                return new JSONObject().put("IsSuccessful", true)
                        .put("Message", data.length() + " notification(s) for customer " + customerId)
                        .put("Data", data);
            }
        }
        return new JSONObject().put("IsSuccessful", false)
                .put("Message", "No customer " + customerId + " at institution " + institutionCode);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }
}
