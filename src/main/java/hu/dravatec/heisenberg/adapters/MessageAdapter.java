/*
 * Renders a list of chat messages in a RecyclerView, choosing one of two row layouts and a bubble
 * style from each message's isMe flag. getItemViewType picks the layout type and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills in the text, paints a
 * rounded background using the shared Heisenberg configuration colour, and fades in rows the first
 * time they appear. The list is held by reference, so the owner adds to it and then calls
 * notifyDataSetChanged.
 */
package hu.dravatec.heisenberg.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import hu.dravatec.heisenberg.Heisenberg;
import hu.dravatec.heisenberg.HeisenbergConfiguration;
import hu.dravatec.heisenberg.R;
import hu.dravatec.heisenberg.model.Message;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private static final int TYPE_ME = 0;
    private static final int TYPE_PARTNER = 1;
    private List<Message> messageList;
    private Context mContext;
    private final HeisenbergConfiguration heisenbergConfiguration;

    /**
     * Highest position animated so far. It starts at -1 so row 0 fades in, and rows that are
     * re-bound when scrolling back are not animated again.
     */
    private int lastPosition = -1;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text);
        }
    }

    public MessageAdapter(Context context, List<Message> messageList) {
        this.messageList = messageList;
        this.mContext = context;
        heisenbergConfiguration = Heisenberg.getInstance().getConfiguration();
    }

    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == TYPE_ME) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_me, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_list_item_partner, parent, false);
        }
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messageList.get(position);
        holder.textView.setText(message.getMessageString());
        setEffects(holder.textView, message.isMe());
        setAnimation(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here. RecyclerView only asks for view types and bindings
        // below this count, so the methods that dereference the list are not reached while it is
        // null.
        return messageList == null ? 0 : messageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = messageList.get(position);
        // TYPE_ME must match the layout test in onCreateViewHolder. Any message not flagged isMe
        // gets the partner layout.
        return message.isMe() ? TYPE_ME : TYPE_PARTNER;
    }

    private void setEffects(TextView text, boolean isMe) {
        if (isMe) {
            // isMe bubbles get the gray resource fill with black text, and the others get the
            // configured primary colour with white text. Both use 20 px corners and a 1 px outline
            // in the primary colour.
            text.setBackgroundDrawable(getTextViewBackground(R.color.gray, 20, 1));
            text.setTextColor(Color.BLACK);
        } else {
            text.setBackgroundDrawable(getTextViewBackground(heisenbergConfiguration.chatPrimaryColor, 20, 1));
            text.setTextColor(Color.WHITE);
        }
    }

    private GradientDrawable getTextViewBackground(int backgroundColor, float cornerRadius, int strokeWidth) {
        GradientDrawable shape = new GradientDrawable();
        // backgroundColor is a colour resource id, not an ARGB value, so it is resolved here
        // through the context's resources. chatPrimaryColor is resolved the same way for the
        // stroke.
        shape.setColor(ResourcesCompat.getColor(mContext.getResources(), backgroundColor, null));
        shape.setCornerRadius(cornerRadius);
        shape.setStroke(strokeWidth, ResourcesCompat.getColor(mContext.getResources(), heisenbergConfiguration.chatPrimaryColor, null));
        return shape;
    }

    private void setAnimation(View view, int position) {
        // Only rows past the furthest one shown so far animate, so appending a message fades in
        // just the new row.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            view.startAnimation(animation);
            lastPosition = position;
        }
    }
}
