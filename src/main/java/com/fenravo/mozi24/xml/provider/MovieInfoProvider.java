/*
 * Loads the details of a single movie by id, parsed by MovieInfoHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.MovieInfoHandler;

public class MovieInfoProvider extends AbstractProvider<MovieInfo> {

    static {
        TAG = "MovieInfoProvider";
    }

    /**
     * Appends "&movieid=" and the id to the GetMovieInfo request, so the movie id becomes part of
     * the cache key.
     */
    public MovieInfo loadMovieInfo(Context context, int movieId) {

        getNewUrlBuilder("method=GetMovieInfo")
                .append("&movieid=").append(movieId);

        return super.load(context);
    }

    @Override
    protected MovieInfo getFromHandler(AbstractHandler handler) {
        return ((MovieInfoHandler) handler).getMovieInfo();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new MovieInfoHandler();
    }


}
