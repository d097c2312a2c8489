/*
 * Stand-in replacement for the app's frames, stickers and ads server, which cannot be had here.
 * It speaks the app's protocol on 127.0.0.1 and computes every answer from a data folder
 * (stubs/data) and the request.
 */
package com.fenveno.dpframes.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static Models.StickerRepository.KEY_APP_IMAGE;
import static Models.StickerRepository.KEY_ENCODED_URL;
import static Models.StickerRepository.KEY_FILE_NAME;
import static Models.StickerRepository.KEY_ID;
import static Models.StickerRepository.KEY_IS_SPECIAL;
import static Models.StickerRepository.KEY_PACKAGE_NAME;
import static Models.StickerRepository.KEY_PRIMARY_COUNT;
import static Models.StickerRepository.KEY_SECONDARY_COUNT;
import static Models.StickerRepository.KEY_SECONDARY_ENCODED_URL;
import static Models.StickerRepository.KEY_SECONDARY_FILE_NAME;
import static Models.StickerRepository.KEY_STICKER_COUNT;
import static Models.StickerRepository.KEY_TITLE;

/**
 * Serves the data folder, laid out as:
 * <pre>
 * settings.json                 {"settings":{ad settings}, "placement_list":[...],
 *                                "app_list":[{"app_name","app_link","app_image": path in the folder}]}
 * packages/NAME/package.json    {"id","title","is_special","thumb"}, the thumb file beside it,
 *                               and the frames as frames/0/*.webp and frames/1/*.webp
 * stickers/NAME/pack.json       {"id","title","thumb","secondary"}, both images beside it,
 *                               and the stickers as *.webp
 * </pre>
 * NAME is the package_name / sticker_package the app sends. An encoded_url is the file's path in
 * the folder, which the app fetches as base_url + "/files/" + that path (its StringCipher passes
 * the path through). Lists of files are in name order.
 */
public class CatalogServer {
    private final File dataDir;
    private final HttpServer server;

    private interface Answer {
        JSONObject compute(Map<String, String> form, HttpExchange exchange) throws Exception;
    }

    private CatalogServer(File dataDir, HttpServer server) {
        this.dataDir = dataDir;
        this.server = server;
    }

    /** Starts serving dataDir on 127.0.0.1:port; the answers read the folder at each request. */
    public static CatalogServer start(File dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CatalogServer catalog = new CatalogServer(dataDir.getCanonicalFile(), server);
        // A context takes every path below it, so "/api/ads" also answers "/api/ads/" + the package.
        catalog.serveJson("/api/ads", catalog::ads);
        catalog.serveJson("/api/frames", (form, exchange) -> catalog.frames(form));
        catalog.serveJson("/api/sticker_packs", (form, exchange) -> catalog.stickerPacks());
        catalog.serveJson("/api/stickers", (form, exchange) -> catalog.stickers(form));
        server.createContext("/files/", catalog::serveFile);
        server.start();
        return catalog;
    }

    /** Stops serving at once, freeing the port. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Settings with their placements under "result", the promoted apps cut to no_apps, and every
     * frame package with its count of frames of type 0 (primary) and 1 (secondary). There is one
     * catalog, so app_package, the path's package and is_multiple_select change nothing.
     */
    private JSONObject ads(Map<String, String> form, HttpExchange exchange) throws Exception {
        JSONObject data = readJson(new File(dataDir, "settings.json"));
        JSONObject result = data.getJSONObject("settings");
        result.put("placement_list", data.getJSONArray("placement_list"));
        JSONArray apps = data.getJSONArray("app_list");
        JSONArray appList = new JSONArray();
        int count = Math.min(number(form.get("no_apps"), apps.length()), apps.length());
        for (int i = 0; i < count; i++) {
            JSONObject app = apps.getJSONObject(i);
            // The app loads app_image as it is, so it becomes a full URL on the host asked.
            app.put(KEY_APP_IMAGE, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + app.getString(KEY_APP_IMAGE));
            appList.put(app);
        }
        JSONArray packages = new JSONArray();
        for (File dir : list(new File(dataDir, "packages"), null)) {
            JSONObject info = readJson(new File(dir, "package.json"));
            packages.put(new JSONObject()
                    .put(KEY_ID, info.getInt("id"))
                    .put(KEY_PACKAGE_NAME, dir.getName())
                    .put(KEY_TITLE, info.getString("title"))
                    .put(KEY_FILE_NAME, info.getString("thumb"))
                    .put(KEY_ENCODED_URL, path(new File(dir, info.getString("thumb"))))
                    .put(KEY_IS_SPECIAL, info.getInt("is_special"))
                    .put(KEY_PRIMARY_COUNT, list(new File(dir, "frames/0"), ".webp").size())
                    .put(KEY_SECONDARY_COUNT, list(new File(dir, "frames/1"), ".webp").size()));
        }
        return new JSONObject().put("success", 1).put("result", result)
                .put("app_list", appList).put("choose_package", packages);
    }

