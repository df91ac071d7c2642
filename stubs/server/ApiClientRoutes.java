// Stand-in (part of the replacement server, see ReplacementServer): the API clients' servers (player, event, counter and video).
package server;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class ApiClientRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        return null;
    }
}
