// Stand-in (part of the replacement server, see ReplacementServer): purchases: the restore URL.
package server;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class StoreRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        return null;
    }
}