    /**
     * The package's frames of frame_type past the first total_frame. The package screen's first
     * fetch sends no frame_type and stores the frames as type 0, so only "1" is type 1.
     */
    private JSONObject frames(Map<String, String> form) throws Exception {
        File dir = find("packages", form.get("package_name"));
        if (dir == null) {
            return new JSONObject().put("success", 0).put("msg", "Unknown package");
        }
        String type = "1".equals(form.get("frame_type")) ? "1" : "0";
        return new JSONObject().put("success", 1)
                .put("frames", files(new File(dir, "frames/" + type), form.get("total_frame")));
    }

    /** Every sticker pack with its count of stickers. */
    private JSONObject stickerPacks() throws Exception {
        JSONArray packs = new JSONArray();
        for (File dir : list(new File(dataDir, "stickers"), null)) {
            JSONObject info = readJson(new File(dir, "pack.json"));
            packs.put(new JSONObject()
                    .put(KEY_ID, info.getInt("id"))
                    .put(KEY_PACKAGE_NAME, dir.getName())
                    .put(KEY_TITLE, info.getString("title"))
                    .put(KEY_STICKER_COUNT, list(dir, ".webp").size())
                    .put(KEY_FILE_NAME, info.getString("thumb"))
                    .put(KEY_ENCODED_URL, path(new File(dir, info.getString("thumb"))))
                    .put(KEY_SECONDARY_FILE_NAME, info.getString("secondary"))
                    .put(KEY_SECONDARY_ENCODED_URL, path(new File(dir, info.getString("secondary")))));
        }
        return new JSONObject().put("success", 1).put("result", packs);
    }

    /** The pack's stickers past the first tot_sticker. */
    private JSONObject stickers(Map<String, String> form) throws Exception {
        File dir = find("stickers", form.get("sticker_package"));
        if (dir == null) {
            return new JSONObject().put("success", 0).put("msg", "Unknown sticker pack");
        }
        return new JSONObject().put("success", 1).put("result", files(dir, form.get("tot_sticker")));
    }

    /** GET /files/PATH: the file at PATH in the data folder; 404 when missing or outside it. */
    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            File file = new File(dataDir, name).getCanonicalFile();
            if (!file.toPath().startsWith(dataDir.toPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = name.endsWith(".webp") ? "image/webp" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".json") ? "application/json" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    /** Answers POSTs to path with the JSON that answer computes from the form; 500 on a failure. */
    private void serveJson(String path, Answer answer) {
        server.createContext(path, exchange -> {
            try {
                byte[] body = answer.compute(readForm(exchange), exchange).toString().getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=utf-8", body);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** [{"file_name","encoded_url"}] of the .webp files in dir past the first skip of them. */
    private JSONArray files(File dir, String skip) throws Exception {
        List<File> files = list(dir, ".webp");
        JSONArray items = new JSONArray();
        for (File file : files.subList(Math.min(Math.max(number(skip, 0), 0), files.size()), files.size())) {
            items.put(new JSONObject().put(KEY_FILE_NAME, file.getName()).put(KEY_ENCODED_URL, path(file)));
        }
        return items;
    }

    /** The folder of that name under the section's folder; null when there is none. */
    private File find(String section, String name) {
        for (File dir : list(new File(dataDir, section), null)) {
            if (dir.getName().equals(name)) {
                return dir;
            }
        }
        return null;
    }

    /** The path of file in the data folder, with "/" between names. */
    private String path(File file) {
        return dataDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** dir's files ending with suffix, or its folders for a null suffix, in name order. */
    private static List<File> list(File dir, String suffix) {
        List<File> found = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (suffix == null ? file.isDirectory() : file.isFile() && file.getName().endsWith(suffix)) {
                    found.add(file);
                }
            }
        }
        found.sort((a, b) -> a.getName().compareTo(b.getName()));
        return found;
    }

    private static JSONObject readJson(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** text as an int, or fallback when it is absent or no number. */
    private static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The request's form fields (application/x-www-form-urlencoded, UTF-8, as Volley sends). */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
