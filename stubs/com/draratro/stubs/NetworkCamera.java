/*
 * Plays a networked camera for the discovery examples. The constructor reads the description once
 * and collects the search targets. start() runs the HTTP server and a daemon thread that answers
 * M-SEARCH datagrams. stop() closes both, and closing the socket also ends that thread's loop.
 */
package com.draratro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for a camera on the network. On loopback it answers SSDP M-SEARCH requests whose ST is
 * ssdp:all, the UDN of its description file, or a deviceType or serviceType that the file lists,
 * with a unicast "HTTP/1.1 200 OK" reply carrying LOCATION, ST and USN, and serves the file at
 * that LOCATION over HTTP. Everything it answers comes from the file.
 *
 * By hand: java stubs/com/draratro/stubs/NetworkCamera.java DESCRIPTION_FILE SSDP_PORT HTTP_PORT
 * (port 0 picks a free one).
 */
public class NetworkCamera {
    private static final String TAG = "NetworkCamera";
    private static final String DESCRIPTION_PATH = "/description.xml";

    private final byte[] mDescription;
    private final String mUdn;
    private final Set<String> mSearchTargets = new HashSet<>();
    private final DatagramSocket mSsdpSocket;
    private final HttpServer mHttpServer;

    public NetworkCamera(File descriptionFile, int ssdpPort, int httpPort) throws Exception {
        mDescription = Files.readAllBytes(descriptionFile.toPath());
        Document description = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(mDescription));
        mUdn = description.getElementsByTagName("UDN").item(0).getTextContent().trim();
        mSearchTargets.add("ssdp:all");
        mSearchTargets.add(mUdn);
        for (String tag : new String[] {"deviceType", "serviceType"}) {
            NodeList nodes = description.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                mSearchTargets.add(nodes.item(i).getTextContent().trim());
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Binds a plain loopback socket and joins no multicast group, unlike a UPnP device, which
        // listens on the SSDP multicast group; it also sends no NOTIFY announcements and replies
        // at once, ignoring MX.
        mSsdpSocket = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        mHttpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        mHttpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = DESCRIPTION_PATH.equals(exchange.getRequestURI().getPath());
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? mDescription.length : -1);
                try (OutputStream body = exchange.getResponseBody()) {
                    if (found) {
                        body.write(mDescription);
                    }
                }
            }
        });
    }

    public int getSsdpPort() {
        return mSsdpSocket.getLocalPort();
    }

    public String getLocation() {
        return "http://127.0.0.1:" + mHttpServer.getAddress().getPort() + DESCRIPTION_PATH;
    }

    public void start() {
        mHttpServer.start();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerSearches();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        mSsdpSocket.close();
        mHttpServer.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!mSsdpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mSsdpSocket.receive(packet);
                String searchTarget = searchTargetOf(new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8));
                if (searchTarget == null || !mSearchTargets.contains(searchTarget)) {
                    continue;
                }
                String usn = searchTarget.equals(mUdn) ? mUdn : mUdn + "::" + searchTarget;
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT: \r\n"
                        + "LOCATION: " + getLocation() + "\r\n"
                        + "ST: " + searchTarget + "\r\n"
                        + "USN: " + usn + "\r\n"
                        + "\r\n").getBytes(StandardCharsets.UTF_8);
                mSsdpSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!mSsdpSocket.isClosed()) {
                    System.err.println(TAG + ": " + e);
                }
            }
        }
    }

    /**
     * The ST of an M-SEARCH request, or null for anything else.
     */
    private static String searchTargetOf(String request) {
        if (!request.startsWith("M-SEARCH ")) {
            return null;
        }
        for (String line : request.split("\r\n")) {
            if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                return line.substring(3).trim();
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: NetworkCamera DESCRIPTION_FILE SSDP_PORT HTTP_PORT");
            System.exit(2);
        }
        NetworkCamera camera = new NetworkCamera(new File(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]));
        camera.start();
        System.out.println(TAG + ": answering M-SEARCH on 127.0.0.1:" + camera.getSsdpPort()
                + ", description at " + camera.getLocation());
        Thread.currentThread().join();
    }
}
