package unnamed;

import java.util.Vector;

public final class MessageQueue {
    private Vector     queue,
                        buffer;
    private long startTime;
    private boolean timing=false;
    public  String messageText=null;
    public  String foundTimeText=null;

    /**
     * Returns null when buffer is null or empty. Fewer than 5 entries stay in place, so the same
     * text comes back on the next call.
     */
    public final String readAllMessage(){
        StringBuffer STRINGTOKENIZER=new StringBuffer("");
        if(buffer!=null&&buffer.size()>0){
            for(int i=0;i<buffer.size();i++){
                   STRINGTOKENIZER.append((String)buffer.elementAt(i));
            }
            if(buffer.size()>=5) buffer.removeAllElements();
            return STRINGTOKENIZER.toString();
        }
        return null;
    }

    public final void enqueue(String i) {
        if (queue == null) {
            // Capacity 5 is only the starting size; the Vector grows past it.
            queue = new Vector(5);
        }
        queue.addElement(i);
    }

    /**
     * FIFO order. A null result means either the queue is empty or a null was enqueued.
     */
    public final String dequeue() {
        String ret = null;
        if (queue != null && queue.size() > 0) {
            ret = (String)queue.firstElement();
            queue.removeElementAt(0);
        }
        return ret;
    }
    
    private static MessageQueue instance = null;
    
    public static MessageQueue getInstance() {
        if (instance == null) {
            instance = new MessageQueue();
        }
        return instance;
    }

    /**
     * Read-and-clear, so each message is handed out only once.
     */
    public final String placementStyle() {
        String messageText_keep=this.messageText;
        this.messageText=null;
        return messageText_keep;
    }
    
    public final String findTimeText() {
        String foundTimeText_keep=null;
        if(this.foundTimeText!=null){
           foundTimeText_keep=this.foundTimeText;
           this.foundTimeText=null;
        }
        return foundTimeText_keep;
    }  
    public final void startTimer(){
    	startTime=System.currentTimeMillis();
    	timing=true;
    }
    /**
     * Elapsed milliseconds since startTimer, or 0 if it was never called. timing is never cleared,
     * so the value keeps growing.
     */
    public final long calculateTimeText(){
    	if(timing==true){
    	   long dd=(System.currentTimeMillis() - startTime);
    		return dd;
    	}
    	else
    		return 0;
    }
}
