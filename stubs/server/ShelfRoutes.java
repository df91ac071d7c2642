// Stand-in (part of the replacement server, see ReplacementServer): the bookshelf: the list, book info, balance and book files.
// The list is data/bookshelf.json; it needs the login cookie "sid" that the web login sets. Each book with a folder
// data/books/<id>/ is served as <id>.npk, a ZIP of that folder (book.xml and the cover first, fixed entry times, so its
// MD5 stays the same); the list's md5 of each npk and cover is that of the file served.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.ReplacementServer.Reply;
import server.ReplacementServer.Request;

class ShelfRoutes {
    static final String FILES = "http://api-server.example/books/";

    static Reply route(ReplacementServer server, Request request) throws Exception {
        if (!request.appHost()) return null;
        String path = request.path;
        if (path.equals("/api/bookshelf/gals") || path.equals("/api/bookshelf/galtab")) {
            if (request.sid() == null) {
                return ReplacementServer.json(new JSONObject().put("succ", false).put("failCode", "needLogin"));
            }
            return ReplacementServer.json(shelf(server).put("succ", true));
        }
        if (path.startsWith("/api/book_info/iphone/")) {
            int id = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
            JSONObject book = find(bookset(server, id), "id", id);
            if (book == null) return ReplacementServer.json(new JSONObject().put("succ", false).put("failCode", "noBook"));
            md5s(server, book);
            return ReplacementServer.json(new JSONObject().put("succ", true).put("book", book));
        }
        if (path.equals("/api/user_balance")) {
            return ReplacementServer.json(new JSONObject().put("cash", server.cash).put("point", server.point));
        }
        if (path.startsWith("/books/") && path.endsWith(".npk")) {
            File folder = new File(server.data, path.substring(1, path.length() - 4));
            if (!folder.isDirectory()) return new Reply(404, "no book " + path);
            if (server.bookCut < 0) return new Reply(503, "network down");
            Reply reply = server.file(npk(folder), request.headers.getFirst("Range"));
            reply.piece = server.bookPiece;
            reply.cut = server.bookCut;
            return reply;
        }
        if (path.startsWith("/books/")) {
            return server.file(new File(server.data, path.substring(1)), request.headers.getFirst("Range"));
        }
        return null;
    }

    /** The list of data/bookshelf.json, each "md5" beside a url of this server's books set to that file's MD5. */
    static JSONObject shelf(ReplacementServer server) throws Exception {
        JSONObject shelf = server.readJson("bookshelf.json");
        JSONArray sets = shelf.getJSONArray("bookset");
        for (int i = 0; i < sets.length(); i++) {
            md5(server, sets.getJSONObject(i).getJSONObject("cover"));
            JSONArray books = sets.getJSONObject(i).getJSONArray("books");
            for (int j = 0; j < books.length(); j++) md5s(server, books.getJSONObject(j));
        }
        return shelf;
    }

    /** The books of the set in data/bookshelf.json that holds the book of that id (no MD5s filled in), or null. */
    static JSONArray bookset(ReplacementServer server, int id) throws Exception {
        JSONArray sets = server.readJson("bookshelf.json").getJSONArray("bookset");
        for (int i = 0; i < sets.length(); i++) {
            JSONArray books = sets.getJSONObject(i).getJSONArray("books");
            if (find(books, "id", id) != null) return books;
        }
        return null;
    }

    /** The book whose field has that value, or null. */
    static JSONObject find(JSONArray books, String field, int value) throws Exception {
        for (int j = 0; books != null && j < books.length(); j++) {
            if (books.getJSONObject(j).getInt(field) == value) return books.getJSONObject(j);
        }
        return null;
    }

    /** A book's npk and cover MD5s. */
    static void md5s(ReplacementServer server, JSONObject book) throws Exception {
        for (String asset : new String[] { "npk", "cover" }) {
            JSONObject file = book.optJSONObject(asset);
            if (file != null) md5(server, file);
        }
    }

    static void md5(ReplacementServer server, JSONObject file) throws Exception {
        String url = file.getString("url");
        if (!url.startsWith(FILES)) return;
        File local = new File(server.data, "books/" + url.substring(FILES.length()));
        if (url.endsWith(".npk")) {
            File folder = new File(local.getPath().substring(0, local.getPath().length() - 4));
            if (folder.isDirectory()) file.put("md5", ReplacementServer.md5(npk(folder)));
        } else if (local.isFile()) {
            file.put("md5", ReplacementServer.md5(Files.readAllBytes(local.toPath())));
        }
    }

    /** A ZIP of the folder's files: book.xml, then cover.*, then the others by name; every entry dated 2026-01-01. */
    static byte[] npk(File folder) throws Exception {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files, (a, b) -> rank(a).compareTo(rank(b)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                ZipEntry entry = new ZipEntry(f.getName());
                entry.setTimeLocal(LocalDateTime.of(2026, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String rank(File f) {
        String name = f.getName();
        return (name.equals("book.xml") ? "0" : name.startsWith("cover.") ? "1" : "2") + name;
    }
}
