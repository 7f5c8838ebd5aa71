/*
 * Stand-in for the Flurry rewards server: a loopback HTTP server answering GET /rewards/Installs
 * (query UDID) with the installs recorded for that device id, as incentivizedInstalls XML; while
 * failing it answers 500. Not Flurry's server.
 */
package com.telvinix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RewardsServer implements HttpHandler
{
    public static final String PATH = "/rewards/Installs";

    private final HttpServer server;
    private final Map<String, List<long[]>> installs = new ConcurrentHashMap<String, List<long[]>>();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile boolean failing;

    public RewardsServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The server's address, for the FLURRY_REWARDS_SERVER setting. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Records an install of an offered app by the device with that id. */
    public synchronized void addInstall(String deviceId, long referralTime, long installTime)
    {
        List<long[]> list = installs.get(deviceId);
        if (list == null)
        {
            list = new ArrayList<long[]>();
            installs.put(deviceId, list);
        }
        list.add(new long[] {referralTime, installTime});
    }

    public void setFailing(boolean failing)
    {
        this.failing = failing;
    }

    /** Requests answered so far (counted once the answer is sent). */
    public int requests()
    {
        return requests.get();
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String deviceId = query(exchange.getRequestURI().getRawQuery(), "UDID");
        int code = 200;
        StringBuilder body = new StringBuilder();
        if (!PATH.equals(exchange.getRequestURI().getPath()) || !"GET".equals(exchange.getRequestMethod()))
        {
            code = 404;
            body.append("not found");
        }
        else if (failing)
        {
            code = 500;
            body.append("internal server error");
        }
        else if (deviceId == null)
        {
            code = 400;
            body.append("UDID missing");
        }
        else
        {
            body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><incentivizedInstalls>");
            synchronized (this)
            {
                List<long[]> list = installs.get(deviceId);
                for (long[] install : list == null ? new ArrayList<long[]>() : list)
                {
                    body.append("<incentivizedInstall><referralTimestamp>").append(install[0])
                            .append("</referralTimestamp><installTimestamp>").append(install[1])
                            .append("</installTimestamp></incentivizedInstall>");
                }
            }
            body.append("</incentivizedInstalls>");
        }
        byte[] data = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/xml" : "text/plain");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
        exchange.close();
        requests.incrementAndGet();
    }

    private static String query(String query, String name) throws IOException
    {
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8")))
                {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }
}
