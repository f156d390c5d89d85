/*
 * Holds a chat dialogue configuration that Gson fills from the JSON keys named in the annotations:
 * display texts, URLs, a skip timeout, a starting message id and a list of messages. Getters
 * expose the scalar values. The messages are reached only by id through getChatMessage, and
 * getRootMessageId supplies the first id to look up.
 */
package hu.dravatec.heisenberg.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatConfig {

    @SerializedName("skip_timeout")
    private int skipTimeout;
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subTitle;
    @SerializedName("picture")
    private String imageUrl;
    @SerializedName("root_message")
    private int rootMessageId;
    @SerializedName("email_message")
    private String emailMessage;
    @SerializedName("skip_ct_url")
    private String skipCtUrl;
    @SerializedName("bye_message")
    private String byeMessage;
    @SerializedName("messages")
    private ArrayList<ChatMessage> chatMessages;

    public int getSkipTimeout() {
        return skipTimeout;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getRootMessageId() {
        return rootMessageId;
    }

    public String getEmailMessage() {
        return emailMessage;
    }

    public String getSkipCtUrl() {
        return skipCtUrl;
    }

    public String getByeMessage() {
        return byeMessage;
    }

    /**
     * Scans linearly and returns the first message whose id equals messageId, so duplicate ids
     * resolve to the earliest entry. Returns null when the list is absent or no id matches.
     */
    public ChatMessage getChatMessage(int messageId) {
        if (chatMessages != null) {
            for (ChatMessage chatMessage : chatMessages) {
                if (chatMessage.getMessageId() == messageId) {
                    return chatMessage;
                }
            }
        }
        return null;
    }
}
