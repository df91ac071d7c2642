// Stand-in (part of the replacement server, see ReplacementServer): the pages' requests that the app makes itself (device registration, the friend list).
package server;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class PageRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        return null;
    }
}
