/*
 * Stand-in for the game's resource download server: a loopback HTTP server for runs and tests that
 * serves the files put into it (GET and HEAD, with "Range: bytes=n-" for a partial file). A test
 * can make the next GET stall part-way, as a network that stops, and then drop its connection.
 */
package com.telvinix.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public final class FileServer implements HttpHandler
{
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Semaphore released = new Semaphore(0);
    private volatile int stallAfter = -1;

    public FileServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Serves data at /name; returns its URL. */
    public String put(String name, byte[] data)
    {
        files.put("/" + name, data);
        return url(name);
    }

    public String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The next GET sends only that many bytes of its body, then waits for release(). */
    public void stallAfter(int bytes)
    {
        stallAfter = bytes;
    }

    /** Ends the stall by closing the stalled connection short of its length. */
    public void release()
    {
        released.release();
    }

    public void stop()
    {
        released.release();
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        byte[] data = files.get(exchange.getRequestURI().getPath());
        if (data == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
        {
            from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
        }
        int code = from > 0 ? 206 : 200;
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length - from));
        exchange.sendResponseHeaders(code, head ? -1 : data.length - from);
        int stall = head ? -1 : stallAfter;
        if (stall >= 0 && stall < data.length - from)
        {
            stallAfter = -1;
            OutputStream out = exchange.getResponseBody();
            out.write(data, from, stall);
            out.flush();
            released.acquireUninterruptibly();
            exchange.close();
            return;
        }
        if (!head)
        {
            OutputStream out = exchange.getResponseBody();
            out.write(data, from, data.length - from);
            out.close();
        }
        exchange.close();
    }
}
