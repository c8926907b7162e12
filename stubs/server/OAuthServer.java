package server;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Not part of the app: the OAuth part of the local Box and OneDrive servers. The sign-in address
 * stands for the provider's login page (a sign-in service, not rebuilt): it signs in at once and
 * sends the browser back to redirect_uri with a new code and the state it was given. The token
 * address swaps such a code, once, or the last refresh token for an access token that lasts an
 * hour and a new refresh token; data requests must carry a live access token.
 */
public abstract class OAuthServer extends FolderServer {

    private static final long LIFETIME_SECONDS = 3600;

    private final Set<String> codes = new HashSet<>();
    /** Refresh token -> the access token issued with it. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Access token -> end of its life (ms). */
    private final Map<String, Long> accessTokens = new HashMap<>();

    protected OAuthServer(int port, File folder) {
        super(port, folder);
    }

    /** Ends every access token issued so far, as time would; refresh tokens stay good. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    protected synchronized Response authorize(IHTTPSession session) throws UnsupportedEncodingException {
        Map<String, String> parms = session.getParms();
        if (parms.get("redirect_uri") == null || !"code".equals(parms.get("response_type"))) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid_request\"}");
        }
        String code = UUID.randomUUID().toString();
        codes.add(code);
        Response response = newFixedLengthResponse(Response.Status.FOUND, MIME_PLAINTEXT, "");
        response.addHeader("Location", parms.get("redirect_uri") + "?code=" + code + "&state="
                + URLEncoder.encode(parms.get("state") == null ? "" : parms.get("state"), "UTF-8"));
        return response;
    }

    protected synchronized Response token(IHTTPSession session) throws IOException, ResponseException {
        session.parseBody(new HashMap<String, String>());
        Map<String, String> form = session.getParms();
        String grant = form.get("grant_type");
        String oldAccess = "refresh_token".equals(grant) ? refreshTokens.remove(form.get("refresh_token")) : null;
        if (oldAccess == null && !("authorization_code".equals(grant) && codes.remove(form.get("code")))) {
            return json(Response.Status.BAD_REQUEST, "{\"error\":\"invalid_grant\"}");
        }
        accessTokens.remove(oldAccess);
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + LIFETIME_SECONDS * 1000);
        refreshTokens.put(refresh, access);
        return json(Response.Status.OK, "{\"access_token\":" + quote(access) + ",\"refresh_token\":" + quote(refresh)
                + ",\"token_type\":\"bearer\",\"expires_in\":" + LIFETIME_SECONDS + "}");
    }

    protected synchronized boolean isLive(String accessToken) {
        Long end = accessTokens.get(accessToken);
        return end != null && end > System.currentTimeMillis();
    }

    protected static Response unauthorized() {
        return json(Response.Status.UNAUTHORIZED, "{\"error\":\"invalid_token\"}");
    }
}
