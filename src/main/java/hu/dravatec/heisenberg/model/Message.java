/*
 * Holds a chat line's text and whether the local user sent it, both fixed by the constructor.
 */
package hu.dravatec.heisenberg.model;

public class Message {

    private String messageString;

    private boolean isMe;
    public Message(String message, boolean isMe) {
        super();
        this.messageString = message;
        this.isMe = isMe;
    }

    public String getMessageString() {
        return messageString;
    }

    public boolean isMe() {
        return isMe;
    }
}
