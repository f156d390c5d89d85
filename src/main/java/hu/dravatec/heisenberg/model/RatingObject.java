/*
 * Pairs a list of trigger rules with a Ui description, which Gson fills from the "rules" and "ui"
 * keys.
 */
package hu.dravatec.heisenberg.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RatingObject {

    @SerializedName("rules")
    private ArrayList<Rule> rules;

    @SerializedName("ui")
    private Ui ui;

    public ArrayList<Rule> getRules() {
        return rules;
    }

    public Ui getUi() {
        return ui;
    }

    /**
     * Holds thresholds for days of usage, app starts and custom events. A key missing from the
     * JSON leaves its value 0.
     */
    public class Rule {

        @SerializedName("days_usage")
        private int daysUsage;
        @SerializedName("app_start")
        private int appStart;
        @SerializedName("custom_event")
        private int customEvent;

        public int getAppStart() {
            return appStart;
        }

        public int getDaysUsage() {
            return daysUsage;
        }

        public int getCustomEvent() {
            return customEvent;
        }
    }
}
