package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the tracking server, which can't be had here; written from the app's own protocol
 * code. Run: java stubs/TrackingServer.java PORT [path to res/raw/commands]. On this machine's
 * loopback port, for each connection it sends a version 1 READ and prints the answer's blocks by the
 * command table, sends the login (WRITE 1451 = 1) and waits for its ack, then answers every version
 * 2 packet by its number and prints what it carries: the history fields (175, 179), the points of
 * 1454 (RLE undone, transposed back by the layout that 179 gave), alarms (1456) and pings (530).
 * One packet at a time: it writes one and waits for the answer.
 */
public class TrackingServer {
    static final int MARKER = 0x808080;
    /** Field names of the history layout, by the ids that 175 and 179 carry. */
    static final String[] FIELDS = {"", "uid", "time", "lat", "lon", "alt", "speed", "bearing", "accuracy"};
    static final int[][] READS = {{120, 0}, {121, 1}, {122, 1}, {65497, 1}, {1450, 1}, {65499, 1}, {1458, 1}};

    private final Map<Integer, List<int[]>> params = new HashMap<>(); // index -> {int?1:0, length}
    private final PrintStream out;
    private int number = 0;
    private int[][] layout = new int[0][]; // {field id, size}

    public TrackingServer(String commandsJson, PrintStream out) {
        this.out = out;
        Matcher cmd = Pattern.compile("\"index\": (\\d+).*?\"parameters\": \\[(.*?)\\]").matcher(commandsJson);
        while (cmd.find()) {
            List<int[]> p = new ArrayList<>();
            Matcher par = Pattern.compile("\"type\": \"(\\w+)\", \"length\": (\\d+)").matcher(cmd.group(2));
            while (par.find())
                p.add(new int[]{par.group(1).equals("int") ? 1 : 0, Integer.parseInt(par.group(2))});
            params.put(Integer.parseInt(cmd.group(1)), p);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String json = new String(Files.readAllBytes(Paths.get(args.length > 1 ? args[1] : "src/main/res/raw/commands")));
        TrackingServer server = new TrackingServer(json, System.out);
        try (ServerSocket ss = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + ss.getLocalSocketAddress());
            while (true)
                server.serve(ss.accept());
        }
    }

