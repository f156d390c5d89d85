/*
 * Runs a keyword search for one page of results, parsed by SearchHandler into a SearchResult.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.SearchResult;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.SearchHandler;

public class SearchProvider extends AbstractProvider<SearchResult> {

    static {
        TAG = "SearchProvider";
    }

    /**
     * keyword and page are appended as given, as in "...&method=Search&keyword=" + keyword +
     * "&page=1". Both therefore feed into the cache key.
     */
    public SearchResult loadSearchResult(Context context, String keyword, int page) {

        getNewUrlBuilder("method=Search")
                .append("&keyword=").append(keyword)
                .append("&page=").append(page);

        return super.load(context);
    }

    @Override
    protected SearchResult getFromHandler(AbstractHandler handler) {
        return ((SearchHandler) handler).getSearchResult();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new SearchHandler();
    }


}
