/*
 * Stand-in for the app's own server, which can't be had here, and for the cloud storage that the
 * app uploads to. A small HTTP server on 127.0.0.1, state in memory, started in-process by the
 * start (AppStart) and the tests. Every .ashx call is checked against token = md5(timestamp +
 * userid); replies are JSON with code (1 ok, 0 refused, -1 bad token) and des. A new user gets one
 * default folder (IsDefault 1) per type and a quota in KB. Storage: PUT /up/<key> with
 * "Authorization: UpToken <token>" stores the body (Content-Range appends a chunk), GET /<key>
 * returns it as stored (Range supported). The addresses that the server hands the app (a folder's
 * PicNew, a file's FileName and Pic) are GET /file/<key in URL-safe Base64>: the stored object
 * Base64-decoded, so that pictures show, under a path without "DD.", so that a download of it is
 * not decoded again. The prompt, first-start tip and lock mode that the folder list sends are
 * empty / 0 unless a caller sets the public fields.
 */
package appserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppServer {
    public static final int PORT = 8765;

    // what DDAXMGetFolderList.ashx sends as ext1, ext, ext2, ext6, ext3, ext4 and ext5
    public String promptTitle = "", promptText = "", promptButton = "", promptUrl = "";
    public String tipTitle = "", tipText = "";
    public int lockMode = 0;
    // a new user's space, in KB
    public long quota = 1024 * 1024;

    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, byte[]> storage = new HashMap<>();
    private final Set<String> upTokens = new HashSet<>();
    private int nextId = 1;

    private static class Folder {
        int id;
        String name;
        int type;
        int isDefault;
        String pic = "";
        int count;
    }

    private static class User {
        final List<Folder> folders = new ArrayList<>();
        long available;
        String upTokenPic;
        String upTokenVideo;
        String upTokenId;
    }

    private AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static AppServer start() throws IOException {
        AppServer appServer = new AppServer();
        appServer.server.start();
        return appServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static String url(String key) {
        return "http://127.0.0.1:" + PORT + "/" + key;
    }

    public static String fileUrl(String key) {
        return url("file/" + Base64.getUrlEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)));
    }

    public synchronized byte[] stored(String key) {
        return storage.get(key);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = readAll(exchange.getRequestBody());
        if (path.endsWith(".ashx")) {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            reply(exchange, 200, api(path, params).toJSONString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("up/") && "PUT".equals(exchange.getRequestMethod())) {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            // A token is accepted only if it is one this server issued, with no signed policy or
            // expiry check, unlike the real storage service, whose upload tokens carry a signed
            // upload policy.
            if (token == null || !upTokens.contains(token.replaceFirst("^UpToken ", ""))) {
                reply(exchange, 401, "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String key = path.substring(3);
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            long offset = range == null ? 0 : Long.parseLong(range.replaceAll("bytes (\\d+)-.*", "$1"));
            byte[] old = storage.get(key);
            if (offset > 0 && (old == null || old.length != offset)) {
                reply(exchange, 400, "{\"error\":\"chunk out of order\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] data = offset == 0 ? body : Arrays.copyOf(old, old.length + body.length);
            System.arraycopy(body, 0, data, (int) offset, body.length);
            storage.put(key, data);
            reply(exchange, 200, ("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
        } else {
            boolean file = path.startsWith("file/");
            byte[] data = storage.get(file ? new String(Base64.getUrlDecoder().decode(path.substring(5)), StandardCharsets.UTF_8) : path);
            if (data == null) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            if (file) {
                data = Base64.getMimeDecoder().decode(data);
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Math.min(data.length, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")));
            reply(exchange, from > 0 ? 206 : 200, Arrays.copyOfRange(data, from, data.length));
        }
    }

    private JSONObject api(String name, Map<String, String> params) {
        String userId = params.get("userid");
        if (userId == null || !md5(params.get("timestamp") + userId).equals(params.get("token"))) {
            return result(-1, "签名错误");
        }
        User user = user(userId);
        Folder folder = null;
        for (Folder each : user.folders) {
            if (String.valueOf(each.id).equals(params.get("folderid"))) {
                folder = each;
            }
        }
        switch (name) {
            case "DDAXMGetFolderList.ashx":
                return folderList(user, parseInt(params.get("type")));
            case "XMAddFolder.ashx":
                String folderName = params.get("foldername");
                if (folderName == null || folderName.trim().isEmpty()) {
                    return result(0, "文件夹名称不能为空");
                }
                addFolder(user, folderName, parseInt(params.get("type")), 0);
                return result(1, "添加成功");
            case "XMEditFolder.ashx":
                String value = params.get("value1");
                if (folder == null) {
                    return result(0, "文件夹不存在");
                } else if ("foldername".equals(params.get("key")) && value != null && !value.trim().isEmpty()) {
                    folder.name = value;
                } else if ("pic".equals(params.get("key")) && storage.containsKey(value)) {
                    folder.pic = fileUrl(value);
                } else {
                    return result(0, "修改失败");
                }
                return result(1, "修改成功");
            case "XMDelFolder.ashx":
                if (folder == null) {
                    return result(0, "文件夹不存在");
                } else if (folder.isDefault == 1) {
                    return result(0, "默认文件夹不能删除");
                }
                user.folders.remove(folder);
                return result(1, "删除成功");
            case "DDXMGetToken.ashx":
                JSONObject tokens = new JSONObject();
                tokens.put("UpTokenPic", base64(user.upTokenPic));
                tokens.put("UpTokenVideo", base64(user.upTokenVideo));
                tokens.put("UpTokenID", user.upTokenId);
                JSONObject reply = result(1, "");
                reply.put("result", tokens);
                return reply;
            case "DDAXMAddPic.ashx":
                return addFile(user, userId, folder, params.get("key"), params.get("picsize"),
                        fileUrl(String.valueOf(params.get("key")).replace("DD.", "DD.320")));
            case "DDAXMAddVideo.ashx":
                return addFile(user, userId, folder, params.get("key2"), params.get("videosize"),
                        params.get("key") == null ? "" : fileUrl(params.get("key")));
            case "DDAXMAddAudio.ashx":
                return addFile(user, userId, folder, params.get("key3"), params.get("audiosize"), "");
            default:
                return result(0, "未知接口");
        }
    }

    private JSONObject folderList(User user, int type) {
        JSONArray folders = new JSONArray();
        for (Folder folder : user.folders) {
            if (folder.type == type) {
                JSONObject item = new JSONObject(true);
                item.put("FolderID", folder.id);
                item.put("FolderName", folder.name);
                item.put("IsDefault", folder.isDefault);
                item.put("PicNew", folder.pic);
                item.put("Count", folder.count);
                folders.add(item);
            }
        }
        JSONObject reply = result(1, "");
        reply.put("result", folders);
        reply.put("ext", promptText);
        reply.put("ext1", promptTitle);
        reply.put("ext2", promptButton);
        reply.put("ext3", tipTitle);
        reply.put("ext4", tipText);
        reply.put("ext5", lockMode);
        reply.put("ext6", promptUrl);
        return reply;
    }

    private JSONObject addFile(User user, String userId, Folder folder, String key, String sizeKb, String pic) {
        long size = parseInt(sizeKb);
        if (folder == null) {
            return result(0, "文件夹不存在");
        } else if (key == null || !storage.containsKey(key)) {
            return result(0, "文件未上传");
        } else if (size > user.available) {
            return result(0, "空间不足");
        }
        user.available -= size;
        folder.count++;
        JSONObject file = new JSONObject();
        file.put("Available", user.available);
        file.put("AvailableToken", md5(userId + user.available));
        file.put("FileID", nextId++);
        file.put("FolderID", folder.id);
        file.put("FileName", fileUrl(key));
        file.put("Pic", pic);
        JSONObject reply = result(1, "上传成功");
        reply.put("result", file);
        return reply;
    }

    private User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            user = new User();
            user.available = quota;
            user.upTokenPic = "pic-" + md5(userId + nextId++);
            user.upTokenVideo = "video-" + md5(userId + nextId++);
            user.upTokenId = String.valueOf(nextId++);
            upTokens.add(user.upTokenPic);
            upTokens.add(user.upTokenVideo);
            addFolder(user, "默认相册", 0, 1);
            addFolder(user, "默认视频", 1, 1);
            users.put(userId, user);
        }
        return user;
    }

    private void addFolder(User user, String name, int type, int isDefault) {
        Folder folder = new Folder();
        folder.id = nextId++;
        folder.name = name;
        folder.type = type;
        folder.isDefault = isDefault;
        user.folders.add(folder);
    }

    private static JSONObject result(int code, String des) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("des", des);
        return reply;
    }

    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // no keep-alive: a client must not reuse a connection to a server that a test has stopped
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
