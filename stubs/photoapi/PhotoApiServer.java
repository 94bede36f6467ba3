// Stand-in for the app's backend, http://photo-api.example, which can't be reached here: a small
// HTTP server on 127.0.0.1 that keeps its users, photos, votes and images in memory and answers
// each request the app sends (BelverexApiRequest's methods) from what it was sent. Image files
// named at its start become a friend's Facebook photos (an oid and no id) in everyone's feed;
// uploads become photos with ids. The app reaches it through the JVM's http proxy setting.
//
// Run: PhotoApiServer <port> [--latest-build N] [image files...]
package photoapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request goes through handle, which is synchronized on the server, so requests touch the
 * users, photos, images and id counters one at a time. handle serves a stored image by name,
 * otherwise parses the query and a form or multipart body and passes them to answer, which picks
 * the reply by path: null becomes a 404, and an IllegalArgumentException becomes a status error
 * reply. Every path but android_hello and should_update needs current_user_id and the scce that
 * android_hello gave that user. A photo is looked up by its id, or by its oid when its id is 0.
 */
public class PhotoApiServer {

    public static final String BASE_URL = "http://photo-api.example";
    private static final String STORE_URL = "market://details?id=com.belverex.app";

    private static class User {
        long id;
        String name;
        String scce = UUID.randomUUID().toString();
        String pushToken;
    }

    private static class Photo {
        long id;
        long oid;
        User owner;
        String cap;
        String src;
        String type;
        JsonElement place;
        final Map<User, String> votes = new LinkedHashMap<User, String>();
    }

    private final HttpServer server;
    private final int latestBuild;
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Map<Long, User> users = new HashMap<Long, User>();
    private final List<Photo> photos = new ArrayList<Photo>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private long lastUserId;
    private long lastPhotoId;

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static PhotoApiServer start(int port, int latestBuild, List<File> imageFiles) throws IOException {
        return new PhotoApiServer(port, latestBuild, imageFiles);
    }

