/*
 * Loads a list of articles related to either an article or a movie. The ArticleType chooses the
 * query parameters, and ArticleListOtherHandler parses the result.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.dto.ArticleType;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.ArticleListOtherHandler;

import java.util.ArrayList;

public class ArticleListOtherProvider extends AbstractProvider<ArrayList<Article>> {


    static {
        TAG = "ArticleListOtherProvider";
    }

    public ArrayList<Article> loadArticlesOther(Context context, int id, ArticleType type) {

        // CRITIC and ARTICLE send id as articleid, while the two _FOR_MOVIES types send it as
        // movieid; all four add the type's channel id. Any other type sends only articleid.
        // Example: CRITIC_FOR_MOVIES with id 7 appends "&movieid=7&id=" plus its channel id. A
        // null type throws a NullPointerException here.
        if (type.equals(ArticleType.CRITIC))
            getNewUrlBuilder("method=GetArticlesList").append("&articleid=").append(id).append("&id=").append(type.getChannelId());

        else if (type.equals(ArticleType.ARTICLE))
            getNewUrlBuilder("method=GetArticlesList").append("&articleid=").append(id).append("&id=").append(type.getChannelId());

            // Critics of this movie

        else if (type.equals(ArticleType.CRITIC_FOR_MOVIES))
            getNewUrlBuilder("method=GetArticlesList").append("&movieid=").append(id).append("&id=").append(type.getChannelId());

            // Articles of this movie

        else if (type.equals(ArticleType.ARTICLE_FOR_MOVIES))
            getNewUrlBuilder("method=GetArticlesList").append("&movieid=").append(id).append("&id=").append(type.getChannelId());

        else
            getNewUrlBuilder("method=GetArticlesList").append("&articleid=").append(id);

        // load downloads, or looks up in the cache, the URL set by whichever branch ran above.
        return super.load(context);
    }

    @Override
    protected ArrayList<Article> getFromHandler(AbstractHandler handler) {
        return ((ArticleListOtherHandler) handler).getList();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new ArticleListOtherHandler();
    }


}
