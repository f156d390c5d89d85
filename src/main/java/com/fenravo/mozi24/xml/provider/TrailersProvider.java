/*
 * Loads the trailer list from a GetYoutubeTrailers request that has no parameters, parsed by
 * TrailersHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.Trailer;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.TrailersHandler;

import java.util.ArrayList;

public class TrailersProvider extends AbstractProvider<ArrayList<Trailer>> {

    static {
        TAG = "TrailersProvider";
    }

    /**
     * Every call builds the same URL, so it reads or writes the same cache entry.
     */
    public ArrayList<Trailer> loadTrailers(Context context) {


        getNewUrlBuilder("method=GetYoutubeTrailers");

        return super.load(context);
    }

    @Override
    protected ArrayList<Trailer> getFromHandler(AbstractHandler handler) {
        return ((TrailersHandler) handler).getTrailers();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new TrailersHandler();
    }


}
