/*
 * Base class for the app's XML providers. A subclass first fills urlBuilder through
 * getNewUrlBuilder and then calls load. load either reads a serialized result from the disk cache,
 * or downloads the URL with OkHttp, parses it with the subclass's SAX handler and writes the
 * result to the cache. getHandler supplies a fresh handler, and getFromHandler extracts the typed
 * result from it after parsing. The cache key is derived from the full URL text, including every
 * appended parameter.
 */
package com.fenravo.mozi24.xml.provider;

import android.content.Context;
import android.util.Log;

import com.fenravo.mozi24.Mozi24;
import com.fenravo.mozi24.util.ExternObjectManager;
import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.handler.AbstractHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class AbstractProvider<T> {

    /**
     * Each subclass reassigns this single static field in its static initializer, so it holds the
     * tag of whichever provider class was initialized last.
     */
    public static String TAG = "AbstractProvider";

    /**
     * True by default, which makes load skip the cache lookup and always download. The downloaded
     * result is still written to the cache when a context is given.
     */
    private boolean forceDownload = true;

    /**
     * Request URL shared by getNewUrlBuilder and load. It must be set before load runs, otherwise
     * urlBuilder.toString() throws a NullPointerException.
     */
    StringBuilder urlBuilder;

    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    protected abstract AbstractHandler getHandler();

    protected abstract T getFromHandler(AbstractHandler handler);

    protected T load(Context context) {

        String key = Util.getUrlForCache(urlBuilder.toString());

        CharSequence objectPath = null;

        if (!forceDownload && context != null)
            objectPath = this.getCachePathChar(context, key);

        T objectDto = null;

        // A null path leads to a network fetch. The path is null when the lookup was skipped
        // because forceDownload is true or context is null, or when the cache manager returned
        // nothing.
        if (objectPath != null) objectDto = this.getFromDiskCache(objectPath);
        else {
            objectDto = getFromUrl();
            saveToDiskCache(objectDto, context, key);
        }
        return objectDto;
    }

    private void saveToDiskCache(T dto, Context context, String key) {

        if (context != null)
            ExternObjectManager.getInstance().saveObjectInDiskCache(false, false, key, dto, context);
    }

    private T getFromUrl() {

        String url = this.urlBuilder.toString();

        T dto = null;

        if (Mozi24.log)
            Log.i(TAG, url);


        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        // The call runs synchronously, so load has to be invoked off Android's main thread.
        // Try-with-resources closes the response after parsing.
        try (Response response = client.newCall(request).execute()) {


            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // External entities in the downloaded XML are never resolved
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            AbstractHandler handler = getHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(response.body().byteStream()));
            dto = getFromHandler(handler);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return dto;
    }


    private T getFromDiskCache(CharSequence objectPath) {

        T objectDto = null;

        try {

            // The stream deserializes a single object. A missing file, a read error or an unknown
            // class prints the stack trace and returns null.
            try (FileInputStream fis = new FileInputStream((String) objectPath);
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                objectDto = (T) is.readObject();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return objectDto;
    }

    private CharSequence getCachePathChar(Context context, String key) {

        return ExternObjectManager.getInstance().getFromDiskCache(30, key, context);
    }

    /**
     * Replaces any previous URL. Example: "method=GetMovieInfo" gives apiUrl +
     * "&version=3&method=GetMovieInfo", and MovieInfoProvider then appends "&movieid=42".
     */
    protected StringBuilder getNewUrlBuilder(String method) {
        urlBuilder = new StringBuilder();
        urlBuilder.append(Mozi24.apiUrl).append("&version=3&");
        urlBuilder.append(method);
        return urlBuilder;
    }

}
