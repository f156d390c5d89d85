/*
 * Shows a star rating dialog whose labels, title and per-rating outcomes come from a StarConfig
 * parsed from JSON, and reports each step to tracking URLs. newInstance packs the show URL, form
 * URL and config string into the arguments, and onCreateDialog parses them, builds the layout
 * through populateUi and reports the show URL. The positive button passes the chosen rating to
 * startNextStep, which picks a DialogStars entry and opens either FormDialogFragment or
 * ThanksDialogFragment depending on its action. The negative button sets PREF_NEVER, and the
 * neutral button stores the config's skipTimeout, before closing.
 */
package hu.dravatec.heisenberg.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;

import hu.dravatec.heisenberg.Heisenberg;
import hu.dravatec.heisenberg.HeisenbergConfiguration;
import hu.dravatec.heisenberg.R;
import hu.dravatec.heisenberg.model.StarConfig;
import hu.dravatec.heisenberg.model.Ui;
import hu.dravatec.heisenberg.utils.CommunicationTask;
import hu.dravatec.heisenberg.utils.SharedPreferencesManager;
import hu.dravatec.heisenberg.utils.Utils;

import java.util.HashMap;

public class StarDialogFragment extends DialogFragment {

    /**
     * Passed on to FormDialogFragment when the chosen rating leads to a form.
     */
    private String formPostUrl;
    private String showUrl;
    private RatingBar mRatingBar;
    /**
     * Parsed in onCreateDialog and null when the config argument is empty.
     */
    private StarConfig starConfig;
    private HeisenbergConfiguration heisenbergConfiguration;


