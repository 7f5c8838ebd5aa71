/*
 * Stand-in for the Twitter API (OAuth 1.0a and REST 1.1) that twitter4j talks to: a loopback HTTP
 * server for runs and tests. It checks each request's OAuth HMAC-SHA1 signature, issues request
 * tokens (POST /oauth/request_token), lets the user in at GET /oauth/authenticate by redirecting to
 * the callback with oauth_token and oauth_verifier, trades them for an access token
 * (POST /oauth/access_token), and takes statuses (POST /1.1/statuses/update.json, form) and statuses
 * with a picture (POST /1.1/statuses/update_with_media.json, multipart with "status" and "media[]").
 * Not Twitter's code.
 */
package com.telvinix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TwitterServer implements HttpHandler
{
    private final HttpServer server;
    private final String consumerKey;
    private final String consumerSecret;
    /** token -> secret, for request and access tokens. */
    private final Map<String, String> secrets = new ConcurrentHashMap<String, String>();
    /** request token -> callback URL, then verifier once the user let the app in. */
    private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    private final List<String> accessTokens = new CopyOnWriteArrayList<String>();
    private final List<String> statuses = new CopyOnWriteArrayList<String>();
    private int next;

    public TwitterServer(String consumerKey, String consumerSecret) throws IOException
    {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** http://127.0.0.1:port/ */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Statuses taken, oldest first: the text, plus " +media(n bytes)" for a picture. */
    public List<String> statuses()
    {
        return new ArrayList<String>(statuses);
    }

    /** Access tokens issued so far, oldest first. */
    public List<String> accessTokens()
    {
        return new ArrayList<String>(accessTokens);
    }

    /** The user revokes the app: every access token issued so far is refused from now on. */
    public void revokeAccess()
    {
        for (String token : accessTokens)
        {
            secrets.remove(token);
        }
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/oauth/authenticate"))
        {
            String token = query.get("oauth_token");
            if (token == null || !callbacks.containsKey(token))
            {
                reply(exchange, 401, "text/plain", "Unknown request token");
                return;
            }
            // Lets the app in at once, with no sign-in page and no choice for the user, whereas
            // Twitter first shows the user a page to sign in and approve or deny the app before it
            // redirects to the callback.
            String verifier = "verifier" + (++next);
            verifiers.put(token, verifier);
            String callback = callbacks.get(token);
            exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                    + "oauth_token=" + enc(token) + "&oauth_verifier=" + enc(verifier));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] body = read(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = new TreeMap<String, String>(query);
        if (type.startsWith("application/x-www-form-urlencoded"))
        {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, String> oauth = oauthHeader(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = oauth.get("oauth_token");
        params.putAll(oauth);
        String tokenSecret = token == null ? "" : secrets.get(token);
        // Checks only the consumer key, the token and the signature; oauth_timestamp and
        // oauth_nonce are never checked, whereas Twitter refuses a request whose timestamp is far
        // from its own clock.
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null
                || !signature(exchange, params, tokenSecret).equals(oauth.get("oauth_signature")))
        {
            reply(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        if (path.equals("/oauth/request_token") && params.containsKey("oauth_callback"))
        {
            String request = "request" + (++next);
            secrets.put(request, "requestsecret" + next);
            callbacks.put(request, params.get("oauth_callback"));
            reply(exchange, 200, "text/plain", "oauth_token=" + request + "&oauth_token_secret=requestsecret"
                    + next + "&oauth_callback_confirmed=true");
        }
        else if (path.equals("/oauth/access_token") && token != null
                && verifiers.containsKey(token) && verifiers.get(token).equals(params.get("oauth_verifier")))
        {
            callbacks.remove(token);
            verifiers.remove(token);
            secrets.remove(token);
            String access = "1-access" + (++next);
            secrets.put(access, "accesssecret" + next);
            accessTokens.add(access);
            // Every access token belongs to the same user, id 1 and screen name player, whereas
            // Twitter answers with the id and screen name of the user who let the app in.
            reply(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=accesssecret" + next
                    + "&user_id=1&screen_name=player");
        }
        else if (path.equals("/1.1/statuses/update.json") && accessTokens.contains(token) && params.containsKey("status"))
        {
            // Takes any status text, whatever its length and even if it repeats the last one,
            // whereas Twitter refuses an over-long status and a duplicate of a recent status.
            status(exchange, params.get("status"));
        }
        else if (path.equals("/1.1/statuses/update_with_media.json") && accessTokens.contains(token)
                && type.startsWith("multipart/form-data; boundary="))
        {
            Map<String, String> parts = multipart(body, type.substring(type.indexOf('=') + 1));
            String media = parts.get("media[]");
            if (media == null || !parts.containsKey("status"))
            {
                reply(exchange, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"media missing\"}]}");
                return;
            }
            status(exchange, new String(parts.get("status").getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8) + " +media(" + media.length() + " bytes)");
        }
        else
        {
            reply(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
        }
    }

    private void status(HttpExchange exchange, String text) throws IOException
    {
        statuses.add(text);
        // The id is just the count of statuses taken so far and created_at never changes, whereas
        // Twitter gives each status its own large id and the time it was posted.
        reply(exchange, 200, "application/json", "{\"id\":" + statuses.size() + ",\"id_str\":\"" + statuses.size()
                + "\",\"created_at\":\"Sat Aug 01 00:00:00 +0000 2026\",\"text\":\"" + text.replace("\\", "\\\\")
                .replace("\"", "\\\"") + "\",\"user\":{\"id\":1,\"screen_name\":\"player\"}}");
    }

    /** Base64 HMAC-SHA1 over METHOD&url&sorted query, form and OAuth params (OAuth 1.0a, section 3.4). */
    private String signature(HttpExchange exchange, Map<String, String> params, String tokenSecret) throws IOException
    {
        TreeMap<String, String> all = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : params.entrySet())
        {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
            {
                all.put(enc(e.getKey()), enc(e.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet())
        {
            normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String base = exchange.getRequestMethod() + "&" + enc("http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getPath()) + "&" + enc(normalized.toString());
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8),
                    "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    private static Map<String, String> oauthHeader(String header) throws IOException
    {
        Map<String, String> values = new TreeMap<String, String>();
        if (header != null && header.startsWith("OAuth "))
        {
            for (String pair : header.substring(6).split(","))
            {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2)
                {
                    values.put(kv[0], URLDecoder.decode(kv[1].replaceAll("^\"|\"$", ""), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static Map<String, String> form(String encoded) throws IOException
    {
        Map<String, String> values = new TreeMap<String, String>();
        if (encoded != null && encoded.length() > 0)
        {
            for (String pair : encoded.split("&"))
            {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return values;
    }

    /** Part name -> content, each byte as one ISO-8859-1 char. */
    private static Map<String, String> multipart(byte[] body, String boundary)
    {
        Map<String, String> parts = new TreeMap<String, String>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary))
        {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head > 0 && name > 0 && name < head && part.endsWith("\r\n"))
            {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
            }
        }
        return parts;
    }

    /** RFC 3986 percent-encoding, as OAuth signs with. */
    private static String enc(String value) throws IOException
    {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
