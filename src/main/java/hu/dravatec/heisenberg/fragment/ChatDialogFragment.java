/*
 * Shows a scripted chat as a dialog, driven by a ChatConfig parsed from the fragment arguments,
 * whose messages link to each other by id. Each answer button leads to the next message, a
 * text-input form, the Play Store page, or closing the dialog. Replies appear through one Handler
 * after a short typing indicator, while the bottom container switches between answer buttons and a
 * text field with a send icon. Typed text is posted with the user id to the form URL, and sendCt
 * passes the show, skip and per-answer URLs to CommunicationTask. Closing through the close icon,
 * dismiss or the email step sets PREF_NEVER.
 */
package hu.dravatec.heisenberg.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;

import hu.dravatec.heisenberg.Heisenberg;
import hu.dravatec.heisenberg.HeisenbergConfiguration;
import hu.dravatec.heisenberg.R;
import hu.dravatec.heisenberg.adapters.MessageAdapter;
import hu.dravatec.heisenberg.model.ChatConfig;
import hu.dravatec.heisenberg.model.ChatMessage;
import hu.dravatec.heisenberg.model.Message;
import hu.dravatec.heisenberg.model.Ui;
import hu.dravatec.heisenberg.utils.CommunicationTask;
import hu.dravatec.heisenberg.utils.SharedPreferencesManager;
import hu.dravatec.heisenberg.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Delays in milliseconds. After the user answers, the typing indicator appears at
     * MESSAGE_DELAY_SHORT and the reply at MESSAGE_DELAY. The email step closes the dialog after
     * three MESSAGE_DELAYs.
     */
    private static final int MESSAGE_DELAY = 2000;
    private static final int BUTTON_TEXT_SIZE_SP = 14;
    private static final int MESSAGE_DELAY_SHORT = 500;
    private MessageAdapter mAdapter;
    private ArrayList<Message> messages = new ArrayList<>();
    private RecyclerView recyclerView;
    private LottieAnimationView progress;
    private LinearLayout buttonContainer;
    private ImageView close;
    private ImageView avatarImageView;
    /**
     * Endpoint for the text the user types; each send posts one field to it plus the user id.
     */
    private String formPostUrl;

    /**
     * Selects what the bottom container shows once a reply is displayed: answer buttons, a
     * free-text field, or a field hinted for an email address. Passing null leaves the container
     * as it is.
     */
    private enum AnswerType {
        BUTTON_MESSAGE, FORM_MESSAGE, FORM_EMAIL
    }

    private ChatConfig chatConfig;
    private Handler mHandler;
    private HeisenbergConfiguration heisenbergConfiguration;

    /**
     * Arguments survive fragment re-creation. The config is stored as a string and parsed back
     * with Gson in onCreateDialog, so its toString must give JSON in the ChatConfig shape.
     */
    public static ChatDialogFragment newInstance(Ui ui) {
        ChatDialogFragment f = new ChatDialogFragment();
        Bundle args = new Bundle();
        args.putString("config", ui.getConfig().toString());
        args.putString("showUrl", ui.getShowUrl());
        args.putString("formPostUrl", ui.getFormPostUrl());
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        heisenbergConfiguration = Heisenberg.getInstance().getConfiguration();
        String config = getArguments().getString("config", "");
        chatConfig = new Gson().fromJson(config, ChatConfig.class);
        formPostUrl = getArguments().getString("formPostUrl", "");
        String showUrl = getArguments().getString("showUrl", "");
        // Every delayed chat step posts to this one Handler, so onDestroy can cancel all of them
        // at once.
        mHandler = new Handler();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.chat_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Transparent);
        // initUi reads chatConfig and heisenbergConfiguration, which is why they are set first.
        initUi(v);
        builder.setView(v);
        // The show URL is sent once each time the dialog is created.
        sendCt(showUrl);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops pending typing indicators, replies, scrolls and the post-email dismiss. A
            // paused dialog still receives a reply that was queued.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initUi(View v) {
        progress = v.findViewById(R.id.typingView);
        buttonContainer = v.findViewById(R.id.buttonContainer);
        recyclerView = v.findViewById(R.id.recycler_view);
        avatarImageView = v.findViewById(R.id.imageView);
        // The adapter shares the messages list, so adding to it and notifying the adapter is all
        // an update needs.
        mAdapter = new MessageAdapter(getActivity(), messages);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        close = v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferencesManager.setBoolean(SharedPreferencesManager.PREF_NEVER, true);
                // Sets the flag itself and then calls DialogFragment's dismiss directly, skipping
                // this class's override.
                sendCt(chatConfig.getSkipCtUrl());
                ChatDialogFragment.super.dismiss();
            }
        });
        // chatPrimaryColor is a colour resource id, hence setBackgroundResource rather than
        // setBackgroundColor.
        v.findViewById(R.id.divider).setBackgroundResource(heisenbergConfiguration.chatPrimaryColor);
        TextView title = v.findViewById(R.id.title);
        TextView subTitle = v.findViewById(R.id.subtitle);
        title.setText(chatConfig.getTitle());
        subTitle.setText(chatConfig.getSubTitle());
        DownloadImage downloadImage = new DownloadImage();
        // The avatar loads off the main thread; the dialog shows without it until onPostExecute
        // sets it.
        downloadImage.execute(chatConfig.getImageUrl());
        // The first message shows at once, without the typing delay used for later replies.
        showRootMessage(chatConfig.getChatMessage(chatConfig.getRootMessageId()));
    }

    private void showRootMessage(final ChatMessage chatMessage) {
        refreshBottomLayout(chatMessage.getAnswers(), AnswerType.BUTTON_MESSAGE);
        addMessageToList(new Message(chatMessage.getMessage(), true));
    }

    private void showMessage(final ChatMessage chatMessage, String userMessage, final AnswerType answerType) {
        // userMessage is the tapped answer's label, echoed as the user's bubble. The form paths
        // pass null because they add the typed text themselves.
        if (userMessage != null) {
            addMessageToList(new Message(userMessage, false));
        }
        // Both steps are timed from now. With the default delays the typing indicator appears at
        // 500 ms, and at 2000 ms the reply and its answers replace it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        }, MESSAGE_DELAY_SHORT);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshBottomLayout(chatMessage.getAnswers(), answerType);
                addMessageToList(new Message(chatMessage.getMessage(), true));
                progress.setVisibility(View.INVISIBLE);
            }
        }, MESSAGE_DELAY);
    }

    private void addMessageToList(Message message) {
        messages.add(message);
        // The adapter reads the same list, so the count already includes the new item. With three
        // messages after the add, the count is 3 and position 2 is scrolled into view.
        recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        mAdapter.notifyDataSetChanged();
    }

    private void refreshBottomLayout(ArrayList<ChatMessage.Answer> answers, AnswerType answerType) {
        // The bye message passes null, so no buttons or field return after it.
        if (answerType == null) {
            return;
        }
        switch (answerType) {
            case BUTTON_MESSAGE:
                // Null answers keep whatever the container already holds.
                if (answers != null) {
                    buttonContainer.removeAllViews();
                    buttonContainer.animate().alpha(1.0f);
                    for (ChatMessage.Answer a : answers) {
                        Button button = new Button(getActivity());
                        button.setText(a.getLabel() + "");
                        // Stores the Answer on the button so onClick can read it back.
                        button.setTag(R.id.answer_button_tag, a);
                        button.setOnClickListener(this);
                        // A null transformation stops Button's default all-caps text.
                        button.setTransformationMethod(null);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, BUTTON_TEXT_SIZE_SP);
                        if ("POSITIVE".equals(a.getType())) {
                            button.setBackgroundColor(ResourcesCompat.getColor(getResources(), heisenbergConfiguration.chatPrimaryColor, null));
                            button.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
                        } else {
                            GradientDrawable gradientDrawable = new GradientDrawable();
                            gradientDrawable.setColor(0xFFFFFF);
                            gradientDrawable.setStroke(1, ResourcesCompat.getColor(getResources(), heisenbergConfiguration.chatPrimaryColor, null));
                            Utils.setBackgroundDrawable(button, gradientDrawable);
                            button.setTextColor(ResourcesCompat.getColor(getResources(), heisenbergConfiguration.chatPrimaryColor, null));
                        }
                        // Each button gets width 0 and weight 50, so the buttons in the row share
                        // its width equally; two buttons get half each.
                        button.setLayoutParams(getButtonLayoutParams());
                        buttonContainer.addView(button);
                    }
                }
                break;
            case FORM_MESSAGE:
                addEditTextLayoutToView(answerType);
                break;
            case FORM_EMAIL:
                addEditTextLayoutToView(answerType);
                break;
        }

    }

    private void addEditTextLayoutToView(final AnswerType answerType) {
        buttonContainer.removeAllViews();
        buttonContainer.animate().alpha(1.0f);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.edittext_with_button, null);
        final EditText editText = v.findViewById(R.id.editText);
        ImageView send = v.findViewById(R.id.send);
        send.setBackgroundColor(ResourcesCompat.getColor(getResources(), heisenbergConfiguration.chatPrimaryColor, null));
        // Clearing these flags lets the dialog window take focus and the soft keyboard for the new
        // EditText.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        v.findViewById(R.id.divider).setBackgroundResource(heisenbergConfiguration.chatPrimaryColor);
        // Pan mode shifts the window so the focused field stays above the keyboard.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Waits for the keyboard to open before scrolling to the last message.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }, MESSAGE_DELAY_SHORT);
                }
            }
        });

        if (answerType.equals(AnswerType.FORM_EMAIL)) {
            editText.setHint(getString(R.string.heisenberg_email_hint));
        }
        buttonContainer.addView(v);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is ignored; whitespace is sent as typed.
                if (!"".equals(editText.getEditableText().toString())) {
                    if (answerType.equals(AnswerType.FORM_EMAIL)) {
                        showEmailForm(editText.getEditableText().toString());
                    } else {
                        showMessageForm(editText.getEditableText().toString());
                    }
                }
            }
        });
    }

    /**
     * Free text leads to the email prompt. The input is faded out, the text is echoed, and the
     * email message is scheduled with a FORM_EMAIL field to follow it.
     */
    private void showMessageForm(String message) {
        bottomContainerFadeOut();
        addMessageToList(new Message(message, false));
        showMessage(new ChatMessage(chatConfig.getEmailMessage()), null, AnswerType.FORM_EMAIL);
        send("message", message);
        hideKeyboard();
    }

    private void showEmailForm(String email) {
        // Clears rather than fades the container, since the bye reply brings no new controls.
        buttonContainer.removeAllViews();
        addMessageToList(new Message(email, false));
        showMessage(new ChatMessage(chatConfig.getByeMessage()), null, null);
        hideKeyboard();
        send("email", email);
        // With MESSAGE_DELAY at 2000 the dialog closes at 6000 ms, leaving 4000 ms to read the bye
        // message shown at 2000 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // As dismiss() does; the app may be in the background by now.
                SharedPreferencesManager.setBoolean(SharedPreferencesManager.PREF_NEVER, true);
                ChatDialogFragment.this.dismissAllowingStateLoss();
            }
        }, MESSAGE_DELAY * 3);
    }

    private void send(String tag, String message) {
        HashMap<String, String> params = new HashMap<>();
        params.put(tag, message);
        // The posted map has two keys: the given tag ("message" or "email") and user_id.
        params.put("user_id", Utils.getUserId(getActivity()));
        CommunicationTask communicationTask = new CommunicationTask(formPostUrl, params);
        communicationTask.execute();
    }

    private void bottomContainerFadeOut() {
        if (buttonContainer != null) {
            // Fading to 0.1 also disables the buttons, because onClick acts only at full alpha.
            buttonContainer.animate().alpha(0.1f);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The dialog's window, as its focused field may have been removed already.
        imm.hideSoftInputFromWindow(getDialog().getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        // Taps count only while the container is fully opaque, which blocks repeat taps and taps
        // during a fade. animate() reaches 1 only when its fade-in ends.
        if (buttonContainer.getAlpha() == 1f) {
            ChatMessage.Answer a = (ChatMessage.Answer) view.getTag(R.id.answer_button_tag);
            bottomContainerFadeOut();
            // Each tapped answer's ct URL is sent before its outcome runs.
            sendCt(a.getCtUrl());
            // A next id of 0 with no action ends the script and closes the dialog. A plain answer
            // shows the next message with its label echoed. FORM shows the text field at once, and
            // STORE opens the store page and closes. Any other action only fades the container,
            // which then stays faded.
            if (a.getAction() == null && a.getNextMessageId() == 0) {
                dismiss();
            } else if (a.getAction() == null) {
                showMessage(chatConfig.getChatMessage(a.getNextMessageId()), a.getLabel(), AnswerType.BUTTON_MESSAGE);
            } else {
                if (a.getAction().equals(Heisenberg.Action.FORM.action)) {
                    addEditTextLayoutToView(AnswerType.FORM_MESSAGE);
                } else if (a.getAction().equals(Heisenberg.Action.STORE.action)) {
                    Heisenberg.startGooglePlayAppPage(getActivity());
                    dismiss();
                }
            }
        }
    }

    /**
     * Sets PREF_NEVER before closing, so every call to dismiss, including script endings and
     * STORE, records it.
     */
    @Override
    public void dismiss() {
        SharedPreferencesManager.setBoolean(SharedPreferencesManager.PREF_NEVER, true);
        super.dismiss();
    }

    private LinearLayout.LayoutParams getButtonLayoutParams() {
        int margin = (int) Utils.dpToPx(getActivity(), 3f);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 50f);
        layout.setMargins(margin, margin, margin, margin);
        return layout;
    }

    /**
     * Blocking network read, run from DownloadImage's background thread. Returns null on an
     * IOException, and decodeStream also yields null when the data is not an image.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            java.net.URL url = new java.net.URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            return null;
        }
    }


    class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            return getBitmapFromURL(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread. A null result or a detached fragment leaves the avatar
            // unset.
            if (result != null && getActivity() != null) {
                int pixel = (int) Utils.dpToPx(getActivity(), 200);
                // Scales to a 200 dp square regardless of the original aspect ratio.
                result = Bitmap.createScaledBitmap(result, pixel, pixel, false);
                avatarImageView.setImageDrawable(createRoundedBitmapDrawableWithBorder(result));
            }
        }

    }

    /**
     * For a 400 px square bitmap with a 20 px half border, the canvas is 420 px and the image is
     * drawn at (20, 20), flush with the right and bottom edges. The white 40 px stroke is centred
     * at (210, 210) with radius 210, so it paints from radius 190 outward. The drawable is then
     * rounded with radius 200, half the original side.
     */
    private RoundedBitmapDrawable createRoundedBitmapDrawableWithBorder(Bitmap bitmap) {
        int widthBm = bitmap.getWidth();
        int heightBm = bitmap.getHeight();
        int borderWidthHalf = (int) Utils.dpToPx(getActivity(), 10);
        int bitmapRadius = Math.min(widthBm, heightBm) / 2;

        int bitmapSquareWidth = Math.min(widthBm, heightBm) + borderWidthHalf;
        Bitmap roundedInitialBitmap = Bitmap.createBitmap(bitmapSquareWidth, bitmapSquareWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedInitialBitmap);

        int x = bitmapSquareWidth - widthBm;
        int y = bitmapSquareWidth - heightBm;

        canvas.drawBitmap(bitmap, x, y, null);
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidthHalf * 2);
        int borderColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
        borderPaint.setColor(borderColor);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, bitmapSquareWidth / 2, borderPaint);

        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), roundedInitialBitmap);
        roundedBitmapDrawable.setCornerRadius(bitmapRadius);
        roundedBitmapDrawable.setAntiAlias(true);
        return roundedBitmapDrawable;
    }

    /**
     * Used for the show URL, the skip URL and each tapped answer's ct URL, always together with
     * the user id.
     */
    private void sendCt(String url) {
        CommunicationTask communicationTask = new CommunicationTask(url, Utils.getUserId(getActivity()));
        communicationTask.execute();
    }
}
