package com.zalsario.dominacao.core.mission;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CLIENTE do protocolo de missao (lado dos jogadores):
 * descobrir quem esta hospedando via UDP broadcast e baixar a missao via TCP. Roda em
 * BACKGROUND (sem Activity). Usa UDP + TCP direto (sem HTTP).
 */
public final class MissionLink {

    /** Limite do JPG do mapa. */
    public static final int MAX_MAP_BYTES = 8 * 1024 * 1024;
    public static final int CONNECT_TIMEOUT_MS = 4000;
    public static final int READ_TIMEOUT_MS = 8000;

    /** Resposta de uma missao de um host. */
    public static final class Found {
        public final String ip, name, missionId;
        public final int port;
        Found(String ip, int port, String name, String missionId) {
            this.ip = ip; this.port = port; this.name = name; this.missionId = missionId;
        }
    }

    /** Resposta a uma requisicao TCP: o JSON ja parseado, e os bytes binarios se houver. */
    public static final class Reply {
        public final Map<String, Object> json;
        public final byte[] binary;   // JPG do mapa, ou null
        Reply(Map<String, Object> json, byte[] binary) { this.json = json; this.binary = binary; }
    }

    private MissionLink() { }

    // ---------------- Descoberta (UDP) ----------------

    /**
     * Manda DISCOVER broadcast e coleta respostas por ~timeoutMs. Bloqueante -> chamar em
     * background. Se {@code extraHosts} vier preenchido, manda tambem por unicast a cada
     * um — atravessa redes sem broadcast.
     * Falhas de socket nao lancam: devolve a lista vazia ou parcial.
     */
    public static List<Found> discover(int timeoutMs, int udpPort, List<String> extraHosts) {
        // Keyed by ip:port because the probe is resent every 700 ms and a host answers each one;
        // repeats collapse into one entry, and LinkedHashMap keeps first-seen order.
        Map<String, Found> found = new LinkedHashMap<String, Found>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            // The short receive timeout lets the loop recheck the deadline and the resend time, so
            // the call can run up to about 250 ms past timeoutMs.
            socket.setSoTimeout(250);

            byte[] probe = MissionServer.DISCOVER_MSG.getBytes("UTF-8");
            List<InetAddress> targets = broadcastTargets();
            if (extraHosts != null) {
                // An unresolvable host throws here, before any probe is sent, and the outer catch
                // then returns an empty list.
                for (String h : extraHosts) targets.add(InetAddress.getByName(h));
            }
            long deadline = System.currentTimeMillis() + timeoutMs;
            // Zero makes the first pass send at once.
            long nextSend = 0L;
            // Replies longer than 1024 bytes are cut to this size before parsing.
            byte[] buf = new byte[1024];
            while (System.currentTimeMillis() < deadline) {
                // Reenvia a sonda a cada ~700ms (UDP pode se perder).
                if (System.currentTimeMillis() >= nextSend) {
                    for (InetAddress target : targets) {
                        try {
                            socket.send(new DatagramPacket(probe, probe.length, target, udpPort));
                        } catch (IOException ignored) { }
                    }
                    nextSend = System.currentTimeMillis() + 700;
                }
                try {
                    DatagramPacket resp = new DatagramPacket(buf, buf.length);
                    socket.receive(resp);
                    Map<String, Object> info = Json.parseObject(
                            new String(resp.getData(), 0, resp.getLength(), "UTF-8"), 1024);
                    // Other apps answering on the same port are dropped by this marker check.
                    if (!"zalsario".equals(Json.str(info, "app", "", 20))) continue;
                    // The IP comes from the packet's source, not the JSON, so it is the address
                    // that actually answered.
                    String ip = resp.getAddress().getHostAddress();
                    int port = Json.integer(info, "port", MissionServer.PORT, 1, 65535);
                    // The same IP on two ports gives two entries. A later reply from the same
                    // ip:port replaces the earlier value but keeps its position.
                    found.put(ip + ":" + port, new Found(ip, port,
                            Json.str(info, "name", "Missão", 60), Json.str(info, "mid", "", 40)));
                } catch (SocketTimeoutException st) {
                    // volta ao loop (continua enviando / respeitando o deadline)
                } catch (Json.Error ignored) {
                    // resposta estranha a essa app -> ignora
                }
            }
        } catch (IOException ignored) {
            // socket nao pode ser aberto -> devolve o que conseguiu (possivelmente vazio)
        } finally {
            if (socket != null) socket.close();
        }
        // Callers get their own list, not a view of the map.
        return new ArrayList<Found>(found.values());
    }

    /**
     * Broadcasts candidatos: o global (255.255.255.255) + o broadcast de cada interface
     * ativa nao-loopback (sub-rede).
     */
    static java.util.List<InetAddress> broadcastTargets() {
        java.util.List<InetAddress> out = new ArrayList<InetAddress>();
        try {
            // The global broadcast is always the first target, even when no interface reports one.
            out.add(InetAddress.getByName("255.255.255.255"));
            java.util.Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                try {
                    // An interface whose state cannot be read is skipped and does not end the
                    // scan.
                    if (!ni.isUp() || ni.isLoopback()) continue;
                } catch (IOException ignored) { continue; }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress bcast = ia.getBroadcast();
                    // IPv6 addresses have no broadcast (null). The contains check stops the same
                    // subnet from being probed twice per round.
                    if (bcast != null && !out.contains(bcast)) out.add(bcast);
                }
            }
        } catch (IOException ignored) { }
        return out;
    }

    /** IPs IPv4 deste aparelho em interfaces ativas nao-loopback. */
    public static List<String> localAddresses() {
        List<String> out = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                try {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                } catch (IOException e) { continue; }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    // Only IPv4; IPv6 addresses of the same interface are left out.
                    if (a instanceof Inet4Address) out.add(a.getHostAddress());
                }
            }
        } catch (IOException ignored) { }
        return out;
    }

    // ---------------- Requisicao genérica (TCP, linha JSON + binario opcional) ----------------

    /**
     * Conecta em host:port, manda uma linha JSON com o comando e le a resposta JSON
     * ate '\n' + os bytes que o header declarar (campo "len"). Bloqueante -> background.
     * Usa READ_TIMEOUT_MS entre leituras.
     */
    public static Reply request(String host, int port, Map<String, Object> request) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // This is a per-read limit, not a total: a slow but steady transfer can take longer
            // than 8 s overall.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            // The request is one small line; Nagle's delay would only hold it back.
            socket.setTcpNoDelay(true);
            OutputStream out = socket.getOutputStream();
            // The newline ends the request; the server reads up to '\n'.
            out.write((Json.write(request) + "\n").getBytes("UTF-8"));
            out.flush();

            // Binary bytes that follow the line may already sit in this buffer, so the map must be
            // read from this same stream, not from the socket.
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), 16384);
            // The cap is 4 MiB (4 * 1024 * 1024). Null means the line was too long or the stream
            // ended first.
            String line = MissionServer.readLine(in, 4194304);
            if (line == null) throw new IOException("resposta inválida");
            Map<String, Object> json;
            try {
                json = Json.parseObject(line, 4194304);
            } catch (Json.Error e) {
                throw new IOException("resposta inválida");
            }
            byte[] bin = null;
            // A binary part is expected only when ok is true and len is present; otherwise binary
            // stays null.
            if (Json.bool(json, "ok", false) && json.containsKey("len")) {
                long rawLen = Json.lng(json, "len", -1L);
                // Checked before allocating. After this check the int cast cannot overflow, since
                // len is at most 8 MiB.
                if (rawLen < 0 || rawLen > MAX_MAP_BYTES) throw new IOException("mapa grande demais");
                int len = (int) rawLen;
                bin = new byte[len];
                int got = 0;
                // read can return fewer bytes than asked for, so loop until len bytes arrive.
                while (got < len) {
                    int r = in.read(bin, got, len - got);
                    if (r < 0) throw new IOException("mapa incompleto");
                    got += r;
                }
            }
            return new Reply(json, bin);
        } finally {
            // Close errors are swallowed so they don't hide the exception that got us here.
            try { socket.close(); } catch (IOException ignored) { }
        }
    }
}
