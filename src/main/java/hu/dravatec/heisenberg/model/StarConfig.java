/*
 * Configures a star-rating dialog parsed by Gson: a title, a skip timeout, three buttons that each
 * have a label and URL, and one entry per star count. Fields are public and read directly; getStar
 * picks the entry for a chosen rating.
 */
package hu.dravatec.heisenberg.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StarConfig {

    @SerializedName("title")
    public String title;
    @SerializedName("skip_timeout")
    public int skipTimeout;
    @SerializedName("negative_button")
    public DialogButton negativeButton;
    @SerializedName("neutral_button")
    public DialogButton neutralButton;
    @SerializedName("positive_button")
    public DialogButton positiveButton;
    @SerializedName("stars")
    public ArrayList<DialogStars> dialogStarsList;

    /**
     * Compares the float rating against each int count, so 3.0f matches count 3 and 2.5f matches
     * nothing. Returns the first match, or null when nothing matches or the list is missing.
     */
    public DialogStars getStar(float stars) {
        if (dialogStarsList != null) {
            for (DialogStars dialogStars : dialogStarsList) {
                if (dialogStars.count == stars) {
                    return dialogStars;
                }
            }
        }
        return null;
    }

    public class DialogButton {

        @SerializedName("label")
        public String label;
        @SerializedName("ct_url")
        public String ctUrl;
    }

    public class DialogStars {

        @SerializedName("count")
        public int count;
        @SerializedName("ct_url")
        public String ctUrl;
        @SerializedName("action")
        public String action;
        @SerializedName("message")
        public String message;
    }
}
