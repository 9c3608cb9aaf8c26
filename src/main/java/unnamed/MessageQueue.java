/*
 * Shared singleton that holds a first-in, first-out queue of string messages, two one-shot text
 * slots and a simple elapsed-time timer. Producers call enqueue and consumers call dequeue in
 * arrival order. messageText and foundTimeText are public fields that are written directly and
 * cleared when read through their take methods.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue {
    private Vector     queue,
                        buffer;
    private long startTime;
    private boolean timing=false;
    public  String messageText=null;
    public  String foundTimeText=null;

    public final String readAllMessage(){
        StringBuffer text=new StringBuffer("");
        if(buffer!=null&&buffer.size()>0){
            for(int i=0;i<buffer.size();i++){
                   text.append((String)buffer.elementAt(i));
            }
            // The buffer is emptied only once it holds five or more entries, so a smaller buffer
            // is returned again on the next read.
            if(buffer.size()>=5) buffer.removeAllElements();
            return text.toString();
        }
        return null;
    }

    public final void enqueue(String message) {
        if (queue == null) {
            // Created on first use with capacity 5; the Vector grows past that as needed.
            queue = new Vector(5);
        }
        queue.addElement(message);
    }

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

    public final String takeMessageText() {
        String text=this.messageText;
        this.messageText=null;
        return text;
    }
    
    public final String findTimeText() {
        String text=null;
        if(this.foundTimeText!=null){
           text=this.foundTimeText;
           this.foundTimeText=null;
        }
        return text;
    }  
    public final void startTimer(){
    	startTime=System.currentTimeMillis();
    	timing=true;
    }
    public final long elapsedTime(){
    	// Returns 0 until startTimer has been called once.
    	if(timing){
    	   return System.currentTimeMillis() - startTime;
    	}
    	else
    		return 0;
    }
}
