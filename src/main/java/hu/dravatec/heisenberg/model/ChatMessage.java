/*
 * Describes one chat step for Gson: an id, the text shown, and the answers offered. Each Answer
 * points to the next step by id and carries a label, type, action and URL.
 */
package hu.dravatec.heisenberg.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ChatMessage {

    @SerializedName("message_id")
    private int messageId;
    @SerializedName("message")
    private String message;
    @SerializedName("answers")
    private ArrayList<Answer> answers;

    /**
     * Sets only the text, so messageId stays 0 and getAnswers returns null for instances built
     * this way.
     */
    public ChatMessage(String message) {
        this.message = message;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Answer> getAnswers() {
        return answers;
    }

    public class Answer {

        @SerializedName("label")
        private String label;
        @SerializedName("type")
        private String type;
        @SerializedName("action")
        private String action;
        /**
         * Id of the follow-up message, meant for ChatConfig.getChatMessage. A missing
         * "next_message" key leaves it 0.
         */
        @SerializedName("next_message")
        private int nextMessageId;
        @SerializedName("ct_url")
        private String ctUrl;

        public String getLabel() {
            return label;
        }

        public String getType() {
            return type;
        }

        public String getAction() {
            return action;
        }

        public int getNextMessageId() {
            return nextMessageId;
        }

        public String getCtUrl() {
            return ctUrl;
        }
    }
}