    /** One connection, until the app closes it. */
    public void serve(Socket s) {
        out.println("connected " + s.getRemoteSocketAddress());
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream os = socket.getOutputStream();

            byte[] body = new byte[1 + 4 * READS.length];
            body[0] = (byte) READS.length;
            StringBuilder asked = new StringBuilder();
            for (int i = 0; i < READS.length; i++) {
                put(body, 1 + 4 * i, READS[i][0], 2);
                put(body, 3 + 4 * i, READS[i][1], 2);
                asked.append(' ').append(READS[i][0]).append('/').append(READS[i][1]);
            }
            out.println("-> READ #" + number + ":" + asked);
            os.write(packet(1, number++, 1, body));
            printReadAnswer(read(in));

            out.println("-> WRITE #" + number + ": 1451 = 1 (login)");
            os.write(packet(1, number++, 3, new byte[]{1, (byte) 0xab, 5, 1, 0, 1, 0, 1}));
            byte[] ack = read(in);
            out.println("<- " + (get(ack, 10, 1) == 4 ? "login ack #" : "login refused #") + get(ack, 8, 2));

            while (true) {
                byte[] p = read(in);
                int num = get(p, 8, 2), func = get(p, 10, 1);
                printBin2(get(p, 11, 2), num, get(p, 13, 2), java.util.Arrays.copyOfRange(p, 15, p.length - 2));
                os.write(packet(2, num, func == 5 ? 6 : 4, new byte[0]));
            }
        } catch (IOException e) {
            out.println("disconnected" + (e.getMessage() == null ? "" : ": " + e.getMessage()));
        }
    }

    private void printReadAnswer(byte[] p) {
        if ((get(p, 10, 1) & 0x80) != 0) {
            out.println("<- READ error #" + get(p, 8, 2) + ": function " + get(p, 11, 1) + " index " + get(p, 12, 2)
                    + " record " + get(p, 14, 2) + " code " + get(p, 16, 1));
            return;
        }
        out.println("<- READ answer #" + get(p, 8, 2) + ": " + get(p, 11, 1) + " blocks");
        int pos = 12;
        while (pos < p.length - 2) {
            int index = get(p, pos, 2), record = get(p, pos + 2, 2), len = get(p, pos + 4, 2);
            StringBuilder values = new StringBuilder();
            int at = pos + 6, end = at + len;
            List<int[]> ps = params.getOrDefault(index, new ArrayList<>());
            while (at < end && !ps.isEmpty()) {
                for (int[] par : ps) {
                    if (par[0] == 1) {
                        values.append(' ').append(get(p, at, par[1]));
                        at += par[1];
                    } else {
                        int z = at;
                        while (p[z] != 0) z++;
                        values.append(" \"").append(new String(p, at, z - at)).append('"');
                        at = z + 1;
                    }
                }
            }
            out.println("   " + index + "/" + record + " (" + len + " bytes):" + values);
            pos = end;
        }
    }

    private void printBin2(int index, int num, int rec, byte[] body) {
        StringBuilder sb = new StringBuilder("<- " + index + " #" + num);
        switch (index) {
            case 175:
                sb.append(" history fields:");
                for (byte b : body) sb.append(' ').append(FIELDS[b]);
                break;
            case 179:
                layout = new int[body.length / 2][];
                sb.append(" field sizes:");
                for (int i = 0; i < layout.length; i++) {
                    layout[i] = new int[]{body[2 * i], body[2 * i + 1]};
                    sb.append(' ').append(FIELDS[layout[i][0]]).append('=').append(layout[i][1]);
                }
                break;
            case 1456:
                sb.append(" alarm: code ").append(get(body, 0, 2)).append(get(body, 2, 1) == 1 ? " on" : " off")
                        .append(" at ").append(utc(get(body, 3, 4) * 1000L));
                break;
            case 530:
                sb.append(" ping");
                break;
            case 1454:
                byte[] raw = rleDecode(body);
                int size = 0;
                for (int[] f : layout) size += f[1];
                int n = raw.length / size;
                sb.append(" history: ").append(n).append(" points (RLE ").append(rec).append(" -> ").append(raw.length).append(')');
                for (int x = 0; x < n; x++) {
                    byte[] point = new byte[size];
                    for (int y = 0; y < size; y++)
                        point[y] = raw[y * n + x];
                    sb.append("\n   point").append(decodePoint(point));
                }
                break;
            default:
                sb.append(" ").append(body.length).append(" bytes");
        }
        out.println(sb);
    }

    private String decodePoint(byte[] point) {
        StringBuilder sb = new StringBuilder();
        int at = 0;
        for (int[] f : layout) {
            String name = FIELDS[f[0]];
            sb.append(' ').append(name).append('=');
            if (name.equals("time")) {
                sb.append(String.format("20%02x-%02x-%02x %02x:%02x:%02x", point[at], point[at + 1], point[at + 2],
                        point[at + 3], point[at + 4], point[at + 5]));
            } else {
                int v = get(point, at, f[1]);
                if (f[1] == 2) v = (short) v;
                switch (name) {
                    case "lat": case "lon": sb.append(String.format("%.7f", v / 1e7)); break;
                    case "speed": sb.append(String.format("%.1fkm/h", v / 10.0)); break;
                    case "bearing": sb.append(String.format("%.1f", v / 10.0)); break;
                    default: sb.append(v);
                }
            }
            at += f[1];
        }
        return sb.toString();
    }

    static String utc(long ms) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(ms));
    }

    /** A count byte then one value for a run, or a negative count then that many literal bytes. */
    public static byte[] rleDecode(byte[] rle) {
        java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < rle.length; ) {
            int c = rle[i++];
            if (c > 0) {
                for (int k = 0; k < c; k++) raw.write(rle[i]);
                i++;
            } else {
                raw.write(rle, i, -c);
                i += -c;
            }
        }
        return raw.toByteArray();
    }

    /** Header: marker 3, version 1, size 2, from 1, to 1, number 2, function 1; body; CRC16. */
    public static byte[] packet(int version, int num, int function, byte[] body) {
        byte[] p = new byte[13 + body.length];
        put(p, 0, MARKER, 3);
        put(p, 3, version, 1);
        put(p, 4, p.length, 2);
        put(p, 6, 0x01, 1);
        put(p, 7, 0xff, 1);
        put(p, 8, num, 2);
        put(p, 10, function, 1);
        System.arraycopy(body, 0, p, 11, body.length);
        put(p, p.length - 2, crc16(p, p.length - 2), 2);
        return p;
    }

    public static byte[] read(DataInputStream in) throws IOException {
        byte[] head = new byte[6];
        in.readFully(head);
        if (get(head, 0, 3) != MARKER)
            throw new IOException("bad marker");
        byte[] p = java.util.Arrays.copyOf(head, get(head, 4, 2));
        in.readFully(p, 6, p.length - 6);
        if (crc16(p, p.length - 2) != get(p, p.length - 2, 2))
            throw new IOException("bad CRC");
        return p;
    }

    static void put(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    public static int get(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xff);
        return v;
    }

    static int crc16(byte[] b, int n) {
        int crc = 0xffff;
        for (int j = 0; j < n; j++) {
            crc ^= b[j] & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 1) == 1 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }
}
