/*
 * STAND-IN for the game's ranking server, which is not rebuilt: a plain HTTP server on loopback
 * that keeps accounts and scores in memory and answers the game's requests with the statuses
 * the menu reads. Start: java -cp target/classes ranking.RankingServer [port] (default 8765).
 */
package ranking;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class RankingServer implements HttpHandler {

    private final Vector names = new Vector();
    /**
     * Every score sent, best first.
     */
    private final Vector scores = new Vector();

    private static final class Row {

        String name;
        long level;
        long day;
        long score;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Ranking stand-in on http://localhost:" + port + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new RankingServer());
        server.start();
        return server;
    }

    /**
     * A request: type byte, user code (writeUTF form), body. The answer: status byte, then what
     * the status carries.
     */
    public synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        int type = in.readByte();
        String user = in.readUTF();
        switch (type) {
            case 0:
                in.skipBytes(3);
                Row row = new Row();
                row.name = user;
                row.score = in.readLong();
                row.level = in.readLong();
                row.day = today();
                if (!this.names.contains(user)) {
                    out.writeByte(7);
                    break;
                }
                int i = 0;
                while (i < this.scores.size() && ((Row) this.scores.elementAt(i)).score >= row.score) {
                    ++i;
                }
                this.scores.insertElementAt(row, i);
                out.writeByte(0);
                this.writeList(out, user, 1);
                break;
            case 1:
                out.writeByte(0);
                this.writeList(out, user, in.readByte());
                break;
            case 2:
                ByteArrayOutputStream name = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    name.write(b);
                }
                if (this.names.contains(name.toString())) {
                    out.writeByte(2);
                } else {
                    this.names.addElement(name.toString());
                    out.writeByte(0);
                }
                break;
            case 3:
                // No account is looked up by a phone that has no user code yet.
                out.writeByte(0);
        }
        exchange.sendResponseHeaders(200, answer.size());
        OutputStream body = exchange.getResponseBody();
        answer.writeTo(body);
        body.close();
    }

    /**
     * Ranking 1: all scores; 2: the scores sent today. At most ten rows, best first; when the
     * user's best row lies below them, it takes the last place. The list: count, the user's rank
     * + 1 (1 without a row), then name, level as three digits, day, score a row.
     */
    private void writeList(DataOutputStream out, String user, int ranking) throws IOException {
        Vector list = new Vector();
        int own = -1;
        for (int i = 0; i < this.scores.size(); ++i) {
            Row row = (Row) this.scores.elementAt(i);
            if (ranking == 1 || row.day == today()) {
                if (own < 0 && row.name.equals(user)) {
                    own = list.size();
                }
                list.addElement(row);
            }
        }
        int count = Math.min(10, list.size());
        out.writeByte(count);
        if (count == 0) {
            return;
        }
        out.writeInt(own + 2);
        for (int i = 0; i < count; ++i) {
            Row row = (Row) list.elementAt(i == count - 1 && own >= count ? own : i);
            out.writeUTF(row.name);
            out.write(String.valueOf(1000 + row.level).substring(1).getBytes());
            out.writeLong(row.day);
            out.writeLong(row.score);
        }
    }

    private static long today() {
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }
}
