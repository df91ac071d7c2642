// Stand-in (part of the replacement server, see ReplacementServer): the pages' requests that the app makes itself (device registration, the friend list).
// A device is registered to the user of the login cookie "sid"; the friend list answers, of the user ids asked about,
// those who are members: data/page/members.json and the users who registered a device.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class PageRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        if (!request.appHost()) return null;
        JSONObject registered = server.devices;
        if (request.path.equals("/api/register_device")) {
            String user = request.sid() != null ? request.sid() : "guest";
            registered.put(request.params.get("device_id"), user);
            return ReplacementServer.json(new JSONObject().put("succ", true).put("user", user));
        }
        if (request.path.equals("/api/contact_list")) {
            Set<Object> members = new HashSet<>();
            JSONArray listed = server.readJson("page/members.json").getJSONArray("members");
            for (int i = 0; i < listed.length(); i++) members.add(listed.get(i));
            for (Iterator<String> ids = registered.keys(); ids.hasNext(); ) members.add(registered.get(ids.next()));
            JSONArray friends = new JSONArray();
            for (String uuid : request.params.getOrDefault("uuids", "").split(",")) {
                if (members.contains(uuid)) friends.put(uuid);
            }
            JSONObject info = new JSONObject().put("friend_info", new JSONObject().put("list", friends).put("count", friends.length()));
            return ReplacementServer.json(new JSONObject().put("succ", true).put("info", info));
        }
        return null;
    }
}