    public static StarDialogFragment newInstance(final Ui ui) {
        StarDialogFragment fragment = new StarDialogFragment();
        Bundle args = new Bundle();
        args.putString("showUrl", ui.getShowUrl());
        args.putString("formPostUrl", ui.getFormPostUrl());
        // The config travels as its toString text, which onCreateDialog parses with Gson into
        // StarConfig, so that text must be JSON matching StarConfig.
        args.putString("config", ui.getConfig().toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stops a tap outside the dialog from closing it, so it can only be closed through one of
        // the three buttons.
        getDialog().setCanceledOnTouchOutside(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String configString = this.getArguments().getString("config", "");

        Gson gson = new Gson();
        // Gson returns null for an empty string, which leaves starConfig null. populateUi, its
        // buttons and startNextStep all check for this.
        starConfig = gson.fromJson(configString, StarConfig.class);

        formPostUrl =
                this.getArguments().getString("formPostUrl", "");

        this.showUrl =
                this.getArguments().getString("showUrl", "");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.star_dialog_layout, null);

        mRatingBar = (RatingBar) layout.findViewById(R.id.ratingBar);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        populateUi(layout);

        builder.setView(layout);

        // Sends a tracking call each time onCreateDialog runs, with the user id only.
        sendCt(this.showUrl);
        return builder.create();
    }


    private void populateUi(View layout) {

        final TextView positiveButton = (TextView) layout.findViewById(R.id.positiveButton);
        final TextView negativeButton = (TextView) layout.findViewById(R.id.negativeButton);
        final TextView neutralButton = (TextView) layout.findViewById(R.id.neutralButton);

        TextView title = (TextView) layout.findViewById(R.id.title);
        this.heisenbergConfiguration = Heisenberg.getInstance().getConfiguration();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no stars are selected, startNextStep does nothing and the dialog stays open
                // after the click is reported. Without a config there is nothing to report.
                if (starConfig != null)
                    sendCt(starConfig.positiveButton.ctUrl);
                startNextStep();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the prompt as declined before the click is reported and the dialog closed.
                SharedPreferencesManager.setBoolean(SharedPreferencesManager.PREF_NEVER, true);
                if (starConfig != null)
                    sendCt(starConfig.negativeButton.ctUrl);
                StarDialogFragment.this.dismiss();
            }
        });

        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (starConfig != null) {
                    // The skip timeout comes from the config and is stored only when a config
                    // exists.
                    SharedPreferencesManager.setInt(SharedPreferencesManager.PREF_SKIP_TIMEOUT, starConfig.skipTimeout);
                    sendCt(starConfig.neutralButton.ctUrl);
                }
                StarDialogFragment.this.dismiss();
            }
        });

        if (starConfig != null) {
            // Labels are upper-cased here, so the config may give them in any case.
            positiveButton.setText(starConfig.positiveButton.label.toUpperCase());
            negativeButton.setText(starConfig.negativeButton.label.toUpperCase());
            neutralButton.setText(starConfig.neutralButton.label.toUpperCase());
            // Without a config the title keeps the text from the layout.
            title.setText(starConfig.title);

        }
        title.setBackgroundResource(this.heisenbergConfiguration.headerBackgroundColor);
        title.setTextColor(ResourcesCompat.getColor(getResources(),this.heisenbergConfiguration.headerTextColor,null));
        ImageView image = (ImageView)layout.findViewById(R.id.image);
        if (this.heisenbergConfiguration.backgroundImageResourceId != 0){
            image.setImageResource(this.heisenbergConfiguration.backgroundImageResourceId);
        }
        layout.findViewById(R.id.div).setBackgroundResource(this.heisenbergConfiguration.headerBackgroundColor);
        layout.findViewById(R.id.firstDivider).setBackgroundResource(this.heisenbergConfiguration.headerBackgroundColor);
        positiveButton.setTextColor(ResourcesCompat.getColor(getResources(),this.heisenbergConfiguration.positiveButtonTextColor,null));

        negativeButton.setTextColor(ResourcesCompat.getColor(getResources(),this.heisenbergConfiguration.buttonTextColor,null));
        neutralButton.setTextColor(ResourcesCompat.getColor(getResources(),this.heisenbergConfiguration.buttonTextColor,null));
        layout.findViewById(R.id.container).setBackgroundResource(heisenbergConfiguration.windowBackgroundColor);
    }

    private void startNextStep() {
        if (starConfig != null) {
            float stars = mRatingBar.getRating();
            if (stars > 0) {
                // The DialogStars entry for the rating supplies the tracking URL, the action and
                // the message used by the next dialog.
                StarConfig.DialogStars dialogStars = starConfig.getStar(stars);
                sendCt(dialogStars.ctUrl, dialogStars.action);
                // Actions are compared ignoring case. For example, an entry with action "FORM"
                // opens the form dialog with its message and formPostUrl, while an action matching
                // neither FORM nor STORE opens nothing but still closes this dialog.
                if (Heisenberg.Action.FORM.action.equalsIgnoreCase(dialogStars.action)) {
                    DialogFragment formDialog = FormDialogFragment.newInstance(dialogStars.message, formPostUrl);
                    // The follow-up dialog is shown through the same fragment manager before this
                    // one is dismissed.
                    formDialog.show(getFragmentManager(), "dialogForm");
                } else if (Heisenberg.Action.STORE.action.equalsIgnoreCase(dialogStars.action)) {
                    ThanksDialogFragment thanksDialogFragment = ThanksDialogFragment.newInstance(dialogStars.message);
                    thanksDialogFragment.show(getFragmentManager(), "dialogStore");
                }
                StarDialogFragment.this.dismiss();
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Sends the chosen action together with the user id as a parameter map.
     */
    private void sendCt(final String ctUrl, final String action) {
        HashMap<String, String> dataParam = new HashMap<>();
        dataParam.put("action", action);
        dataParam.put("user_id", Utils.getUserId(getActivity()));
        new CommunicationTask(ctUrl, dataParam).execute();
    }

    /**
     * Uses the CommunicationTask constructor that takes the user id directly instead of a map.
     */
    private void sendCt(final String ctUrl) {
        new CommunicationTask(ctUrl, Utils.getUserId(getActivity())).execute();
    }

}
