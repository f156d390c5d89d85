/*
 * Models the top-level JSON reply: a status string plus a message object whose "ratings" array
 * becomes a RatingObject list.
 */
package hu.dravatec.heisenberg.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RootJsonResponse {

    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private Message message;

    public String getStatus() {
        return status;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * Unrelated to the model Message class; this one only wraps the ratings array.
     */
    public class Message {

        @SerializedName("ratings")
        private ArrayList<RatingObject> ratingObjects;

        public ArrayList<RatingObject> getRatingObjects() {
            return ratingObjects;
        }
    }
}
