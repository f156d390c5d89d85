/*
 * Builds a feedback form dialog with an email field and a message field, styled from the shared
 * Heisenberg configuration, which posts what the user typed to a URL fixed when the fragment is
 * made. newInstance puts the title message and post URL into the arguments, onCreateDialog reads
 * them back and inflates the layout, and populateUi wires the buttons, colours and focus borders.
 * The send button builds a parameter map from the non-empty fields plus the user id, hands it to a
 * CommunicationTask and closes the dialog. Building the form also sets the PREF_NEVER preference
 * to true.
 */
package hu.dravatec.heisenberg.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hu.dravatec.heisenberg.Heisenberg;
import hu.dravatec.heisenberg.HeisenbergConfiguration;
import hu.dravatec.heisenberg.R;
import hu.dravatec.heisenberg.utils.CommunicationTask;
import hu.dravatec.heisenberg.utils.SharedPreferencesManager;
import hu.dravatec.heisenberg.utils.Utils;

import java.util.HashMap;

/**
 * Registers itself as the focus listener of both text fields, so one onFocusChange handles the
 * border of either field.
 */
public class FormDialogFragment extends DialogFragment implements View.OnFocusChangeListener {

    private EditText editTextEmail;
    private EditText editTextMessage;
    /**
     * Post target read from the arguments in onCreateDialog; it is the empty string if the
     * argument was never set.
     */
    private String posturl;
    /**
     * Unfocused and focused stroke widths in pixels, set in populateUi before any background is
     * drawn and reused by onFocusChange.
     */
    private int borderSize;
    private int borderSizeFocused;
    private HeisenbergConfiguration heisenbergConfiguration;

    public static FormDialogFragment newInstance(String message, String postUrl) {
        FormDialogFragment fragment = new FormDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("posturl", postUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String message =
                this.getArguments().getString("message", "");
        // Stored in a field because send runs later from a click listener, after onCreateDialog
        // has returned.
        posturl =
                this.getArguments().getString("posturl", "");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.form_dialog_layout, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        populateUi(layout, message);

        builder.setView(layout);

        return builder.create();
    }

    private void populateUi(View layout, final String message) {

        final TextView positiveButton = (TextView) layout.findViewById(R.id.positiveButton);
        final TextView neutralButton = (TextView) layout.findViewById(R.id.neutralButton);

        // The cast truncates toward zero, so a returned value of 0.8 becomes a 0 px stroke and 1.6
        // becomes 1 px.
        borderSize = (int) Utils.dpToPx(getActivity(), 0.5f);
        borderSizeFocused = (int) Utils.dpToPx(getActivity(), 1.0f);

        editTextEmail = (EditText) layout.findViewById(R.id.editTextEmail);
        editTextMessage = (EditText) layout.findViewById(R.id.editTextMessage);

        // Must be fetched before the setBackground calls below, because setBackground reads
        // formBorderColor from this field.
        heisenbergConfiguration = Heisenberg.getInstance().getConfiguration();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // send reads both fields before dismiss is called.
                send();
                FormDialogFragment.this.dismiss();
            }
        });

        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormDialogFragment.this.dismiss();
            }
        });


        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(message);
        title.setBackgroundResource(this.heisenbergConfiguration.headerBackgroundColor);
        title.setTextColor(ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.headerTextColor, null));
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        if (this.heisenbergConfiguration.backgroundImageResourceId != 0) {
            image.setImageResource(this.heisenbergConfiguration.backgroundImageResourceId);
        }
        layout.findViewById(R.id.div).setBackgroundResource(this.heisenbergConfiguration.headerBackgroundColor);
        layout.findViewById(R.id.firstDivider).setBackgroundResource(this.heisenbergConfiguration.headerBackgroundColor);

        positiveButton.setTextColor(ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.positiveButtonTextColor, null));
        neutralButton.setTextColor(ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.buttonTextColor, null));
        layout.findViewById(R.id.container).setBackgroundResource(this.heisenbergConfiguration.windowBackgroundColor);
        // Both fields start with the thin border; onFocusChange switches to the thick one.
        setBackground(editTextEmail, borderSize);
        setBackground(editTextMessage, borderSize);
        editTextEmail.setOnFocusChangeListener(this);
        editTextMessage.setOnFocusChangeListener(this);

        // A value of -1 skips the call, so the hint colour from the layout stays in place.
        if (this.heisenbergConfiguration.editTextHintColor != -1) {
            editTextEmail.setHintTextColor(ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.editTextHintColor, null));
            editTextMessage.setHintTextColor(ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.editTextHintColor, null));
        }
        if (this.heisenbergConfiguration.editTextColor != -1) {
            editTextEmail.setTextColor(ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.editTextColor, null));
            editTextMessage.setTextColor(ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.editTextColor, null));
        }


        // Runs as soon as the form is built, not only after a successful send.
        SharedPreferencesManager.setBoolean(SharedPreferencesManager.PREF_NEVER, true);

    }

    /**
     * Builds a new drawable on each call, so a focus change replaces the whole background rather
     * than changing the stroke of a shared one.
     */
    private void setBackground(EditText editText, int borderSize) {
        GradientDrawable drawable = new GradientDrawable();
        // white with zero alpha, so only the stroke is visible
        drawable.setColor(0x00FFFFFF);
        drawable.setStroke(borderSize, ResourcesCompat.getColor(getResources(), this.heisenbergConfiguration.formBorderColor, null));
        Utils.setBackgroundDrawable(editText, drawable);
    }

    /**
     * Swaps the stroke width between borderSizeFocused (focused) and borderSize (unfocused).
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof EditText) {
            if (hasFocus) {
                setBackground((EditText) v, borderSizeFocused);
            } else {
                setBackground((EditText) v, borderSize);
            }
        }
    }

    /**
     * An empty field is left out of the map instead of being sent as an empty value, while user_id
     * is always added. For example, an empty email and the message "hi" give the map {message=hi,
     * user_id=<id>}.
     */
    private void send() {
        HashMap<String, String> dataParam = new HashMap<>();
        String email = editTextEmail.getEditableText().toString();
        String message = editTextMessage.getEditableText().toString();
        if (!message.equals("")) {
            dataParam.put("message", message);
        }
        if (!email.equals("")) {
            dataParam.put("email", email);
        }
        dataParam.put("user_id", Utils.getUserId(getActivity()));
        // The request is posted to posturl, which may be empty if no URL was passed to
        // newInstance.
        new CommunicationTask(posturl, dataParam).execute();
    }
}
