// Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which no registry
// serves: the reason an initialisation failed.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}
