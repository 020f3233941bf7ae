/*
 * Turns key=value arguments into settings and a printer map from name to spool folder, then start
 * signs in over XMPP with Smack (security mode disabled, no automatic presence) and publishes the
 * computer's details as a JSON presence status. Each incoming message goes to answer, which reads
 * its cmd and data, builds the reply with the matching helper, and sends {"cmd", "seq": 0, "data"}
 * back to the sender. Printing and unknown commands send nothing, and any failure is only printed
 * to stderr. Paths are taken under the folder argument, and file chunks are capped at 48 KiB.
 * start must run before stop or getAddress, which use the connection it creates.
 */
package companion;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the companion program that runs on each of the user's computers (not available
 * here). It signs in to the user's chat account under its own resource, announces the computer in
 * its presence status ({"name", "mac", "rdp", "vnc", "os"}) and answers the app's JsonCommands
 * on a real local folder: 16 list a folder, 17 an icon, 30 a chunk of a file, 40 open the virtual
 * channel, 44 the printers, 45 print a file (copied into that printer's spool folder).
 *
 * Run: java -cp ... companion.Companion server=127.0.0.1 port=15222 user=alice@gmail.com
 * password=secret resource=pc1 name=PC1 mac=00:11:22:33:44:55 rdp=3389 vnc=5900 os=0
 * folder=/some/folder printers=Office:/spool/office,Lab:/spool/lab
 */
public class Companion {
    private static final int MAX_CHUNK = 48 * 1024;
    private final Map<String, String> args = new LinkedHashMap<String, String>();
    private final Map<String, File> printers = new LinkedHashMap<String, File>();
    private final File root;
    private XMPPTCPConnection connection;

    public Companion(String... arguments) {
        for (String argument : arguments) {
            args.put(argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
        }
        root = new File(args.getOrDefault("folder", "."));
        for (String printer : args.getOrDefault("printers", "").split(",")) {
            if (printer.contains(":")) {
                printers.put(printer.substring(0, printer.indexOf(':')), new File(printer.substring(printer.indexOf(':') + 1)));
            }
        }
    }

    public static void main(String[] arguments) throws Exception {
        new Companion(arguments).start();
        Thread.currentThread().join();
    }

    public Companion start() throws Exception {
        String user = args.get("user");
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(user.substring(user.indexOf('@') + 1))
                .setHostAddress(InetAddress.getByName(args.getOrDefault("server", "127.0.0.1")))
                .setPort(Integer.parseInt(args.getOrDefault("port", "5222")))
                .setUsernameAndPassword(user.substring(0, user.indexOf('@')), args.get("password"))
                .setResource(args.getOrDefault("resource", "companion"))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setSendPresence(false)
                .build();
        connection = new XMPPTCPConnection(config);
        connection.addAsyncStanzaListener(stanza -> answer((Message) stanza), StanzaTypeFilter.MESSAGE);
        connection.connect().login();
        String status = new JSONObject().put("name", args.get("name")).put("mac", args.get("mac"))
                .put("rdp", Integer.parseInt(args.getOrDefault("rdp", "0"))).put("vnc", Integer.parseInt(args.getOrDefault("vnc", "0")))
                .put("os", Integer.parseInt(args.getOrDefault("os", "0"))).toString();
        connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza().setStatus(status).build());
        System.err.println("companion " + args.get("name") + " signed in as " + connection.getUser());
        return this;
    }

    public void stop() {
        connection.disconnect();
    }

    public String getAddress() {
        return connection.getUser().toString();
    }

    private void answer(Message message) {
        try {
            JSONObject command = new JSONObject(message.getBody());
            int cmd = command.getInt("cmd");
            String data = command.optString("data", "");
            System.err.println("companion " + args.get("name") + " got command " + cmd + " " + data);
            String reply;
            switch (cmd) {
                case 16: reply = list(data.isEmpty() ? "" : new JSONObject(data).optString("FP", "")); break;
                case 17: reply = icon(data); break;
                case 30: reply = chunk(new JSONObject(data)); break;
                case 40: reply = ""; break;
                case 44: reply = printerList(); break;
                case 45: print(new JSONObject(data)); return;
                default: return;
            }
            String body = new JSONObject().put("cmd", cmd).put("seq", 0).put("data", reply).toString();
            connection.sendStanza(connection.getStanzaFactory().buildMessageStanza().to(message.getFrom()).setBody(body).build());
        } catch (Exception e) {
            System.err.println("companion: " + e);
        }
    }

    private File resolve(String path) {
        return path.isEmpty() ? root : new File(root, path);
    }

    /** Element 0 is the header {Bf}: the folder the names are under, "" or ending with "/". */
    private String list(String path) throws Exception {
        String folder = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String base = folder.isEmpty() ? "" : folder + "/";
        JSONArray listing = new JSONArray().put(new JSONObject().put("Bf", base));
        File[] files = resolve(folder).listFiles();
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (File file : files == null ? new File[0] : files) {
            boolean video = file.getName().matches("(?i).*\\.(mp4|3gp|webm|mkv|avi|mov)");
            listing.put(new JSONObject().put("FT", file.isDirectory() ? 3 : 2).put("FA", video ? 1 : 0)
                    .put("FN", file.getName()).put("TG", file.getName()).put("FS", file.isDirectory() ? 0 : file.length())
                    .put("DT", date.format(new Date(file.lastModified()))).put("II", file.isDirectory() ? 1 : (video ? 3 : 2))
                    .put("FL", (base + file.getName()).length()));
        }
        return listing.toString();
    }

    /** Icons 1 folder, 2 file, 3 video: a solid square each. */
    private String icon(String id) throws Exception {
        int[] colours = { 0x9e9e9e, 0xffb300, 0x1e88e5, 0xe53935 };
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, colours[Math.min(Integer.parseInt(id), 3)]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new JSONObject().put("II", id).put("IC", Base64.getEncoder().encodeToString(png.toByteArray())).toString();
    }

    private String chunk(JSONObject request) throws Exception {
        String path = request.getString("FP");
        long offset = request.getLong("OF");
        JSONObject reply = new JSONObject().put("FP", path).put("OF", offset);
        File file = resolve(path);
        if (!file.isFile()) {
            return reply.put("ER", "no such file").toString();
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) Math.max(0, Math.min(Math.min(request.optInt("CS", MAX_CHUNK), MAX_CHUNK), in.length() - offset))];
            in.seek(offset);
            in.readFully(data);
            return reply.put("TS", in.length()).put("DA", Base64.getEncoder().encodeToString(data)).toString();
        }
    }

    private String printerList() throws Exception {
        JSONArray list = new JSONArray();
        for (String name : printers.keySet()) {
            list.put(new JSONObject().put("PN", name));
        }
        return list.toString();
    }

    private void print(JSONObject job) throws Exception {
        File spool = printers.get(job.getString("PN"));
        File file = resolve(job.getString("FP"));
        if (spool != null && file.isFile()) {
            spool.mkdirs();
            Files.copy(file.toPath(), new File(spool, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
