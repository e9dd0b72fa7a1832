package com.zalsario.dominacao.core.mission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Servidor da Central de Missões: TCP (download da missão) + UDP (descoberta pela LAN),
 * sobre a MissionHost. Threads daemon; N clients simultâneos via pool de 4.
 *
 * Usa UDP + TCP direto (sem HTTP): a descoberta é UDP broadcast e o download é TCP com
 * um JSON por linha.
 */
public final class MissionServer {

    /** Porta TCP do download. */
    public static final int PORT = 47800;
    /** Porta UDP da descoberta — SEPARADA do TCP. */
    public static final int DISCOVERY_PORT = 47810;
    /** Mensagem de descoberta (mesma string usada pelo cliente). */
    public static final String DISCOVER_MSG = "ZALSARIO_MISSAO?1";

    /** Timeout de leitura da conexão TCP em ms. */
    private static final int TIMEOUT_MS = 6000;

    private final MissionHost host;
    /**
     * Volatile: start/stop write it under the lock, and the accept and discovery threads read it
     * without one.
     */
    private volatile boolean running;
    private ServerSocket server;
    private DatagramSocket udp;
    private ExecutorService pool;
    private int port;

    public MissionServer(MissionHost host) { this.host = host; }

    /**
     * Sobe o TCP em preferred.. (até +9) e — se withDiscovery — a descoberta UDP
     * quase-opcional (a falha dela NÃO derruba o host).
     * Devolve a porta TCP. Se já roda, devolve a porta atual.
     */
    public synchronized int start(int preferredPort, boolean withDiscovery) throws IOException {
        // Already running: the new port and discovery arguments are ignored.
        if (running) return port;
        IOException last = null;
        // Tries ten ports, for example 47800 to 47809. The last bind error is kept to rethrow if
        // all fail.
        for (int p = preferredPort; p < preferredPort + 10; p++) {
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                // Set before bind so a restart can reuse a port that is still in TIME_WAIT.
                s.setReuseAddress(true);
                s.bind(new InetSocketAddress(p), 32);
                server = s;
                port = p;
                break;
            } catch (IOException e) {
                last = e;
                // The socket that failed to bind is closed, so no handle is left behind.
                if (s != null) try { s.close(); } catch (IOException ignored) { }
            }
        }
        // stop() resets server to null, which lets a later start() bind again.
        if (server == null) {
            throw last != null ? last : new IOException("sem porta livre");
        }
        running = true;
        // At most 4 connections are served at once; further ones wait in the pool's queue.
        pool = Executors.newFixedThreadPool(4);
        Thread tcp = new Thread(new Runnable() {
            @Override public void run() { acceptLoop(); }
        }, "missao-tcp");
        tcp.setDaemon(true);
        tcp.start();
        if (withDiscovery) {
            try {
                // Created unbound so reuseAddress can be set before bind.
                udp = new DatagramSocket(null);
                udp.setReuseAddress(true);
                udp.setBroadcast(true);
                udp.bind(new InetSocketAddress(DISCOVERY_PORT));
                Thread d = new Thread(new Runnable() {
                    @Override public void run() { discoveryLoop(); }
                }, "missao-udp");
                d.setDaemon(true);
                d.start();
            } catch (IOException e) {
                // quase-opcional: basta mandar o IP pra conectar manual
                if (udp != null) udp.close();
                udp = null;
            }
        }
        return port;
    }

    public int port() { return port; }
    public boolean isRunning() { return running; }
    public boolean discoveryActive() { return udp != null; }

    /** Derruba TCP + UDP + pool. Idempotente. */
    public synchronized void stop() {
        // Cleared first so the loops read the exceptions caused by the closes below as shutdown.
        running = false;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        if (udp != null) udp.close();
        // Interrupts serves in progress. Later execute calls are rejected, which acceptLoop
        // catches as RuntimeException.
        if (pool != null) pool.shutdownNow();
        server = null;
        udp = null;
    }

    private void acceptLoop() {
        while (running) {
            try {
                // Blocks until a client connects or stop() closes the server socket.
                final Socket sock = server.accept();
                pool.execute(new Runnable() {
                    @Override public void run() { serve(sock); }
                });
            } catch (IOException ignored) {
                // accept falha quando o server é fechado no stop() -> sai silencioso
                if (!running) break;
            } catch (RuntimeException ignored) {
                // pool recusou a tarefa durante o stop()
                if (!running) break;
            }
        }
    }

    /** Serve UMA conexão TCP: lê a linha, despacha no host, responde, fecha. */
    private void serve(Socket sock) {
        try {
            sock.setSoTimeout(TIMEOUT_MS);
            sock.setTcpNoDelay(true);
            BufferedInputStream in = new BufferedInputStream(sock.getInputStream(), 8192);
            // The request line is capped at 256 KiB. Null (too long or early EOF) gets the generic
            // "bad" reply below.
            String line = readLine(in, MissionHost.MAX_REQUEST_CHARS);
            String remote = sock.getInetAddress() == null ? "?" : sock.getInetAddress().getHostAddress();
            MissionHost.Response r = line == null ? null : host.handle(line, remote);
            OutputStream out = new BufferedOutputStream(sock.getOutputStream(), 16384);
            if (r == null) {
                out.write("{\"ok\":false,\"err\":\"bad\"}\n".getBytes("UTF-8"));
            } else {
                out.write((r.json + "\n").getBytes("UTF-8"));
                // The client reads exactly the "len" bytes from the JSON, so r.json must declare
                // len equal to binary.length.
                if (r.binary != null) out.write(r.binary);
            }
            out.flush();
        } catch (IOException ignored) {
            // cliente sumiu / timeout / porta fechou: ignora e libera a conexão
        } finally {
            try { sock.close(); } catch (IOException ignored) { }
        }
    }

    /** Loop UDP: recebe a msg de descoberta, responde {app:"zalsario", name, mid, port}. */
    private void discoveryLoop() {
        // Probes longer than 256 bytes are truncated and then fail the match.
        byte[] buf = new byte[256];
        while (running && udp != null) {
            try {
                DatagramPacket req = new DatagramPacket(buf, buf.length);
                udp.receive(req);
                // trim lets a probe with a trailing newline or spaces still match.
                String msg = new String(req.getData(), 0, req.getLength(), "UTF-8").trim();
                if (!DISCOVER_MSG.equals(msg)) continue;
                Map<String, Object> info = Json.map();
                info.put("app", "zalsario");
                info.put("name", host.mission().name);
                info.put("mid", host.mission().id);
                info.put("port", (double) port);
                byte[] out = Json.write(info).getBytes("UTF-8");
                // The reply goes back to the sender's own address and port, not to a broadcast.
                udp.send(new DatagramPacket(out, out.length, req.getAddress(), req.getPort()));
            } catch (SocketException e) {
                // durante o stop(): udp foi fechado -> sai
                if (!running) break;
            } catch (IOException ignored) {
                // consulta malformada não derruba o servidor
            }
        }
    }

    /** Lê até '\n' (sem incluir), com teto de bytes. Null se estourar o limite ou chegar EOF antes. */
    static String readLine(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(512);
        int b;
        // Reads one byte at a time, so callers should pass a buffered stream. The bytes are
        // decoded only once the line ends, so multi-byte UTF-8 characters are never split.
        while ((b = in.read()) != -1) {
            if (b == '\n') return buf.toString("UTF-8");
            buf.write(b);
            // Up to maxBytes bytes are allowed; one byte more returns null.
            if (buf.size() > maxBytes) return null;
        }
        return null; // EOF sem terminador: requisição incompleta
    }
}
