/*
 * Loads all cinemas into a LinkedHashMap keyed by Integer, built by CinemaListHandler from a
 * Getcinemas request that has no parameters.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.Cinema;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.CinemaListHandler;

import java.util.LinkedHashMap;

public class CinemaListProvider extends AbstractProvider<LinkedHashMap<Integer, Cinema>> {

    static {
        TAG = "CinemaListProvider";
    }

    /**
     * With no parameters, every call produces the same URL and therefore the same cache key.
     */
    public LinkedHashMap<Integer, Cinema> loadCinemaList(Context context) {

        getNewUrlBuilder("method=Getcinemas");

        return super.load(context);
    }

    @Override
    protected LinkedHashMap<Integer, Cinema> getFromHandler(AbstractHandler handler) {

        return ((CinemaListHandler) handler).getCinemas();
    }

    @Override
    protected AbstractHandler getHandler() {

        return new CinemaListHandler();
    }


}
