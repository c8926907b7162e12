package server.box;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import server.OAuthServer;

/**
 * Not part of the app: a small working replacement of Box's sign-in and API hosts (Box can't be
 * had here), with the calls IBoxService makes, serving a local folder: /oauth2/authorize (the
 * login page's stand-in, see OAuthServer), /oauth2/token, /folders/{id}/items?limit=n and
 * /files/{id}/content, the last two with "Authorization: Bearer <access token>". The root folder's
 * id is "0", any other item's is its path below the folder ("/Series/Issue 1.cbz").
 *
 * Start: BoxServer.start(port, folder) and stop(); or java server.box.BoxServer PORT FOLDER. The
 * app's settings pref_box_auth_url and pref_box_api_url then hold http://127.0.0.1:PORT/.
 */
public class BoxServer extends OAuthServer {

    private BoxServer(int port, File folder) {
        super(port, folder);
    }

    public static BoxServer start(int port, File folder) throws IOException {
        return new BoxServer(port, folder).begin(true);
    }

    public static void main(String[] args) throws IOException {
        new BoxServer(Integer.parseInt(args[0]), new File(args[1])).begin(false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals("/oauth2/authorize")) {
                return authorize(session);
            }
            if (uri.equals("/oauth2/token") && session.getMethod() == Method.POST) {
                return token(session);
            }
            String authorization = session.getHeaders().get("authorization");
            if (!isLive(authorization == null ? null : authorization.replaceFirst("^Bearer ", ""))) {
                return unauthorized();
            }
            if (uri.startsWith("/folders/") && uri.endsWith("/items")) {
                File dir = item(uri.substring("/folders/".length(), uri.length() - "/items".length()));
                String limit = session.getParms().get("limit");
                return dir == null || !dir.isDirectory() ? notFound()
                        : json(Response.Status.OK, items(dir, limit == null ? 100 : Integer.parseInt(limit)));
            }
            if (uri.startsWith("/files/") && uri.endsWith("/content")) {
                File file = item(uri.substring("/files/".length(), uri.length() - "/content".length()));
                return file == null || !file.isFile() ? notFound() : file(file);
            }
            return notFound();
        } catch (Exception e) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private File item(String id) {
        return id.equals("0") ? folder : id.startsWith("/") ? resolve(id) : null;
    }

    private String items(File dir, int limit) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < files.length && i < limit; i++) {
            entries.append(i == 0 ? "" : ",").append("{\"type\":").append(files[i].isDirectory() ? "\"folder\"" : "\"file\"")
                    .append(",\"id\":").append(quote(relative(files[i]))).append(",\"name\":").append(quote(files[i].getName())).append('}');
        }
        return "{\"total_count\":" + files.length + ",\"entries\":[" + entries + "]}";
    }
}
