// Stand-in (part of the replacement server, see ReplacementServer): the bookshelf: the list, book info, balance and book files.
package server;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class ShelfRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        return null;
    }
}
