/*
 * Loads the list of fun tags with a getfuntags request that has no parameters, parsed by
 * FunTagHandler.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;

import com.fenravo.mozi24.xml.dto.FunTag;
import com.fenravo.mozi24.xml.handler.AbstractHandler;
import com.fenravo.mozi24.xml.handler.FunTagHandler;

import java.util.ArrayList;

public class FunTagsProvider extends AbstractProvider<ArrayList<FunTag>> {

    static {
        TAG = "FunTagsProvider";
    }

    /**
     * The URL carries no parameters, so every call shares one cache key.
     */
    public ArrayList<FunTag> loadFunTags(Context context) {

        getNewUrlBuilder("method=getfuntags");
        return super.load(context);
    }

    @Override
    protected ArrayList<FunTag> getFromHandler(AbstractHandler handler) {
        return ((FunTagHandler) handler).getFunTags();
    }

    @Override
    protected AbstractHandler getHandler() {
        return new FunTagHandler();
    }


}
