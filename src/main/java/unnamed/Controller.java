package unnamed;

public interface Controller {
	
	public abstract String getLabel();
	
	public abstract void setLabel(String label);
	
	public abstract String getValue();
	
	 /**
	  * Implicitly public and abstract, like the other members, despite having no modifiers.
	  */
	 void update();
	
	public abstract void show();
	
	public abstract void hide();
	
	public abstract void dispose();
	
}
