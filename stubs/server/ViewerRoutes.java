// Stand-in (part of the replacement server, see ReplacementServer): the viewer: next book info and the house banner.
package server;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class ViewerRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        return null;
    }
}
