// Stand-in (part of the replacement server, see ReplacementServer): the push notify server. POST /<appid>/subscribe/
// keeps each device's subscription (its form fields, by app id and device uid; status "uninstalled" when push is off)
// and GET /files/... serves the pictures of big-picture messages from data/notify.
package server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

public class NotifyRoutes {
    /** The subscriptions this server keeps, by "appid/deviceuid". */
    public static Map<String, Map<String, String>> subscriptions(ReplacementServer server) {
        return server.subscriptions;
    }

    static Reply route(ReplacementServer server, Request request) throws Exception {
        if (!"notify-server.example".equals(request.host)) return null;
        String[] path = request.path.split("/");
        if (request.path.startsWith("/files/")) {
            return server.file(new File(server.data, "notify/" + request.path.substring("/files/".length())), null);
        }
        if ("POST".equals(request.method) && path.length == 3 && "subscribe".equals(path[2])) {
            for (String field : new String[] {"method", "devicetoken", "deviceuid", "status"}) {
                if (request.params.getOrDefault(field, "").isEmpty()) return new Reply(400, "no " + field);
            }
            subscriptions(server).put(path[1] + "/" + request.params.get("deviceuid"), new LinkedHashMap<>(request.params));
            return ReplacementServer.json(new org.json.JSONObject().put("result", "ok").put("status", request.params.get("status")));
        }
        return null;
    }
}
