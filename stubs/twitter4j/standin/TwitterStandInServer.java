// Stand-in for Twitter's sign-in and REST service, on localhost (see the class comment).
package twitter4j.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for Twitter's OAuth 1.0a sign-in and REST 1.1 service (api.twitter.com), which can't
 * be had here: a plain HTTP server on localhost serving what twitter4j calls for the app's
 * TwitterSession. POST oauth/request_token, GET oauth/authorize (a sign-in page; approving
 * redirects to the app's callback with oauth_token and oauth_verifier, refusing with denied),
 * POST oauth/access_token, GET 1.1/account/verify_credentials.json, POST 1.1/statuses/update.json,
 * and the profile image. Tokens are random and checked; OAuth signatures are not.
 * start() points twitter4j's system properties at it. twitter4j reads them once, when its
 * configuration is first loaded, so start() must run before the app first uses twitter4j.
 */
public final class TwitterStandInServer implements HttpHandler {
    private static TwitterStandInServer running;

    private final HttpServer server;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    // request token -> {secret, callback, verifier once approved, screen name once approved}
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
    // access token -> {user id, screen name}
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<String, String[]>();
    private final List<String> statuses = new ArrayList<String>();
    private final byte[] profileImage;

    /** Starts the server once per JVM on a free port and points twitter4j at it. */
    public static synchronized TwitterStandInServer start() throws IOException {
        if (running == null) {
            running = new TwitterStandInServer();
            System.setProperty("twitter4j.restBaseURL", running.base + "1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", running.base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", running.base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", running.base + "oauth/access_token");
        }
        return running;
    }

    private TwitterStandInServer() throws IOException {
        final BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        final Graphics g = image.getGraphics();
        g.setColor(new Color(0x1da1f2));
        g.fillRect(0, 0, 48, 48);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        profileImage = png.toByteArray();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The user signs in as screenName and approves: returns the callback URL the service
     * redirects to.
     */
    public String approve(String requestToken, String screenName) throws IOException {
        final String[] request = requestTokens.get(requestToken);
        if (request == null) {
            throw new IOException("unknown request token " + requestToken);
        }
        request[2] = newToken();
        request[3] = screenName == null || screenName.isEmpty() ? "habit_user" : screenName;
        return request[1] + "?oauth_token=" + requestToken + "&oauth_verifier=" + request[2];
    }

    /** Every posted status, as "screen_name: text", oldest first. */
    public List<String> statuses() {
        synchronized (statuses) {
            return new ArrayList<String>(statuses);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        final String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        final Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
        final Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        final String token = m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
        final String[] user = token == null ? null : accessTokens.get(token);

        if (route.equals("POST /oauth/request_token")) {
            final String requestToken = newToken(), secret = newToken();
            requestTokens.put(requestToken, new String[] {secret, params.get("oauth_callback"), null, null});
            reply(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + requestToken
                    + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (route.equals("GET /oauth/authorize") && requestTokens.containsKey(params.get("oauth_token"))) {
            final String requestToken = params.get("oauth_token");
            if (params.containsKey("approve") || params.containsKey("deny")) {
                final String[] request = requestTokens.get(requestToken);
                ex.getResponseHeaders().set("Location", params.containsKey("approve")
                        ? approve(requestToken, params.get("screen_name")) : request[1] + "?denied=" + requestToken);
                reply(ex, 302, "text/plain", "");
            } else {
                reply(ex, 200, "text/html", "<html><body><h1>Sign in to Twitter</h1><form action=\"authorize\">"
                        + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + requestToken + "\">"
                        + "Username <input name=\"screen_name\" value=\"habit_user\"> "
                        + "<button name=\"approve\" value=\"1\">Authorize app</button> "
                        + "<button name=\"deny\" value=\"1\">Cancel</button></form></body></html>");
            }
        } else if (route.equals("POST /oauth/access_token") && token != null && requestTokens.containsKey(token)
                && requestTokens.get(token)[2] != null && requestTokens.get(token)[2].equals(params.get("oauth_verifier"))) {
            final String[] request = requestTokens.remove(token);
            // A new random id is drawn on each exchange, so signing in twice as the same screen
            // name gives different ids, unlike Twitter, where an account keeps one id.
            final String userId = String.valueOf(1000000 + random.nextInt(9000000));
            final String accessToken = userId + "-" + newToken(), secret = newToken();
            accessTokens.put(accessToken, new String[] {userId, request[3]});
            reply(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + accessToken + "&oauth_token_secret=" + secret
                    + "&user_id=" + userId + "&screen_name=" + URLEncoder.encode(request[3], "UTF-8"));
        } else if (route.equals("GET /1.1/account/verify_credentials.json") && user != null) {
            // Twitter's user object has many more fields; here it has only id, id_str,
            // screen_name, name (the screen name again) and profile_image_url.
            reply(ex, 200, "application/json", userJson(user));
        } else if (route.equals("POST /1.1/statuses/update.json") && user != null && params.get("status") != null) {
            synchronized (statuses) {
                statuses.add(user[1] + ": " + params.get("status"));
            }
            final SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            final long id = Math.abs(random.nextLong());
            reply(ex, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + quote(params.get("status"))
                    + ",\"created_at\":\"" + date.format(new Date()) + "\",\"user\":" + userJson(user) + "}");
        } else if (route.equals("GET /profile_image.png")) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, profileImage.length);
            ex.getResponseBody().write(profileImage);
            ex.close();
        } else {
            // Every unmatched route lands here with 401 and code 89, including unknown paths,
            // which Twitter answers with 404.
            reply(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        }
    }

    private String userJson(String[] user) {
        return "{\"id\":" + user[0] + ",\"id_str\":\"" + user[0] + "\",\"screen_name\":" + quote(user[1]) + ",\"name\":"
                + quote(user[1]) + ",\"profile_image_url\":\"" + base + "profile_image.png\"}";
    }

    private String newToken() {
        return new java.math.BigInteger(130, random).toString(32);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static Map<String, String> parse(String form) throws IOException {
        final Map<String, String> map = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                final int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        final OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
