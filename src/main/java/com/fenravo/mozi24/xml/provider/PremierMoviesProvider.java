/*
 * Loads premiere movies starting from a given date, parsed by PremierMoviesHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.PremierMovie;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.PremierMoviesHandler;

import java.util.ArrayList;

public class PremierMoviesProvider extends AbstractProvider<ArrayList<PremierMovie>> {

    static {
        TAG = "PremierMoviesProvider";
    }

    /**
     * fromDate is appended as given, so its format must match what the service accepts. Each
     * distinct fromDate changes the URL and therefore the cache key.
     */
    public ArrayList<PremierMovie> loadPremierMovies(Context context, String fromDate) {

        getNewUrlBuilder("method=GetPremierMovies")
                .append("&fromdate=").append(fromDate);

        return super.load(context);
    }

    @Override
    protected ArrayList<PremierMovie> getFromHandler(AbstractHandler handler) {
        return ((PremierMoviesHandler) handler).getPremierMovies();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new PremierMoviesHandler();
    }


}
