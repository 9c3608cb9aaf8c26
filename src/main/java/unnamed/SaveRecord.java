/*
 * Per-user record that converts to and from a byte array with DataOutputStream and
 * DataInputStream. Each string uses one length-prefixed UTF entry, and ints and booleans are fixed
 * width. The constructor supplies defaults, and deserialize overwrites each stored field with the
 * value read from the bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * serialize and deserialize must list fields in exactly the same order, which is not declaration
 * order. misses follows head and hits follows userId. groupId and tableId are not stored
 * and come back null.
 */
public final class SaveRecord {
	public String date;
	public String playerName;
	public String remark;
	public String head;
	public String mode;
	public String password;
	public String points;
	public String url;
	public String userId;
	public String groupId;
	public String tableId;
	public String tag;
	public String stamp;
	private String token;
	private int hits;
	private int misses;
	/**
	 * index is written and read last, so any new field must be added at the same position in both
	 * methods.
	 */
	public int index;
	public boolean enabled;
	public boolean soundOn;
	
	
	public SaveRecord() {
		this.token = "";
		this.playerName = "";
		this.userId = "";
		this.password = "";
		this.mode = "";
		this.head = "0";
		this.url = "";
		this.remark = "";
		this.date = "1900-1-1";
		this.hits = 0;
		this.misses = 0;
		this.points = "0";
		this.groupId = null;
		this.tableId = null;
		this.soundOn = false;
		this.enabled = false;
		this.tag = "1";
		// Defaults to the creation time in milliseconds, as a decimal string.
		this.stamp = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString();
		// Stays -1 until a caller sets it or it is read from stored bytes.
		this.index = -1;
	}
	
	/**
	 * Returns null for null input. A truncated array throws EOFException at the first read past
	 * its end. The stream is closed in finally either way.
	 */
	public static SaveRecord deserialize(byte data[]) throws IOException {
		final SaveRecord ret;
		if (data != null) {
			DataInputStream dataInputStream = null;
			try {
				dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
				SaveRecord cRecord = new SaveRecord();
				cRecord.date = dataInputStream.readUTF();
				cRecord.playerName = dataInputStream.readUTF();
				cRecord.remark = dataInputStream.readUTF();
				cRecord.head = dataInputStream.readUTF();
				cRecord.misses = dataInputStream.readInt();
				cRecord.mode = dataInputStream.readUTF();
				cRecord.token = dataInputStream.readUTF();
				cRecord.password = dataInputStream.readUTF();
				cRecord.points = dataInputStream.readUTF();
				cRecord.url = dataInputStream.readUTF();
				cRecord.userId = dataInputStream.readUTF();
				cRecord.hits = dataInputStream.readInt();
				cRecord.enabled = dataInputStream.readBoolean();
				cRecord.soundOn = dataInputStream.readBoolean();
				cRecord.tag = dataInputStream.readUTF();
				cRecord.stamp = dataInputStream.readUTF();
				cRecord.index = dataInputStream.readInt();
				ret = cRecord;
			} finally {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			}
		} else {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * writeUTF throws NullPointerException on a null string, so every stored String field must be
	 * non-null when this runs. The constructor sets them all, but the public fields can be
	 * reassigned later. Each string carries a two-byte length prefix, so an encoded value over
	 * 65535 bytes raises UTFDataFormatException.
	 */
	public final byte[] serialize() throws IOException {
		DataOutputStream dataOutputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		final byte[] ret;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeUTF(this.date);
			dataOutputStream.writeUTF(this.playerName);
			dataOutputStream.writeUTF(this.remark);
			dataOutputStream.writeUTF(this.head);
			dataOutputStream.writeInt(this.misses);
			dataOutputStream.writeUTF(this.mode);
			dataOutputStream.writeUTF(this.token);
			dataOutputStream.writeUTF(this.password);
			dataOutputStream.writeUTF(this.points);
			dataOutputStream.writeUTF(this.url);
			dataOutputStream.writeUTF(this.userId);
			dataOutputStream.writeInt(this.hits);
			dataOutputStream.writeBoolean(this.enabled);
			dataOutputStream.writeBoolean(this.soundOn);
			dataOutputStream.writeUTF(this.tag);
			dataOutputStream.writeUTF(this.stamp);
			dataOutputStream.writeInt(this.index);
			// DataOutputStream writes straight through to the byte stream, so the array can be
			// taken before the streams are closed without losing data.
			ret = byteArrayOutputStream.toByteArray();
		} finally {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
		return ret;
	}
	
}
