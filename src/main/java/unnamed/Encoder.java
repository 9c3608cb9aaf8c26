package unnamed;

public interface Encoder {
	public void handleByte(byte data);
	public String encode(String value);
	/**
	 * Interface members are implicitly public, so this is as public as the others.
	 */
	void setEnabled(boolean flag);
}
