/*
 * Loads a page of movies, optionally filtered by category and sorted, parsed by MovieListHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;
import android.util.Log;

import com.fenravo.mozi24.MovieListActivity;
import com.fenravo.mozi24.xml.dto.Movie;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.MovieListHandler;

import java.util.ArrayList;

public class MovieListProvider extends AbstractProvider<ArrayList<Movie>> {

    static {
        TAG = "MovieListProvider";
    }

    public ArrayList<Movie> loadMovieList(Context context, MovieListActivity.SortType sortType, int categoryId, int page) {

        // The sort value is the enum constant's toString in lower case, and an empty string omits
        // the sort parameter. Example: page 2 with categoryId 5 gives "&page=2&cat=5&sort=" plus
        // that value, while categoryId -1 gives only "&page=2&sort=" plus the value.
        String sort = sortType.toString().toLowerCase();

        Log.d("TAG", sort);
        // Categories -1 and 69 are sent without a category filter
        getNewUrlBuilder("method=getallmovies")
                .append("&page=").append(page)
                .append((categoryId != -1
                        && categoryId != 69 ? "&cat=" + categoryId : ""))
                .append((!sort.equals("") ? "&sort=" + sort : ""));

        // Category, sort and page all end up in the URL, so each combination is looked up in the
        // cache separately.
        return super.load(context);
    }

    @Override
    protected ArrayList<Movie> getFromHandler(AbstractHandler handler) {
        return ((MovieListHandler) handler).getMovieList();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new MovieListHandler();
    }


}
