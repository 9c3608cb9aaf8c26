/*
 * Contract to encode strings, toggle enabled state and exit with a code.
 */
package unnamed;

public interface Encoder {
	public void exitGame(byte code);
	public String encode(String value);
	void setEnabled(boolean flag);
}