    public static void main(String[] args) throws IOException {
        int latestBuild = 0;
        List<File> files = new ArrayList<File>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--latest-build")) {
                latestBuild = Integer.parseInt(args[++i]);
            } else {
                files.add(new File(args[i]));
            }
        }
        PhotoApiServer server = start(Integer.parseInt(args[0]), latestBuild, files);
        System.out.println("photo-api.example stand-in on 127.0.0.1:" + server.getPort()
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
    }

    private PhotoApiServer(int port, int latestBuild, List<File> imageFiles) throws IOException {
        this.latestBuild = latestBuild;
        User friend = newUser("Robin Friend");
        for (File file : imageFiles) {
            Photo photo = newPhoto(friend, Files.readAllBytes(file.toPath()));
            photo.oid = 1000 + photo.id;
            photo.id = 0;
            photo.type = "facebook";
            photo.cap = file.getName().replaceFirst("\\.[^.]*$", "");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push token that the user registered, or null. */
    public synchronized String getPushToken(long userId) {
        User user = users.get(userId);
        return user != null ? user.pushToken : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/images/") && images.containsKey(path.substring(8))) {
            send(exchange, 200, "image/jpeg", images.get(path.substring(8)));
            return;
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> params;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            params = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        } else {
            params = parse(new String(body, StandardCharsets.UTF_8));
        }
        JsonObject answer;
        try {
            answer = answer(path, query, params);
        } catch (IllegalArgumentException e) {
            answer = new JsonObject();
            answer.addProperty("status", "error");
            answer.addProperty("message", e.getMessage());
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String path, Map<String, String> query, Map<String, String> params) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        if (path.equals("/auth/android_hello")) {
            String token = required(params, "access_token");
            User user = usersByToken.get(token);
            if (user == null) {
                user = newUser("User " + (lastUserId + 1));
                usersByToken.put(token, user);
            }
            JsonObject json = userJson(user);
            json.addProperty("scce", user.scce);
            JsonObject activeUser = new JsonObject();
            activeUser.addProperty("user_id", user.id);
            json.add("active_user", activeUser);
            answer.add("user", json);
            answer.add("photos", feed(user, ""));
            return answer;
        }
        if (path.equals("/system/should_update")) {
            boolean should = Integer.parseInt(query.get("build")) < latestBuild;
            answer.addProperty("should", should);
            answer.addProperty("playstore_url", STORE_URL);
            return answer;
        }
        User caller = users.get(parseId(query.get("current_user_id")));
        if (caller == null || !caller.scce.equals(query.get("scce"))) {
            throw new IllegalArgumentException("Unknown user or wrong scce");
        }
        switch (path) {
        case "/slideshow/facebook_photos":
            answer.add("photos", feed(caller, params.getOrDefault("already_delivered", "")));
            return answer;
        case "/submit/vote_with_photo_id":
            vote(caller, photo(required(params, "photo_id")), required(params, "vote"));
            return answer;
        case "/submit/vote_with_oid": {
            JsonObject sent = JsonParser.parseString(required(params, "photo")).getAsJsonObject();
            vote(caller, photo(sent.has("oid") ? sent.get("oid").getAsString() : "0"), required(params, "vote"));
            return answer;
        }
        case "/user/my_photos":
            answer.add("my_photos", photosOf(caller, caller));
            return answer;
        case "/user/photos": {
            User user = users.get(parseId(required(params, "user_id")));
            if (user == null) {
                throw new IllegalArgumentException("No such user");
            }
            answer.add("photos", photosOf(user, caller));
            return answer;
        }
        case "/photo/likers": {
            JsonArray likers = new JsonArray();
            for (Map.Entry<User, String> vote : photo(required(params, "photo_id")).votes.entrySet()) {
                if (vote.getValue().equals("nice")) {
                    likers.add(userJson(vote.getKey()));
                }
            }
            answer.add("likers", likers);
            return answer;
        }
        case "/submit/update_photo": {
            JsonObject sent = JsonParser.parseString(required(params, "photo")).getAsJsonObject();
            Photo photo = ownPhoto(caller, sent.get("id").getAsString());
            photo.cap = sent.has("cap") ? sent.get("cap").getAsString() : null;
            answer.add("photo", photoJson(photo, caller));
            return answer;
        }
        case "/submit/delete_photo":
            photos.remove(ownPhoto(caller, required(params, "photo_id")));
            return answer;
        case "/submit/upload_photo": {
            JsonObject sent = JsonParser.parseString(required(params, "photo")).getAsJsonObject();
            Photo photo = newPhoto(caller, params.get("image").getBytes(StandardCharsets.ISO_8859_1));
            photo.type = "upload";
            photo.cap = sent.has("cap") ? sent.get("cap").getAsString() : null;
            photo.place = sent.get("place");
            answer.addProperty("photo_id", photo.id);
            return answer;
        }
        case "/auth/set_android_notif_token":
            caller.pushToken = required(params, "token");
            return answer;
        case "/photo/get_multiple_with_id": {
            JsonArray found = new JsonArray();
            for (JsonElement up : JsonParser.parseString(required(params, "ups")).getAsJsonArray()) {
                String owner = up.getAsJsonObject().get("u").getAsString();
                String photoId = up.getAsJsonObject().get("p").getAsString();
                for (Photo photo : photos) {
                    if (String.valueOf(photo.owner.id).equals(owner) && matches(photo, photoId)) {
                        found.add(photoJson(photo, caller));
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.add("photos", found);
            return result;
        }
        default:
            return null;
        }
    }

    private User newUser(String name) {
        User user = new User();
        user.id = ++lastUserId;
        user.name = name;
        users.put(user.id, user);
        return user;
    }

    private Photo newPhoto(User owner, byte[] image) {
        Photo photo = new Photo();
        photo.id = ++lastPhotoId;
        photo.owner = owner;
        String name = photo.id + ".jpg";
        images.put(name, image);
        photo.src = BASE_URL + "/images/" + name;
        photos.add(photo);
        return photo;
    }

    private JsonArray feed(User user, String alreadyDelivered) {
        List<String> delivered = List.of(alreadyDelivered.split(","));
        JsonArray feed = new JsonArray();
        for (Photo photo : photos) {
            long identity = photo.id > 0 ? photo.id : photo.oid;
            if (photo.owner != user && !photo.votes.containsKey(user)
                    && !delivered.contains(String.valueOf(identity))) {
                feed.add(photoJson(photo, user));
            }
        }
        return feed;
    }

    private JsonArray photosOf(User owner, User viewer) {
        JsonArray list = new JsonArray();
        for (Photo photo : photos) {
            if (photo.owner == owner) {
                list.add(photoJson(photo, viewer));
            }
        }
        return list;
    }

    private void vote(User voter, Photo photo, String vote) {
        if (!vote.equals("nice") && !vote.equals("pass")) {
            throw new IllegalArgumentException("A vote is nice or pass");
        }
        photo.votes.put(voter, vote);
    }

    private static boolean matches(Photo photo, String photoId) {
        return photoId.equals(String.valueOf(photo.id > 0 ? photo.id : photo.oid));
    }

    private Photo photo(String photoId) {
        for (Photo photo : photos) {
            if (matches(photo, photoId)) {
                return photo;
            }
        }
        throw new IllegalArgumentException("No such photo");
    }

    private Photo ownPhoto(User caller, String photoId) {
        Photo photo = photo(photoId);
        if (photo.owner != caller) {
            throw new IllegalArgumentException("Not your photo");
        }
        return photo;
    }

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name);
        json.addProperty("facebook_uid", 100000 + user.id);
        return json;
    }

    private JsonObject photoJson(Photo photo, User viewer) {
        JsonObject json = new JsonObject();
        if (photo.id > 0) {
            json.addProperty("id", photo.id);
        } else {
            json.addProperty("oid", photo.oid);
        }
        json.addProperty("user_id", photo.owner.id);
        json.addProperty("user_name", photo.owner.name);
        json.addProperty("cap", photo.cap);
        json.addProperty("src", photo.src);
        json.addProperty("thumb", photo.src);
        json.addProperty("type", photo.type);
        json.add("place", photo.place);
        JsonArray likes = new JsonArray();
        for (Map.Entry<User, String> vote : photo.votes.entrySet()) {
            if (vote.getValue().equals("nice")) {
                likes.add(userJson(vote.getKey()));
            }
        }
        json.add("likes", likes);
        String vote = photo.votes.get(viewer);
        json.addProperty("did_vote", vote != null);
        json.addProperty("vote_type", "nice".equals(vote) ? 1 : 0);
        return json;
    }

    private static long parseId(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String required(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing " + key);
        }
        return value;
    }

    /**
     * key=value pairs joined by &, not percent-encoded as the app writes them; an & that is not
     * followed by a key and = belongs to the value before it (a caption in a photo's JSON).
     */
    private static Map<String, String> parse(String text) {
        Map<String, String> params = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&(?=[a-z_]+=)")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return params;
    }

    /** Form fields by name; a file part's bytes stay as ISO-8859-1 text. */
    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> params = new HashMap<String, String>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]+)\"");
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            Matcher matcher = name.matcher(part.substring(0, headersEnd));
            if (matcher.find()) {
                String value = part.substring(headersEnd + 4, part.length() - 2);
                boolean isFile = part.substring(0, headersEnd).contains("filename=");
                params.put(matcher.group(1), isFile ? value
                        : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
