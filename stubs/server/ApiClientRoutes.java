// Stand-in (part of the replacement server, see ReplacementServer): the API clients' servers: players and their metas
// (api.sysavan.co.kr/player/..., player.service.example/...), events and counters (api.sysavan.co.kr and
// api.vendor.example; the events are data/api/events.json) and videos (video.vendor.example; data/api/ip_country.json,
// data/api/episodes.json). Players, metas, applied events and counters are kept while the server runs.
package server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class ApiClientRoutes {
    static final class Player {
        String publicKey = UUID.randomUUID().toString(), privateKey = UUID.randomUUID().toString();
        String realm, login, name, email, password;
        final JSONObject metas = new JSONObject();
        final Map<Integer, Integer> applied = new HashMap<>();
    }

    final List<Player> players = new ArrayList<>();
    final Map<String, JSONObject> counters = new HashMap<>();
    final List<Map<String, String>> payments = new ArrayList<>();

    Reply route(ReplacementServer server, Request request) throws Exception {
        String host = request.host, path = request.path;
        if ("api.sysavan.co.kr".equals(host) && path.startsWith("/player/")) return player(request, path.substring(7));
        if ("player.service.example".equals(host)) return player(request, path);
        if ("api.sysavan.co.kr".equals(host) || "api.vendor.example".equals(host)) {
            if (path.startsWith("/event/")) return event(server, request, path.substring(6));
            if (path.startsWith("/counter/")) return counter(request, path.substring(9));
        }
        if ("video.vendor.example".equals(host)) return video(server, request);
        return null;
    }

    private synchronized Reply player(Request request, String path) throws Exception {
        Map<String, String> p = request.params;
        String realm = p.get("realm");
        if (path.endsWith("/register/")) {
            String login = path.equals("/register/") ? "device:" + p.get("device_id")
                    : path.equals("/connect/xiaomi/register/") ? "xiaomi:" + p.get("user_uid")
                    : path.substring(9, path.indexOf("/register/")) + ":" + p.get("user_id");
            Player player = find(realm, login);
            boolean isNew = player == null;
            if (isNew) {
                player = new Player();
                player.realm = realm;
                player.login = login;
                player.name = "player" + (players.size() + 1);
                players.add(player);
            }
            return ReplacementServer.json(keys(player).put("new", isNew));
        }
        if (path.equals("/login/")) {
            for (Player player : players) {
                if (player.realm.equals(realm) && p.get("email").equals(player.email) && p.get("password").equals(player.password)) {
                    return ReplacementServer.json(keys(player));
                }
            }
            return ReplacementServer.json(new JSONObject().put("success", false).put("message", "wrong email or password"));
        }
        if (path.startsWith("/connect/") && path.endsWith("/meta/")) {
            Player player = find(null, path.substring(9, path.indexOf("/meta/")) + ":" + p.get("user_id"));
            if (player == null) return new Reply(404, "no such user");
            return ReplacementServer.json(new JSONObject().put("_tag", p.get("_tag")).put(p.get("key"), player.metas.opt(p.get("key"))));
        }
        if (path.equals("/connect/kakao/payment/")) {
            payments.add(p);
            return ReplacementServer.json(new JSONObject().put("success", true));
        }
        Player player = byKey(p.get("public_key"), p.get("private_key"));
        if (player == null) return new Reply(403, "unknown player");
        String key = p.get("key");
        switch (path) {
            case "/unregister/":
                players.remove(player);
                return ReplacementServer.json(new JSONObject().put("success", true));
            case "/get_info":
                return ReplacementServer.json(new JSONObject().put("name", player.name).put("email", player.email));
            case "/set_info/":
                if (p.containsKey("password") && player.password != null && !player.password.equals(p.get("old_password"))) {
                    return ReplacementServer.json(new JSONObject().put("success", false).put("message", "wrong old password"));
                }
                if (p.containsKey("name")) player.name = p.get("name");
                if (p.containsKey("email")) player.email = p.get("email");
                if (p.containsKey("password")) player.password = p.get("password");
                return ReplacementServer.json(new JSONObject().put("success", true));
            case "/set_meta/":
                player.metas.put(key, new JSONTokener(p.get("value")).nextValue());
                String getKey = p.containsKey("getkey") ? p.get("getkey") : key;
                return ReplacementServer.json(new JSONObject().put("success", true).put("_tag", p.get("_tag")).put(getKey, player.metas.opt(getKey)));
            case "/get_meta":
                String value = new JSONArray().put(player.metas.opt(key)).toString();
                return new Reply(200, value.substring(1, value.length() - 1));
            case "/clear_meta/":
                player.metas.remove(key);
                return ReplacementServer.json(new JSONObject().put("success", true).put("_tag", p.get("_tag")));
            default:
                return null;
        }
    }

    private Player find(String realm, String login) {
        for (Player player : players) {
            if ((realm == null || player.realm.equals(realm)) && player.login.equals(login)) return player;
        }
        return null;
    }

    private Player byKey(String publicKey, String privateKey) {
        for (Player player : players) {
            if (player.publicKey.equals(publicKey) || player.privateKey.equals(privateKey)) return player;
        }
        return null;
    }

    private static JSONObject keys(Player player) throws Exception {
        return new JSONObject().put("success", true).put("public_key", player.publicKey).put("private_key", player.privateKey)
                .put("name", player.name).put("realm", player.realm);
    }

    /** Events: check/<id>/, apply/ (form or query) and the list; tz_offset must be a signed number of seconds. */
    private synchronized Reply event(ReplacementServer server, Request request, String path) throws Exception {
        Map<String, String> p = request.params;
        // a "+" left unescaped in a query arrives as a space
        if (p.containsKey("tz_offset") && !p.get("tz_offset").trim().matches("[+-]?\\d+")) return new Reply(400, "bad tz_offset " + p.get("tz_offset"));
        Player player = byKey(p.get("public_key"), p.get("private_key"));
        if (player == null) return new Reply(403, "unknown player");
        JSONArray events = server.readJson("api/events.json").getJSONArray("events");
        if (path.equals("/")) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                event.put("applied_count", player.applied.getOrDefault(event.getInt("event_id"), 0));
            }
            return ReplacementServer.json(events);
        }
        int id = Integer.parseInt(path.startsWith("/check/") ? path.substring(7, path.length() - 1) : p.get("event_id"));
        JSONObject event = null;
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getInt("event_id") == id) event = events.getJSONObject(i);
        }
        int count = player.applied.getOrDefault(id, 0);
        if (event == null) return ReplacementServer.json(new JSONObject().put("success", false).put("message", "no such event"));
        if (path.equals("/apply/")) {
            if (count > 0 && !event.getBoolean("allow_multiple")) {
                return ReplacementServer.json(new JSONObject().put("success", false).put("count", count).put("message", "already applied"));
            }
            player.applied.put(id, ++count);
        }
        return ReplacementServer.json(new JSONObject().put("success", true).put("count", count));
    }

    /** A counter: a POST adds its value (and needs the password the counter was made with), a GET reads it. */
    private synchronized Reply counter(Request request, String key) throws Exception {
        JSONObject counter = counters.get(key);
        if ("POST".equals(request.method)) {
            Map<String, String> p = request.params;
            if (counter == null) {
                counter = new JSONObject().put("key", key).put("value", 0).put("title", p.get("title"));
                if (p.containsKey("password")) counter.put("password", p.get("password"));
                counters.put(key, counter);
            } else if (counter.has("password") && !counter.getString("password").equals(p.get("password"))) {
                return new Reply(403, "wrong password");
            }
            counter.put("value", counter.getInt("value") + Integer.parseInt(p.get("value")));
            if (p.containsKey("title")) counter.put("title", p.get("title"));
        }
        if (counter == null) return new Reply(404, "no counter " + key);
        return ReplacementServer.json(new JSONObject().put("key", key).put("title", counter.opt("title")).put("value", counter.get("value")));
    }

    /** The country of an address (the caller's own without ?ip=), and an episode's video files by uid or by its numbers. */
    private Reply video(ReplacementServer server, Request request) throws Exception {
        Map<String, String> p = request.params;
        if (request.path.equals("/ip")) {
            String ip = p.containsKey("ip") ? p.get("ip") : request.remote;
            return ReplacementServer.json(new JSONObject().put("ip", ip).put("country", server.readJson("api/ip_country.json").optString(ip, "NOT FOUND")));
        }
        if (request.path.equals("/episode/url")) {
            JSONArray episodes = server.readJson("api/episodes.json").getJSONArray("episodes");
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                boolean match = p.containsKey("uid") ? episode.getString("uid").equals(p.get("uid")) : p.size() >= 5;
                for (String field : new String[] {"category", "group_id", "lang", "season_no", "episode_no"}) {
                    if (!p.containsKey("uid")) match &= episode.getString(field).equals(p.get(field));
                    episode.remove(field);
                }
                episode.remove("uid");
                if (match) return ReplacementServer.json(episode);
            }
            return new Reply(404, "no such episode");
        }
        return null;
    }
}
