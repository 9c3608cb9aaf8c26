/*
 * Contract for a game controller: its label and rules text, message intake, per-frame update, and
 * stop, pause and resume.
 */
package unnamed;

public interface Controller {
	
	public abstract String getLabel();
	
	public abstract void queueMessages(String messages);
	
	public abstract String getRules();
	
	 void update();
	
	public abstract void stop();
	
	public abstract void resume();
	
	public abstract void pause();
	
}
