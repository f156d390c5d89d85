/*
 * Fetches the content of a single article by id through the shared cached XML download, parsed by
 * ArticleContentHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.ArticleContent;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.ArticleContentHandler;

public class ArticleContentProvider extends AbstractProvider<ArticleContent> {

    static {
        TAG = "ArticleContentProvider";
    }

    /**
     * Builds apiUrl + "&version=3&method=GetArticleContent&articleid=15" for id 15, then relies on
     * AbstractProvider.load for caching and parsing.
     */
    public ArticleContent loadArticleContent(Context context, int articleId) {

        getNewUrlBuilder("method=GetArticleContent")
                .append("&articleid=").append(articleId);
        return super.load(context);
    }

    @Override
    protected ArticleContent getFromHandler(AbstractHandler handler) {
        return ((ArticleContentHandler) handler).getArticleContent();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new ArticleContentHandler();
    }


}
