// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader, which no registry serves:
// takes the video whose thumbnail the view shows.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {
    void setVideo(String videoId);
}
