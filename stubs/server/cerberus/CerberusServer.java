/*
 * Requests are routed by path in serve. Metadata posted to /metadata is kept only in the in-memory
 * map, so it is lost when the server stops, while catalog.json is read again on every catalog or
 * book request, so edits to it show without a restart. A request that no branch answers, such as
 * an unknown name or category, falls through to 404, and any exception, such as a body that is not
 * JSON, becomes a 500 carrying the exception's text.
 */
package server.cerberus;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stands in for Cerberus, the app maker's own web service (see ICerberusService), which can't be
 * had. It keeps the comic metadata uploaded to it, in memory under its title (seeded from
 * data/metadata.json), and answers a suggestion for a comic name from what it holds (any case).
 * It serves the market's catalog per category from its data folder (catalog.json: category index ->
 * books), each book's cover (covers/<id>.png) and its epub, built from the catalog entry when asked.
 * The catalog's links carry the address the client reached the server at.
 */
public class CerberusServer extends NanoHTTPD {

    /** The data folder beside this file, from the project folder. */
    public static final File DATA_FOLDER = new File("stubs/server/cerberus/data");

    private static final Pattern CATALOG = Pattern.compile("/catalog/(\\d+)");
    private static final Pattern COVER = Pattern.compile("/covers/([\\w-]+\\.png)");
    private static final Pattern BOOK = Pattern.compile("/books/([\\w-]+)\\.epub");

    private final File dataFolder;
    private final Map<String, JsonObject> metadata = new ConcurrentHashMap<>();

    public CerberusServer(int port, File dataFolder) throws IOException {
        super("127.0.0.1", port);
        this.dataFolder = dataFolder;
        File seed = new File(dataFolder, "metadata.json");
        if (seed.isFile()) {
            for (JsonElement info : read(seed).getAsJsonArray()) {
                store(info.getAsJsonObject());
            }
        }
    }

    /** A server over DATA_FOLDER on the port (0: any free port); start() and stop() run it. */
    public CerberusServer(int port) throws IOException {
        this(port, DATA_FOLDER);
    }

    /** The address to store in the app's setting pref_cerberus_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Matcher catalog = CATALOG.matcher(uri), cover = COVER.matcher(uri), book = BOOK.matcher(uri);
        try {
            if (uri.equals("/metadata") && session.getMethod() == Method.POST) {
                Map<String, String> body = new HashMap<>();
                session.parseBody(body);
                JsonObject info = JsonParser.parseString(body.get("postData")).getAsJsonObject();
                if (info.has("title")) {
                    store(info);
                    return json(info);
                }
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No title");
            } else if (uri.equals("/metadata") && session.getParms().get("name") != null) {
                JsonObject info = metadata.get(session.getParms().get("name").toLowerCase(Locale.ROOT));
                if (info != null) {
                    return json(info);
                }
            } else if (catalog.matches()) {
                JsonElement books = read(new File(dataFolder, "catalog.json")).getAsJsonObject().get(catalog.group(1));
                if (books != null) {
                    String base = "http://" + session.getHeaders().get("host") + "/";
                    JsonArray answer = new JsonArray();
                    for (JsonElement entry : books.getAsJsonArray()) {
                        JsonObject marketBook = entry.getAsJsonObject().deepCopy();
                        String id = marketBook.get("id").getAsString();
                        marketBook.addProperty("coverPath", base + "covers/" + id + ".png");
                        marketBook.addProperty("epubLink", base + "books/" + id + ".epub");
                        answer.add(marketBook);
                    }
                    return json(answer);
                }
            } else if (cover.matches() && new File(dataFolder, "covers/" + cover.group(1)).isFile()) {
                byte[] png = Files.readAllBytes(new File(dataFolder, "covers/" + cover.group(1)).toPath());
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            } else if (book.matches()) {
                for (Map.Entry<String, JsonElement> category : read(new File(dataFolder, "catalog.json")).getAsJsonObject().entrySet()) {
                    for (JsonElement entry : category.getValue().getAsJsonArray()) {
                        if (entry.getAsJsonObject().get("id").getAsString().equals(book.group(1))) {
                            byte[] epub = epub(entry.getAsJsonObject());
                            return newFixedLengthResponse(Response.Status.OK, "application/epub+zip", new ByteArrayInputStream(epub), epub.length);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    /** Kept under its title, any case. The app reads tags as an array, so an answer always has one. */
    private void store(JsonObject info) {
        if (!info.has("tags") || !info.get("tags").isJsonArray()) {
            info.add("tags", new JsonArray());
        }
        metadata.put(info.get("title").getAsString().toLowerCase(Locale.ROOT), info);
    }

    private static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Response json(JsonElement body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body.toString());
    }

    /** An epub of one chapter, the summary, with the book's cover when the data folder has one. */
    private byte[] epub(JsonObject book) throws IOException {
        String id = book.get("id").getAsString();
        String title = xml(book.get("title").getAsString());
        File cover = new File(dataFolder, "covers/" + id + ".png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] type = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry mimetype = new ZipEntry("mimetype");
            CRC32 crc = new CRC32();
            crc.update(type);
            mimetype.setMethod(ZipEntry.STORED);
            mimetype.setSize(type.length);
            mimetype.setCrc(crc.getValue());
            zip.putNextEntry(mimetype);
            zip.write(type);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/book.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + title + "</title></head><body><h1>" + title + "</h1><p>" + xml(book.get("summary").getAsString()) + "</p></body></html>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
                    + title + "</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>" + title
                    + "</text></navLabel><content src=\"book.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>"
                    + xml(book.get("author").getAsString()) + "</dc:creator><dc:identifier id=\"id\">" + id + "</dc:identifier>"
                    + (cover.isFile() ? "<meta name=\"cover\" content=\"cover\"/>" : "") + "</metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"book\" href=\"book.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + (cover.isFile() ? "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>" : "")
                    + "</manifest><spine toc=\"ncx\"><itemref idref=\"book\"/></spine></package>");
            if (cover.isFile()) {
                zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
                zip.write(Files.readAllBytes(cover.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
