// Stand-in (part of the replacement server, see ReplacementServer): the viewer: next book info and the house banner.
// A book's previous and next books are the books of its bookset (data/bookshelf.json) numbered one below and above it;
// the link's type says how the viewer reaches it: a purchased book is read from the shelf ("userbook"), a daily comic's
// book ids come from its url, other books are in the free-comic or store tab. Banner images are data/viewer/<name>.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class ViewerRoutes {
    static Reply route(ReplacementServer server, Request request) throws Exception {
        if (!request.appHost()) return null;
        String path = request.path;
        if (path.startsWith("/api/next_book_info/gals/") || path.startsWith("/api/daily_books/")) {
            int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            JSONArray books = ShelfRoutes.bookset(server, id);
            if (books == null) return ReplacementServer.json(new JSONObject().put("succ", false));
            if (path.startsWith("/api/daily_books/")) {
                return ReplacementServer.json(new JSONObject().put("succ", true).put("books", new JSONArray().put(id)));
            }
            int bookNo = ShelfRoutes.find(books, "id", id).getInt("book_no");
            return ReplacementServer.json(new JSONObject().put("succ", true).put("prevbook", link(books, bookNo - 1)).put("nextbook", link(books, bookNo + 1)));
        }
        if (path.startsWith("/viewer/")) {
            return server.file(new File(server.data, path.substring(1)), null);
        }
        return null;
    }

    /** The link to the bookset's book of that number, or type "none". */
    static JSONObject link(JSONArray books, int bookNo) throws Exception {
        JSONObject book = ShelfRoutes.find(books, "book_no", bookNo);
        if (book != null) {
            String id = String.valueOf(book.getInt("id"));
            String type = book.optBoolean("dailycomic") ? "dailycomic" : book.optBoolean("purchased") ? "userbook"
                    : book.optBoolean("freecomic") ? "freecomic" : "store";
            String url = type.equals("dailycomic") ? "/api/daily_books/" + id : type.equals("userbook") ? "" : "/bookset/" + book.optInt("bookset_id");
            return new JSONObject().put("type", type).put("id", id).put("name", book.getString("title")).put("url", url);
        }
        return new JSONObject().put("type", "none").put("id", "").put("name", "").put("url", "");
    }
}
