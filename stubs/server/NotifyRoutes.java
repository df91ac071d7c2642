// Stand-in (part of the replacement server, see ReplacementServer): the push notify server.
package server;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class NotifyRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        return null;
    }
}
