/*
 * Immutable bundle of the API address, the resources, the background image id and the UI color
 * values, assembled through the nested Builder. The Builder starts most colors at R.color resource
 * ids and lets callers override each one with chained setters. build() then copies every field
 * into the final object. Resources come from setResources if it was called, else from the
 * application context the Builder captured.
 */
package hu.dravatec.heisenberg;

import android.content.Context;
import android.content.res.Resources;

public final class HeisenbergConfiguration {

    public final Resources resources;
    public final String apiUrl;
    /**
     * The Builder gives this no default, so it is 0 unless it is set.
     */
    public final int backgroundImageResourceId;
    public final int windowBackgroundColor;
    public final int textColor;
    public final int positiveButtonTextColor;
    public final int buttonTextColor;
    public final int formBorderColor;
    public final int headerTextColor;
    public final int chatPrimaryColor;
    public final int headerBackgroundColor;
    public final int editTextHintColor;
    /**
     * editTextHintColor and editTextColor are the only colors whose Builder default is -1 instead
     * of a resource id.
     */
    public final int editTextColor;



    private HeisenbergConfiguration(Builder builder) {
        // Resources given to the Builder, else those of the application context it captured.
        this.resources = builder.resources != null ? builder.resources : builder.context.getResources();

        this.apiUrl = builder.apiUrl;
        this.backgroundImageResourceId = builder.backgroundImageResourceId;
        this.windowBackgroundColor = builder.windowBackgroundColor;
        this.textColor = builder.textColor;
        this.positiveButtonTextColor = builder.positiveButtonTextColor;
        this.buttonTextColor = builder.buttonTextColor;
        this.formBorderColor = builder.formBorderColor;
        this.headerTextColor = builder.headerTextColor;
        this.chatPrimaryColor = builder.chatPrimaryColor;
        this.headerBackgroundColor = builder.headerBackgroundColor;
        this.editTextHintColor = builder.editTextHintColor;
        this.editTextColor = builder.editTextColor;
    }

    /**
     * The setters return this so calls can be chained, and calling the same setter twice keeps the
     * later value.
     */
    public static class Builder {

        private Context context;
        private Resources resources;
        private String apiUrl;
        private int backgroundImageResourceId;
        /**
         * The defaults are color resource ids, but the setters store whatever int they are given.
         */
        private int windowBackgroundColor = R.color.white;
        private int textColor = R.color.gray;
        private int positiveButtonTextColor = R.color.blue24;
        private int buttonTextColor = R.color.black;
        private int formBorderColor = R.color.border_color;
        private int headerBackgroundColor = R.color.blue24;
        private int headerTextColor = R.color.white;
        private int chatPrimaryColor = R.color.nlc;
        private int editTextHintColor = -1;
        private int editTextColor = -1;

        /**
         * Only the application context is kept, so an Activity passed in is not held by the
         * Builder.
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * apiUrl stays null unless setApiUrl was called, and init() hands it straight to the
         * background fetch.
         */
        public HeisenbergConfiguration build() {
            initEmptyFieldsWithDefaultValues();
            return new HeisenbergConfiguration(this);
        }

        public HeisenbergConfiguration.Builder setBackgroundImageResourceId(int backgroundImageResourceId) {
            this.backgroundImageResourceId = backgroundImageResourceId;
            return this;
        }

        public HeisenbergConfiguration.Builder setWindowBackgroundColor(int windowBackgroundColor) {
            this.windowBackgroundColor = windowBackgroundColor;
            return this;
        }

        public HeisenbergConfiguration.Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public HeisenbergConfiguration.Builder setPositiveButtonTextColor(int positiveButtonTextColor) {
            this.positiveButtonTextColor = positiveButtonTextColor;
            return this;
        }

        public HeisenbergConfiguration.Builder setButtonTextColor(int buttonTextColor) {
            this.buttonTextColor = buttonTextColor;
            return this;
        }

        public HeisenbergConfiguration.Builder setHeaderBackgroundColor(int headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
            return this;
        }

        public HeisenbergConfiguration.Builder setHeaderTextColor(int headerTextColor) {
            this.headerTextColor = headerTextColor;
            return this;
        }

        public HeisenbergConfiguration.Builder setChatPrimaryColor(int chatPrimaryColor) {
            this.chatPrimaryColor = chatPrimaryColor;
            return this;
        }

        /**
         * Left null, the configuration falls back to the application context's resources at build
         * time.
         */
        public Builder setResources(Resources resources) {
            this.resources = resources;
            return this;
        }

        public Builder setFormBorderColor(int formBorderColor) {
            this.formBorderColor = formBorderColor;
            return this;
        }

        /**
         * This is the address that init() passes to the background fetch of rating objects.
         */
        public Builder setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            return this;
        }

        public Builder setEditTextHintColor(int editTextHintColor) {
            this.editTextHintColor = editTextHintColor;
            return this;
        }

        public Builder setEditTextColor(int editTextColor) {
            this.editTextColor = editTextColor;
            return this;
        }

        private void initEmptyFieldsWithDefaultValues() {
        }
    }
}
