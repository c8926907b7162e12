package server.onedrive;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import server.OAuthServer;

/**
 * Not part of the app: a small working replacement of Microsoft's login host and the OneDrive (Live
 * Connect v5.0) API (neither can be had here), with the calls IOnedriveService makes, serving a
 * local folder: /oauth20_authorize.srf (the login page's stand-in, see OAuthServer),
 * /oauth20_token.srf, /me/skydrive (the folder itself), /{id}/files and /{id}/content, the last
 * three with ?access_token=. An item's id is its path below the folder ("/" for the folder).
 *
 * Start: OnedriveServer.start(port, folder) and stop(); or java server.onedrive.OnedriveServer PORT
 * FOLDER. The app's settings pref_onedrive_login_url and pref_onedrive_api_url then hold
 * http://127.0.0.1:PORT/.
 */
public class OnedriveServer extends OAuthServer {

    private OnedriveServer(int port, File folder) {
        super(port, folder);
    }

    public static OnedriveServer start(int port, File folder) throws IOException {
        return new OnedriveServer(port, folder).begin(true);
    }

    public static void main(String[] args) throws IOException {
        new OnedriveServer(Integer.parseInt(args[0]), new File(args[1])).begin(false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals("/oauth20_authorize.srf")) {
                return authorize(session);
            }
            if (uri.equals("/oauth20_token.srf") && session.getMethod() == Method.POST) {
                return token(session);
            }
            if (!isLive(session.getParms().get("access_token"))) {
                return unauthorized();
            }
            if (uri.equals("/me/skydrive")) {
                return json(Response.Status.OK, item(folder));
            }
            if (uri.endsWith("/files")) {
                File dir = resolve(uri.substring(1, uri.length() - "/files".length()));
                if (dir == null || !dir.isDirectory()) {
                    return notFound();
                }
                File[] files = dir.listFiles();
                Arrays.sort(files);
                StringBuilder data = new StringBuilder();
                for (File file : files) {
                    data.append(data.length() == 0 ? "" : ",").append(item(file));
                }
                return json(Response.Status.OK, "{\"data\":[" + data + "]}");
            }
            if (uri.endsWith("/content")) {
                File file = resolve(uri.substring(1, uri.length() - "/content".length()));
                return file == null || !file.isFile() ? notFound() : file(file);
            }
            return notFound();
        } catch (Exception e) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private String item(File file) throws IOException {
        return "{\"id\":" + quote(relative(file)) + ",\"name\":" + quote(file.getName())
                + ",\"type\":" + (file.isDirectory() ? "\"folder\"" : "\"file\"") + "}";
    }
}
