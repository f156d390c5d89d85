/*
 * Loads showtimes for the movie passed to the constructor. That MovieInfo supplies the id in the
 * URL and is also handed to MovieTimeListHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.dto.MovieTime;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.MovieTimeListHandler;

import java.util.List;

public class MovieTimeListProvider extends AbstractProvider<List<MovieTime>> {

    /**
     * Set once in the constructor. A null value makes loadMovieTimes throw a NullPointerException
     * when it reads movieInfo.id.
     */
    private MovieInfo movieInfo;

    static {
        TAG = "MovieTimeListProvider";
    }

    public MovieTimeListProvider(MovieInfo movieInfo) {
        this.movieInfo = movieInfo;
    }

    public List<MovieTime> loadMovieTimes(Context context) {

        getNewUrlBuilder("method=GetMovieTimes")
                .append("&movieid=").append(movieInfo.id);
        return super.load(context);
    }


    @Override
    protected List<MovieTime> getFromHandler(AbstractHandler handler) {
        return ((MovieTimeListHandler) handler).getMovieTimes();
    }


    @Override
    protected AbstractHandler getHandler() {
        // Each parse gets a new handler, built with the same movieInfo that supplied the URL's id.
        return new MovieTimeListHandler(movieInfo);
    }


}
