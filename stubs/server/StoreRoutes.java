// Stand-in (part of the replacement server, see ReplacementServer): purchases: the restore URL. A charge of a known
// item (data/store/items.json: item id to cash) is credited once for its transaction id, raising the user's cash;
// the same transaction again is refused with "alreadyUsedTransaction".
package server;

import org.json.JSONObject;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class StoreRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        if (!request.appHost()) return null;
        if (!request.path.equals("/api/restore")) return null;
        String tid = request.params.getOrDefault("tid", "");
        int add = server.readJson("store/items.json").optInt(request.params.getOrDefault("iap_id", ""), 0);
        JSONObject answer = new JSONObject();
        synchronized (server.credited) {
            if (tid.isEmpty() || add <= 0) {
                answer.put("succ", false).put("failCode", "invalidTransaction");
            } else if (!server.credited.add(tid)) {
                answer.put("succ", false).put("failCode", "alreadyUsedTransaction");
            } else {
                server.cash += add;
                answer.put("succ", true).put("add", add);
            }
        }
        return ReplacementServer.json(answer);
    }
}
