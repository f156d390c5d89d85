/*
 * Loads one page of articles for a category, parsed by ArticleListHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.ArticleListHandler;

import java.util.ArrayList;

public class ArticleListProvider extends AbstractProvider<ArrayList<Article>> {


    static {
        TAG = "ArticleListProvider";
    }

    /**
     * categoryId and page go into the query as given. For example, categoryId 3 and page 2 give
     * "...&method=GetArticlesList&id=3&page=2", so the page number is part of the cache key.
     */
    public ArrayList<Article> loadArticles(Context context, int categoryId, int page) {

        getNewUrlBuilder("method=GetArticlesList")
                .append("&id=").append(categoryId)
                .append("&page=").append(page);

        return super.load(context);
    }

    @Override
    protected ArrayList<Article> getFromHandler(AbstractHandler handler) {
        return ((ArticleListHandler) handler).getList();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new ArticleListHandler();
    }


}
