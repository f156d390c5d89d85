/*
 * Loads the movies a cinema shows on a given date, parsed by CinemaMovieListHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.CinemaMovie;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.CinemaMovieListHandler;

import java.util.ArrayList;

public class CinemaMovieListProvider extends AbstractProvider<ArrayList<CinemaMovie>> {


    static {
        TAG = "CinemaMovieListProvider";
    }

    /**
     * date is appended unchanged, so callers must pass it in the form the service expects. Cinema
     * 12 with date d yields "...&cinemaid=12&date=" followed by d.
     */
    public ArrayList<CinemaMovie> loadCinemaMovies(Context context, int cinemaId, String date) {

        getNewUrlBuilder("method=GetMoviesForCinema")
                .append("&cinemaid=").append(cinemaId)
                .append("&date=").append(date);

        return super.load(context);
    }

    @Override
    protected ArrayList<CinemaMovie> getFromHandler(AbstractHandler handler) {
        return ((CinemaMovieListHandler) handler).getList();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new CinemaMovieListHandler();
    }


}
