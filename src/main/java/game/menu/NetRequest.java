package game.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import z.playw.hyperblocks.GameMIDlet;

/**
 * One request to the ranking server: the type byte, the user code and the body are posted to the
 * ranking URL; status is the first byte of the answer (-1 on failure), and input, the rest of
 * the answer, and connection are left open for the caller to read and close.
 */
public final class NetRequest implements Runnable {

    public static boolean rankingEnabled;
    public static boolean webEnabled;
    public static String webCode;
    private static String[] urls = new String[2];
    public int status;
    public ByteArrayOutputStream output;
    public InputStream input;
    public HttpConnection connection;
    private int type;

    public NetRequest(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    /**
     * Reads the ranking URL, the web URL and the web code from the JAD; an item without its
     * settings stays out of the menu.
     */
    public static void configure(MIDlet midlet) {
        urls[0] = midlet.getAppProperty("Ranking-URL");
        urls[1] = midlet.getAppProperty("Web-URL");
        webCode = midlet.getAppProperty("Web-Code");
        rankingEnabled = urls[0] != null;
        webEnabled = urls[1] != null && webCode != null;
    }

    /**
     * 0 the ranking URL, 1 the web URL.
     */
    public static String getUrl(int which) {
        return urls[which];
    }

    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    public void run() {
        try {
            this.connection = (HttpConnection) Connector.open(getUrl(0));
            this.connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = this.connection.openDataOutputStream();
            out.writeByte(this.type);
            out.writeUTF(GameMIDlet.userCode.toString());
            out.write(this.output.toByteArray());
            out.close();
            this.input = this.connection.openInputStream();
            this.status = this.input.read();
        } catch (Exception e) {
            this.status = -1;
        }
    }
}
