/*
 * Stand-in for the Gamesir SDK's config server, which is not rebuilt here. It listens on 127.0.0.1
 * at the port it is given (0: one of its choosing) and answers the two posts that InputInterceptor
 * makes: action=connectmodel with the mode, connect list, pad list and limit_reconnect that it was
 * started with, and action=collect_joystick_active_sdk by recording (printing) the usage report.
 *
 * java -cp target/classes configserver.ConfigServer [port=0] [forbidden=2] [connect=hid,spp]
 *      [limit_reconnect=0] [gamesirList=JSON]
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer {

    private final HttpServer server;
    private final String connectModelAnswer;

    /** The usage reports received, each as its form fields. */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public ConfigServer(int port, int forbidden, String connect, int limitReconnect, String gamesirList) throws IOException {
        StringBuilder connectArray = new StringBuilder();
        for (String model : connect.split(",")) {
            if (!model.isEmpty()) {
                connectArray.append(connectArray.length() == 0 ? "\"" : ",\"").append(model).append('"');
            }
        }
        connectModelAnswer = "{\"status\":1,\"forbidden\":" + forbidden + ",\"connect\":[" + connectArray
                + "],\"gamesirList\":" + gamesirList + ",\"limit_reconnect\":" + limitReconnect + "}";

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/clientapi/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String answer;
                if ("connectmodel".equals(form.get("action"))) {
                    answer = connectModelAnswer;
                } else if ("collect_joystick_active_sdk".equals(form.get("action"))) {
                    reports.add(form);
                    System.out.println("usage report: " + form);
                    answer = "{\"status\":1}";
                } else {
                    answer = "{\"status\":0}";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The address to set as FloatWindowConfig.SERVER_URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/clientapi/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<String, String>();
        options.put("port", "0");
        options.put("forbidden", "2");
        options.put("connect", "hid,spp");
        options.put("limit_reconnect", "0");
        options.put("gamesirList", FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT);
        options.putAll(parseForm(String.join("&", args)));

        ConfigServer configServer = new ConfigServer(Integer.parseInt(options.get("port")),
                Integer.parseInt(options.get("forbidden")), options.get("connect"),
                Integer.parseInt(options.get("limit_reconnect")), options.get("gamesirList"));
        System.out.println("config server listening at " + configServer.getUrl());
    }
}
