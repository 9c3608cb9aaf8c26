/*
 * Turns each lobby and game action into an HTTP GET on the configured server. The user id always
 * goes in u, and in c the command name and its escaped arguments are joined by '+'. Replies are
 * '|'-terminated fields: command checks the OK status and returns the fields between it and the
 * trailing empty part, rows splits those fields at ',', and parseEntries reads player lists that
 * end at the status. Polling is separate: request stores one pending request, and startWaiting
 * makes receive carry it as r until stopWaiting or clearRequest. Network failures never throw;
 * they post a notice to the message queue and give null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 与游戏服务器通信的编码解码。请求为 HTTP GET "server?u=用户&c=命令+参数+参数",
 * 参数经 escape 编码;回应为 UTF-8 文本,每个字段后跟 '|'。
 */
public final class MessageCodec {
    //服务器地址,由大厅从 JAD 属性读出
    public String server;
    //当前场景的标签,随轮询发送
    public String label;
    //命令32、35附带的分组和桌号
    public String groupId, tableId;
    //登录用户的编号
    private String userId = "";
    //等待回应的请求
    private String pending;
    /**
     * receive attaches pending only while this is true.
     */
    private boolean waiting = false;

    //发送请求并返回回应的原始字节,连接失败时返回null
    private byte[] fetch(String query) {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            // The escaped user id is always the first parameter, so query must begin with its own
            // name, such as "c=".
            connection = (HttpConnection) Connector.open(server + "?u=" + escape(userId) + "&" + query);
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[512];
            // Reads 512-byte chunks until read returns -1 (or 0), so the whole body is held in
            // memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            MessageQueue.getInstance().messageText = "网络连接错误";
            return null;
        } finally {
            // Closes the stream before the connection. Close errors are dropped so they cannot
            // replace the result.
            try {
                if (in != null) in.close();
                if (connection != null) connection.close();
            } catch (Exception e) {
            }
        }
    }

    private String call(String query) {
        byte data[] = fetch(query);
        try {
            // The body is decoded as UTF-8; a decoding failure also gives null.
            return data == null ? null : new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    //发送一条命令,回应以OK开头时返回其后的字段,否则把错误原因交给消息队列并返回null
    private String[] command(String text) {
        String reply = call("c=" + text);
        if (reply == null) {
            return null;
        }
        // split keeps empty fields, so the trailing '|' leaves a last empty token: "OK|a|b|" gives
        // OK, a, b and "", and the copy below returns a and b.
        String tokens[] = split(reply, '|');
        if (!tokens[0].equals("OK")) {
            // For "ERROR|no such user|" the three tokens make "no such user" the notice. A reply
            // with fewer tokens is shown whole.
            MessageQueue.getInstance().messageText = tokens.length > 2 ? tokens[1] : reply;
            return null;
        }
        String fields[] = new String[tokens.length - 2];
        System.arraycopy(tokens, 1, fields, 0, fields.length);
        return fields;
    }

    /**
     * Both arguments are escaped, but the command name goes out exactly as given.
     */
    private static String join(String name, String a, String b) {
        return name + "+" + escape(a) + "+" + escape(b);
    }

    /**
     * Registration and profile edits send nickname, password, head and url, in that order.
     */
    private static String profile(String name, SaveRecord r) {
        return join(name, r.playerName, r.password) + "+" + escape(r.head) + "+" + escape(r.url);
    }

    //由字段生成二维表,每行以','分隔
    private static String[][] rows(String fields[], int from) {
        if (fields == null) {
            return null;
        }
        // from skips leading fields. The game list reply has one field before the games, so
        // fetchTable passes 1.
        String table[][] = new String[fields.length - from][];
        for (int i = 0; i < table.length; i++) {
            table[i] = split(fields[from + i], ',');
        }
        return table;
    }

    public final String encode(String request) {
        return call(request);
    }

    public final String login(String id, String password) {
        // The id is set before the call, so the login request already carries it in u, and it
        // stays set when the login fails.
        userId = id;
        String fields[] = command(join("LOGIN", id, password));
        return fields == null ? "ERROR" : fields[0];
    }

    public final String[] register(SaveRecord r) {
        // Registration sends an empty u. The new id comes back as the first field, which the test
        // helper passes on to login.
        userId = "";
        return command(profile("REG", r));
    }

    public final boolean editUser(SaveRecord r) {
        return command(profile("EDIT", r)) != null;
    }

    public final boolean logout() {
        return command("LOGOUT") != null;
    }

    public final String requestTable(String stamp) {
        // Unlike fetchTable, this returns the raw reply text, and only when it starts with "OK|";
        // toTable parses it.
        String reply = call("c=TABLE+" + escape(stamp));
        return reply != null && reply.startsWith("OK|") ? reply : null;
    }

    public final String[][] fetchTable() {
        return rows(command("TABLE"), 1);
    }

    public final String[][] fetchGroup(String group) {
        return rows(command("GROUP+" + escape(group)), 0);
    }

    public final String[][] fetchRows() {
        return rows(command("ROWS"), 0);
    }

    public final String[] joinGroup(String group) {
        return command("JOIN+" + escape(group));
    }

    public final boolean sitDown(String group, String table) {
        return command(join("SIT", group, table)) != null;
    }

    public final String[] autoSeat() {
        return command("AUTOSIT");
    }

    public final boolean confirm() {
        return command("READY") != null;
    }

    public final boolean standUp() {
        return command("STAND") != null;
    }

    public final boolean leaveRoom() {
        return command("LEAVE") != null;
    }

    private RoomEntry[] entries(String text) {
        // Entry lists bypass command: the whole reply goes to parseEntries, which finds the status
        // itself.
        String reply = call("c=" + text);
        return reply == null ? null : parseEntries(reply);
    }

    public final RoomEntry[] fetchEntries(String group) {
        return entries("USERS+" + escape(group));
    }

    public final RoomEntry[] fetchSeatEntries(String group, String table) {
        return entries(join("SEATS", group, table));
    }

    private RoomEntry first(String text) {
        RoomEntry found[] = entries(text);
        // Only the first entry counts; an empty list and a failure both give null.
        return found == null || found.length == 0 ? null : found[0];
    }

    public final RoomEntry fetchEntry(String id) {
        return first("USER+" + escape(id));
    }

    public final RoomEntry findEntry(String nickname) {
        return first("FIND+" + escape(nickname));
    }

    public final RoomEntry[] fetchItems(String text) {
        return entries("SEARCH+" + escape(text));
    }

    public final RoomEntry refresh() {
        return first("REFRESH");
    }

    public final boolean sendTo(String id, String text) {
        return command(join("WHISPER", id, text)) != null;
    }

    public final boolean send(String text) {
        return command("TALK+" + escape(text)) != null;
    }

    public final boolean broadcast(String text) {
        return command("SPEAKER+" + escape(text)) != null;
    }

    public final boolean submit(String text) {
        return command("SUBMIT+" + escape(text)) != null;
    }

    public final boolean report(String text) {
        return command("REPORT+" + escape(text)) != null;
    }

    public final String[] fetchList(String name) {
        return command("LIST+" + escape(name));
    }

    public final String[][] fetchRecords(int count) {
        return rows(command("TOP+" + count), 0);
    }

    public final String[] updateRoom(String room, String text) {
        return command(join("RSET", room, text));
    }

    public final String[] queryRoom(String room, String text) {
        return command(join("RGET", room, text));
    }

    public final String[] query(String id) {
        return command("QUERY+" + escape(id));
    }

    public final Image fetchImage() {
        return loadImage(null);
    }

    public final Image loadImage(String name) {
        // Without a name the request is a bare IMAGE. The body bytes are decoded as an image, and
        // any failure gives null.
        byte data[] = fetch(name == null ? "c=IMAGE" : "c=IMAGE+" + escape(name));
        try {
            return data == null ? null : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public final Player fetchPlayer(String name) {
        byte data[] = fetch("c=MUSIC+" + escape(name));
        try {
            // The body is played from memory as MIDI; creation failures give null.
            return data == null ? null : Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 轮询服务器消息。等待回应时附带请求,回应以该请求的结果开头。
     */
    public final String receive() {
        String query = "c=RECV+" + escape(label);
        // pending already holds escaped arguments, so it is appended as is. Waiting with no
        // pending request sends a plain poll.
        if (waiting && pending != null) {
            query += "&r=" + pending;
        }
        return call(query);
    }

    public final void request(int cmd, String action) {
        // 32 adds groupId, 35 adds groupId and tableId, and any other command sends the action
        // alone. These fields are read now, so they must be set before the call.
        switch (cmd) {
            case 32:
                pending = action + "+" + escape(groupId);
                break;
            case 35:
                pending = join(action, groupId, tableId);
                break;
            default:
                pending = action;
        }
    }

    public final void clearRequest() {
        pending = null;
    }

    public final void startWaiting() {
        waiting = true;
    }

    public final void stopWaiting() {
        waiting = false;
    }

    /**
     * Empty fields are kept, as in DiceGameCanvas.splitString.
     */
    public static String[] split(String text, char separator) {
        return DiceGameCanvas.splitString(text, separator);
    }

    /**
     * Splits at the first count - 1 occurrences of separator; the rest stays in the last part.
     */
    public static String[] splitAt(String text, String separator, int count) {
        // Example: "a:b:c" with ":" and count 2 gives "a" and "b:c". A count of 1 or less returns
        // the whole text as one part.
        Vector parts = new Vector();
        int start = 0;
        int index;
        while (parts.size() < count - 1 && (index = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(text.substring(start));
        String result[] = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The reply of the game list: status, token, then one game a field.
     */
    public static String[][] toTable(String tokens[]) {
        // "OK|t|g1|g2|" splits into five tokens. Copying two fields from index 2 keeps g1 and g2
        // and drops the status, the token and the trailing empty part.
        String fields[] = new String[tokens.length - 3];
        System.arraycopy(tokens, 2, fields, 0, fields.length);
        return rows(fields, 0);
    }

    /**
     * Entries up to the status field; null unless the status is OK and every entry has its five
     * columns.
     */
    public static RoomEntry[] parseEntries(String reply) {
        String tokens[] = split(reply, '|');
        Vector found = new Vector();
        // Scanning stops at the first "OK" token, so poll messages after it are left to the
        // caller. An entry with fewer than five columns, or a reply with no OK at all, makes the
        // result null.
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("OK")) {
                RoomEntry result[] = new RoomEntry[found.size()];
                found.copyInto(result);
                return result;
            }
            String columns[] = split(tokens[i], ',');
            if (columns.length < 5) {
                return null;
            }
            found.addElement(new RoomEntry(columns));
        }
        return null;
    }

    /**
     * UTF-8 percent-encoding of everything but ASCII letters and digits.
     */
    public static String escape(String text) {
        StringBuffer buffer = new StringBuffer();
        try {
            byte data[] = (text == null ? "" : text).getBytes("UTF-8");
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xff turns the signed byte into 0 to 255, so a multi-byte UTF-8
                // character becomes two hex digits per byte.
                int c = data[i] & 0xff;
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                    buffer.append((char) c);
                } else {
                    // Upper nibble first: a space (byte 0x20) becomes "%20". '+', '|', ',' and '&'
                    // are escaped too, so they can never split an argument.
                    buffer.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (Exception e) {
        }
        return buffer.toString();
    }

    public static String decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '%' is decoded only when two characters follow it; one nearer the end is copied as
            // is.
            if (c == '%' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Other characters are written as their low byte, which is exact for the ASCII
                // that escape produces.
                out.write(c);
            }
        }
        try {
            // The collected bytes are read back as UTF-8, so decode after escape returns the
            // original text.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
