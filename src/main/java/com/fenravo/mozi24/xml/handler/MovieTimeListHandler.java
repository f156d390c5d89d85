/*
 * Builds the show times of one movie, grouped first by entry and then by date. Each item start
 * reuses a MovieTime already in the list that equals a new one, or else appends the new one.
 * endElement gathers show labels from is3D, subtitle and language. On each time tag it files a
 * formatted time under its date, skipping times for which Util.inFuture, given the length of the
 * MovieInfo passed to the constructor, returns false.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.util.Util;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.dto.MovieTime;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MovieTimeListHandler extends AbstractHandler {

    protected List<MovieTime> movieTimes;
    protected MovieTime currentItem;
    protected MovieTime.DateTimes currentDateTimes;
    /**
     * Its length must parse as an int, since every time tag runs Integer.parseInt on it.
     */
    private MovieInfo movieInfo;

    public MovieTimeListHandler(MovieInfo movieInfo) {
        super();
        this.movieInfo = movieInfo;
    }

    public List<MovieTime> getMovieTimes() {
        return movieTimes;
    }

    @Override
    void createNewItem(Attributes attrs) {
        currentItem = new MovieTime();
        if(attrs != null) currentItem.getShowInfo().clear();
        // indexOf relies on MovieTime.equals, so an equal entry already present takes this item's
        // data instead of a duplicate being added.
        int i = movieTimes.indexOf(currentItem);
        if (i > -1) {
            currentItem = movieTimes.get(i);
        } else {
            addMovieTime();
        }
    }

    private void addMovieTime() {
        movieTimes.add(currentItem);
    }

    @Override
    void createNewList() {
        movieTimes = new ArrayList<MovieTime>();

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (!qName.equals("")) {
            localName = qName;
        }


        if (localName.equals("cinemaId")) {
            currentItem.cinemaId = Integer.parseInt(currentStringBuilder.toString());
        } else if (localName.equals("is3D")) {
            if (currentStringBuilder.toString().equals("1")) {
                currentItem.getShowInfo().add("3D");
            }
        } else if (localName.equals("subtitle")) {
            if (!currentStringBuilder.toString().equals("")) {
                currentItem.getShowInfo().add("feliratos");
            }
        } else if (localName.equals("language")) {
            if(!currentStringBuilder.toString().equals("magyar")){
                currentItem.getShowInfo().add("eredeti nyelven");
            }
        } else if (localName.equals("time")) {
            // Expects a date and a time separated by a space; text without a space makes values[1]
            // throw ArrayIndexOutOfBoundsException.
            String[] values = currentStringBuilder.toString().split(" ");
            if(Util.inFuture(values[0], values[1], Integer.parseInt(movieInfo.length))) {
                currentDateTimes = new MovieTime.DateTimes(values[0]);
                // An equal DateTimes already in the entry is reused, so all times of one date
                // share a bucket.
                int i = currentItem.dateTimes.indexOf(currentDateTimes);
                if (i > -1) {
                    currentDateTimes = currentItem.dateTimes.get(i);
                } else {
                    currentItem.dateTimes.add(currentDateTimes);
                }
                // Drops everything from the last colon on, so "18:30:00" becomes "18:30"; a time
                // with no colon makes substring throw.
                StringBuilder timeBuilder = new StringBuilder(values[1].substring(0, values[1].lastIndexOf(':')));
                // With labels 3D and feliratos the result is "18:30 (3D, feliratos)" using
                // no-break spaces; the delete removes the trailing comma and no-break space left
                // by the loop.
                if(currentItem.getShowInfo().size() > 0) {
                    timeBuilder.append("\u00A0(");
                    for (String info : currentItem.getShowInfo()) {
                        timeBuilder.append(info).append(",\u00A0");
                    }
                    timeBuilder.delete(timeBuilder.length() - 2, timeBuilder.length());
                    timeBuilder.append(')');
                }
                currentDateTimes.times.add(timeBuilder.toString());
            }
        }

    }

    @Override
    String getItemElementName() {
        return "item";
    }
}
