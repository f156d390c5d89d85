/*
 * Describes how a rating prompt is presented: a type, a show URL, a form post URL and a
 * configuration block.
 */
package hu.dravatec.heisenberg.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Ui {

    @SerializedName("type")
    private String type;
    @SerializedName("show_url")
    private String showUrl;
    /**
     * Kept as an unparsed JsonElement, so it must be converted to a concrete class in a separate
     * Gson step.
     */
    @SerializedName("config")
    private JsonElement config;
    @SerializedName("form_post_url")
    private String formPostUrl;

    public String getType() {
        return type;
    }

    public String getShowUrl() {
        return showUrl;
    }

    public JsonElement getConfig() {
        return config;
    }

    public String getFormPostUrl() {
        return formPostUrl;
    }
}
