/*
 * Shows a thank-you dialog with a message passed to newInstance, styled from the shared Heisenberg
 * configuration. The positive button opens the app's Google Play page through
 * Heisenberg.startGooglePlayAppPage and closes the dialog, while the neutral button only closes
 * it. Building the dialog also sets PREF_NEVER to true.
 */
package hu.dravatec.heisenberg.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.dravatec.heisenberg.Heisenberg;
import hu.dravatec.heisenberg.HeisenbergConfiguration;
import hu.dravatec.heisenberg.R;
import hu.dravatec.heisenberg.utils.SharedPreferencesManager;

public class ThanksDialogFragment extends DialogFragment {


    /**
     * Read from the arguments in onCreateDialog and shown in the text view by populateUi.
     */
    private String message;

    public static ThanksDialogFragment newInstance(String message) {
        ThanksDialogFragment fragment = new ThanksDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.thanks_dialog_layout, null);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Must be read before populateUi runs, because populateUi puts this field into the text
        // view.
        message = this.getArguments().getString("message", "");

        // setView is given the same layout object that populateUi fills afterwards, so the order
        // of these two calls does not change what is shown.
        builder.setView(layout);
        populateUi(layout);
        return builder.create();
    }

    private void populateUi(View layout) {

        HeisenbergConfiguration heisenbergConfiguration = Heisenberg.getInstance().getConfiguration();

        final TextView positiveButton = (TextView) layout.findViewById(R.id.positiveButton);
        final TextView neutralButton = (TextView) layout.findViewById(R.id.neutralButton);

        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThanksDialogFragment.this.dismiss();
            }
        });

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setBackgroundResource(heisenbergConfiguration.headerBackgroundColor);
        title.setTextColor(ResourcesCompat.getColor(getResources(), heisenbergConfiguration.headerTextColor,null));
        ImageView image = (ImageView)layout.findViewById(R.id.image);
        // A resource id of 0 leaves the image from the layout in place.
        if (heisenbergConfiguration.backgroundImageResourceId != 0) {
            image.setImageResource(heisenbergConfiguration.backgroundImageResourceId);
        }
        layout.findViewById(R.id.div).setBackgroundResource(heisenbergConfiguration.headerBackgroundColor);
        layout.findViewById(R.id.firstDivider).setBackgroundResource(heisenbergConfiguration.headerBackgroundColor);
        positiveButton.setTextColor(ResourcesCompat.getColor(getResources(), heisenbergConfiguration.positiveButtonTextColor,null));

        neutralButton.setTextColor(ResourcesCompat.getColor(getResources(), heisenbergConfiguration.buttonTextColor, null));
        TextView text = (TextView) layout.findViewById(R.id.text);

        text.setText(message);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is taken while the fragment is still attached, and the dialog is
                // dismissed only after the call.
                Heisenberg.startGooglePlayAppPage(ThanksDialogFragment.this.getActivity());
                ThanksDialogFragment.this.dismiss();
            }
        });

        layout.findViewById(R.id.container).setBackgroundResource(heisenbergConfiguration.windowBackgroundColor);

        // Set when the dialog is built, whichever button the user then presses.
        SharedPreferencesManager.setBoolean(SharedPreferencesManager.PREF_NEVER, true);
    }


}
