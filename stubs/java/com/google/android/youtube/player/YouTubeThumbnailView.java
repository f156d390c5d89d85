// Stand-in for the YouTube Android Player API's YouTubeThumbnailView, which no registry serves:
// an ImageView that initialises at once and hands its listener a loader that keeps the video id as the view's content description.
// It fetches no thumbnail.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {


    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubeThumbnailLoader() {
            @Override
            public void setVideo(String id) {
                setContentDescription(id);
            }
        });
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }
}
