package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server (/estar-php/...) and for the market's search page (/store/search),
 * which can't be had here. Every answer is computed from the request and the catalogue file
 * (stubs/catalogue.tsv), in the markup the app's parsers read; icons are plain placeholder PNGs and
 * uploads are kept in a folder. Start it alone with: java stubs/server/StandInServer.java [port]
 */
public class StandInServer {
    static class App {
        String pkg, name, company, category, users;
        double price, rating, cdf;
    }

    private final HttpServer http;
    private final List<App> catalogue = new ArrayList<>();
    private final File uploads;

    public StandInServer(int port, File catalogueFile, File uploads) throws IOException {
        for (String line : Files.readAllLines(catalogueFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 8) {
                continue;
            }
            App app = new App();
            app.pkg = f[0];
            app.name = f[1];
            app.company = f[2];
            app.category = f[3];
            app.price = Double.parseDouble(f[4]);
            app.rating = Double.parseDouble(f[5]);
            app.users = f[6];
            app.cdf = Double.parseDouble(f[7]);
            catalogue.add(app);
        }
        this.uploads = uploads;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/icons/")) {
                send(exchange, 200, "image/png", icon(path));
            } else if (path.equals("/estar-php/upload.php")) {
                send(exchange, 200, "text/html", keep(exchange).getBytes(StandardCharsets.UTF_8));
            } else {
                String page = page(path, query);
                if (page == null) {
                    send(exchange, 404, "text/html", new byte[0]);
                } else {
                    send(exchange, 200, "text/html", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/html", new byte[0]);
        }
    }

    private String page(String path, Map<String, List<String>> q) {
        String category = first(q, "category", "ALL");
        switch (path) {
            case "/estar-php/request/topfree.php":
            case "/estar-php/request/toppaid.php": {
                boolean free = path.endsWith("topfree.php");
                List<App> apps = new ArrayList<>();
                for (App app : catalogue) {
                    if ((app.price == 0) == free && (category.equals("ALL") || app.category.equals(category))) {
                        apps.add(app);
                    }
                }
                apps.sort(Comparator.comparingLong((App a) -> users(a)).reversed());
                return appInfos(range(apps, q, "end"), false);
            }
            case "/estar-php/request/recommend2.php": {
                List<App> apps = inCategory(category);
                apps.sort(Comparator.comparingDouble((App a) -> a.rating).reversed());
                return appInfos(range(apps, q, "end2"), false);
            }
            case "/estar-php/request/related.php": {
                App app = find(first(q, "pkg_name", ""));
                return appInfos(app == null ? new ArrayList<>() : inCategory(app.category), false);
            }
            case "/estar-php/request/recommend_cover.php": {
                List<App> apps = new ArrayList<>(catalogue);
                apps.sort(Comparator.comparing((App a) -> a.category));
                return appInfos(apps, true);
            }
            case "/estar-php/request/energy_cdf_fb.php": {
                StringBuilder page = new StringBuilder("<div class=\"device-app-info\" device-id=\"-1\">");
                for (String pkg : q.getOrDefault("pkgname[]", new ArrayList<>())) {
                    App app = find(pkg);
                    if (app != null) {
                        page.append(String.format("<div class=\"app-energy-cdf\" pkg-name=\"%s\" cdf=\"%s\" user-count=\"%s\"></div>",
                                app.pkg, app.cdf, app.users));
                    }
                }
                return page.append("</div>").toString();
            }
            case "/store/search": {
                String term = first(q, "q", "").toLowerCase();
                StringBuilder page = new StringBuilder();
                for (App app : catalogue) {
                    if (!term.isEmpty() && app.name.toLowerCase().contains(term)) {
                        page.append(String.format("<div class=\"card apps\" data-docid=\"%s\"><img class=\"cover-image\" src=\"%s\">"
                                        + "<a class=\"title\" title=\"%s\"></a><a class=\"subtitle\" title=\"%s\"></a>"
                                        + "<div class=\"current-rating\" style=\"width: %.1f%%\"></div>"
                                        + "<a class=\"card-click-target\" href=\"/store/apps/details?id=%s\"></a>"
                                        + "<button class=\"price buy\"><span>%s</span></button></div>",
                                app.pkg, iconUrl(app), app.name, app.company, app.rating * 20, app.pkg,
                                app.price == 0 ? "Free" : String.format("$%.2f", app.price)));
                    }
                }
                return page.toString();
            }
            default:
                return null;
        }
    }

    private String appInfos(List<App> apps, boolean withCategory) {
        StringBuilder page = new StringBuilder();
        for (App app : apps) {
            page.append(String.format("<div class=\"app-info\" pkg-name=\"%s\" app-name=\"%s\" company=\"%s\" icon=\"%s\""
                            + " gp-url=\"https://play.google.com/store/apps/details?id=%s\" rating=\"%s\" cdf=\"%s\" price=\"%s\" user-count=\"%s\"%s></div>",
                    app.pkg, app.name, app.company, iconUrl(app), app.pkg, app.rating, app.cdf, app.price, app.users,
                    withCategory ? " category=\"" + app.category + "\"" : ""));
        }
        return page.toString();
    }

    private List<App> inCategory(String category) {
        List<App> apps = new ArrayList<>();
        for (App app : catalogue) {
            if (category.equals("ALL") || app.category.equals(category)) {
                apps.add(app);
            }
        }
        return apps;
    }

    private static List<App> range(List<App> apps, Map<String, List<String>> q, String endName) {
        int start = Math.min(Integer.parseInt(first(q, "start", "0")), apps.size());
        int end = Math.min(Integer.parseInt(first(q, endName, "" + apps.size())), apps.size());
        return apps.subList(start, Math.max(start, end));
    }

    private App find(String pkg) {
        for (App app : catalogue) {
            if (app.pkg.equals(pkg)) {
                return app;
            }
        }
        return null;
    }

    private static long users(App app) {
        return Long.parseLong(app.users.replace(",", ""));
    }

    private String iconUrl(App app) {
        return base() + "/icons/" + app.pkg + ".png";
    }

    /**
     * One solid square per app, its colour taken from the package name.
     */
    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Keeps the file part of a multipart upload under its File-Name.
     */
    private String keep(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = new File(exchange.getRequestHeaders().getFirst("File-Name")).getName();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--");
        uploads.mkdirs();
        Files.write(new File(uploads, name).toPath(), text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        return "OK";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String first(Map<String, List<String>> q, String key, String fallback) {
        List<String> values = q.get(key);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = new StandInServer(port, new File("stubs/catalogue.tsv"), new File("target/uploads"));
        System.out.println("stand-in server at " + server.base());
    }
}
