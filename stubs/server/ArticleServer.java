// Stand-in for the two article web services that R.string.wsurl_atopedia and wsurl_expert name
// (paths /atopedia and /expert), written from EQWSItem, EQWSRequest, WSAtopedia/WSExpert and Article.
// It answers the app's form POST (lang, platform, image_quality, orientation) with
// {"version":..., "articles":[...]} built from the article file it holds for that service and language
// (stubs/articles/<service>/<lang>.json, a JSON array; "${base}" there stands for this server's URL),
// answers a request lacking one of those params with 400, and serves the images under /images/.
// Run from the project root: java stubs/server/ArticleServer.java [port]   (default 8089)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ArticleServer {

    private static final String[] PARAMS = {"lang", "platform", "image_quality", "orientation"};

    private final HttpServer http;
    private final File dir;

    public ArticleServer(int port, File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/atopedia", e -> articles(e, "atopedia"));
        http.createContext("/expert", e -> articles(e, "expert"));
        http.createContext("/images/", this::image);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new ArticleServer(port, new File("stubs/articles")).start();
        System.out.println("Article services on http://localhost:" + port + "/atopedia and /expert");
    }

    public ArticleServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void articles(HttpExchange e, String service) throws IOException {
        if (!"POST".equals(e.getRequestMethod())) {
            send(e, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = new HashMap<>();
        String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        for (String name : PARAMS) {
            if (params.get(name) == null || params.get(name).isEmpty()) {
                send(e, 400, "text/plain", ("missing param " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        File file = new File(dir, service + "/" + params.get("lang") + ".json");
        if (!file.isFile() || params.get("lang").contains("/")) {
            send(e, 404, "text/plain", ("no articles in " + params.get("lang")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = "http://" + e.getRequestHeaders().getFirst("Host");
        String articles = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
        String answer = "{\"version\":" + file.lastModified() / 1000 + ",\"articles\":" + articles + "}";
        send(e, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange e) throws IOException {
        String name = e.getRequestURI().getPath().substring("/images/".length());
        File file = new File(dir, "images/" + name);
        if (name.contains("/") || !file.isFile()) {
            send(e, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
        } else {
            send(e, 200, "image/png", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange e, int status, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(status, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}
