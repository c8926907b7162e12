package server.comicstreamer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.FolderServer;

/**
 * Not part of the app: a small working replacement of a ComicStreamer server (a host program that
 * can't be had here), with the endpoints IComicStreamerService calls, serving the comics (cbz, cbr,
 * zip, rar) of a local folder. Folders are named by their path below it: /folders lists the
 * folder's sub-folders (named by their full path), /folders/{path} one folder ("current" is its
 * full path), /comiclist the comics, all or those directly in ?folder=<full path>, each with a
 * number and its full path, and /comic/{number}/file sends one. No API key is asked for.
 *
 * Start: ComicStreamerServer.start(port, folder) and stop(); or
 * java server.comicstreamer.ComicStreamerServer PORT FOLDER. The user types 127.0.0.1 and the port
 * in the app's ComicStreamer settings.
 */
public class ComicStreamerServer extends FolderServer {

    /** The comics' full paths; a comic's number is its place here plus one, kept while serving. */
    private final List<String> comics = new ArrayList<>();

    private ComicStreamerServer(int port, File folder) {
        super(port, folder);
    }

    public static ComicStreamerServer start(int port, File folder) throws IOException {
        return new ComicStreamerServer(port, folder).begin(true);
    }

    public static void main(String[] args) throws IOException {
        new ComicStreamerServer(Integer.parseInt(args[0]), new File(args[1])).begin(false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals("/folders") || uri.startsWith("/folders/")) {
                File dir = resolve(uri.substring("/folders".length()));
                return dir == null || !dir.isDirectory() ? notFound() : json(Response.Status.OK, folders(dir));
            }
            if (uri.equals("/comiclist")) {
                String in = session.getParms().get("folder");
                File dir = in == null ? folder : resolve(relative(new File(in)));
                return dir == null ? notFound() : json(Response.Status.OK, comicList(dir, in == null));
            }
            if (uri.startsWith("/comic/") && uri.endsWith("/file")) {
                int number = Integer.parseInt(uri.substring("/comic/".length(), uri.length() - "/file".length()));
                String path;
                synchronized (comics) {
                    path = number > 0 && number <= comics.size() ? comics.get(number - 1) : null;
                }
                return path == null || !new File(path).isFile() ? notFound() : file(new File(path));
            }
            return notFound();
        } catch (IOException | NumberFormatException e) {
            return notFound();
        }
    }

    private String folders(File dir) throws IOException {
        StringBuilder json = new StringBuilder("{\"current\":").append(quote(dir.getCanonicalPath())).append(",\"folders\":[");
        for (File child : sorted(dir)) {
            if (child.isDirectory()) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"name\":").append(quote(child.getCanonicalPath()))
                        .append(",\"url_path\":").append(quote("/folders" + relative(child))).append('}');
            }
        }
        return json.append("]}").toString();
    }

    private String comicList(File dir, boolean below) throws IOException {
        List<File> found = new ArrayList<>();
        collect(dir, below, found);
        StringBuilder json = new StringBuilder("{\"comics\":[");
        for (File comic : found) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(number(comic.getCanonicalPath()))
                    .append(",\"path\":").append(quote(comic.getCanonicalPath())).append('}');
        }
        return json.append("],\"total_count\":").append(found.size()).append('}').toString();
    }

    private static void collect(File dir, boolean below, List<File> found) {
        for (File child : sorted(dir)) {
            if (isComic(child)) {
                found.add(child);
            } else if (below && child.isDirectory()) {
                collect(child, true, found);
            }
        }
    }

    private int number(String path) {
        synchronized (comics) {
            if (!comics.contains(path)) {
                comics.add(path);
            }
            return comics.indexOf(path) + 1;
        }
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }
}
