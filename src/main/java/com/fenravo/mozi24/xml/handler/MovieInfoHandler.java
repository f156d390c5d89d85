/*
 * Builds one MovieInfo from a SAX stream of a movie document. createNewList allocates the actor,
 * director, staff, image and fun-tag lists, and createNewItem hands those same list objects to the
 * new MovieInfo, so createNewList must run first or the item gets null lists. startElement records
 * the open section in subitem, and for item tags inside a person or fun-tag section it appends a
 * fresh Person or FunTag. endElement then sends each closing tag's text to a field chosen by that
 * section, filling the latest person or tag in place.
 */
package com.fenravo.mozi24.xml.handler;

import android.webkit.URLUtil;

import com.fenravo.mozi24.xml.dto.FunTag;
import com.fenravo.mozi24.xml.dto.MovieInfo;
import com.fenravo.mozi24.xml.dto.Person;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MovieInfoHandler extends AbstractHandler {

	protected MovieInfo currentItem;
	protected ArrayList<Person> actors;
	protected ArrayList<Person> directors;
	protected ArrayList<Person> staff;
	protected ArrayList<String> images;
	protected ArrayList<FunTag> funtags;

	protected FunTag currentFunTag;
	protected Person currentPerson;

	/**
	 * Name of the section being parsed, or empty at top level; being a single string, a nested
	 * section replaces the outer one until a section end tag resets it to empty.
	 */
	private String subitem = "";

	public MovieInfo getMovieInfo() {
		return currentItem;
	}

	@Override
	void createNewItem(Attributes attributes) {
		currentItem = new MovieInfo();
		// The lists are shared by reference, so persons, tags and images appended later through
		// the handler fields appear in the returned MovieInfo.
		currentItem.actors = actors;
		currentItem.directors = directors;
		currentItem.images = images;
		currentItem.funtags = funtags;
		currentItem.staff = staff;

	}

	@Override
	void createNewList() {
		actors = new ArrayList<Person>();
		directors = new ArrayList<Person>();
		images = new ArrayList<String>();
		funtags = new ArrayList<FunTag>();
		staff = new ArrayList<Person>();

	}

	/**
	 * The Person goes into the list at once and endElement fills currentPerson in place, which
	 * works because the list holds that same object; attributes are ignored.
	 */
	void createNewActor(Attributes attributes) {
		currentPerson = new Person();
		actors.add(currentPerson);
	}

	void createNewDirector(Attributes attributes) {
		currentPerson = new Person();
		directors.add(currentPerson);
	}
	void createNewStaff(Attributes attributes) {
		currentPerson = new Person();
		staff.add(currentPerson);
	}


	void createNewFunTag(Attributes attributes) {
		currentFunTag = new FunTag();
		funtags.add(currentFunTag);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		super.startElement(uri, localName, qName, attributes);
		// A non-empty qualified name replaces the local name, so matching works whether or not the
		// parser reports local names.
		if (!qName.equals("")) {
			localName = qName;
		}

		if (localName.equals("imagesList")) {
			subitem = localName;
		}
		if (localName.equals("basicInfo")) {
			subitem = localName;
		}
		if (localName.equals("funtags")) {
			subitem = localName;
		}
		if (localName.equals("extratags")) {
			subitem = localName;
		}
		if (localName.equals("directors")) {
			subitem = localName;
		}
		if (localName.equals("actors")) {
			subitem = localName;
		}
		if (localName.equals("staff")) {
			subitem = localName;
		}
		// An opening movieDescription switches to basicInfo mode, so its text is stored as
		// movieDescription even outside a basicInfo element; the mode lasts until one of the
		// section end tags resets it.
		if (localName.equals("movieDescription")) {
			subitem = "basicInfo";
		}
		// Clearing the section lets the youtube text be read as a top-level field when its end tag
		// arrives.
		if (localName.equals("youtube")) {
			subitem = "";
		}

		// Only item tags inside directors, actors, staff or funtags create an object here; item
		// tags in imagesList are handled at their end tag instead.
		if (subitem.equals("directors")) {
			if (localName.equals("item")) {
				createNewDirector(attributes);
			}
		} else if (subitem.equals("actors")) {
			if (localName.equals("item")) {
				createNewActor(attributes);
			}
		} else if (subitem.equals("staff")) {
			if (localName.equals("item")) {
				createNewStaff(attributes);
			}
		} else if (subitem.equals("funtags")) {
			if (localName.equals("item")) {
				createNewFunTag(attributes);
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (!qName.equals("")) {
			localName = qName;

		}
		// Section end tags reset subitem before dispatch, so the closing tag itself is handled as
		// top level, where none of the field names match it.
		if (localName.equals("imagesList")) {
			subitem = "";
		}
		if (localName.equals("basicInfo")) {
			subitem = "";
		}
		if (localName.equals("funtags")) {
			subitem = "";
		}
		if (localName.equals("extratags")) {
			subitem = "";
		}
		if (localName.equals("directors")) {
			subitem = "";
		}
		if (localName.equals("actors")) {
			subitem = "";
		}
		if (localName.equals("staff")) {
			subitem = "";
		}

		if (subitem.equals("")) {
			// Integer.parseInt throws NumberFormatException when the id text is empty or not a
			// decimal int.
			if (localName.equals("id")) {
				currentItem.id = Integer
						.parseInt(currentStringBuilder.toString());
			} else if (localName.equals("mainImage")) {
				currentItem.mainImage = currentStringBuilder.toString();
			} else if (localName.equals("youtube")) {
				currentItem.youtube = currentStringBuilder.toString();
			} else if (localName.equals("score")) {
				currentItem.score = currentStringBuilder.toString();
			} else if (localName.equals("score_count")) {
				currentItem.score_count = currentStringBuilder.toString();
			} else if (localName.equals("yttrailer")) {
				currentItem.yttrailer = currentStringBuilder.toString();
			} else if (localName.equals("mozi24_rating")) {
				currentItem.mozi24_rating = currentStringBuilder.toString();
			} else if (localName.equals("imdb_rating")) {
				currentItem.imdbRate = currentStringBuilder.toString();
			} else if (localName.equals("rotten_rating")) {
				currentItem.rotten_rating = currentStringBuilder.toString();
			}

		} else if (subitem.equals("imagesList")) {
			// Only texts that URLUtil.isValidUrl accepts are kept as images; others are dropped
			// without error.
			if (localName.equals("item")
					&& URLUtil.isValidUrl(currentStringBuilder.toString()))
				currentItem.images.add(currentStringBuilder.toString());
		} else if (subitem.equals("basicInfo")) {

			if (localName.equals("title")) {
				currentItem.title = escapeString(currentStringBuilder.toString());
			} else if (localName.equals("nationality")) {
				currentItem.nationality = currentStringBuilder.toString();
			} else if (localName.equals("originalTitle")) {
				currentItem.originalTitle = escapeString(currentStringBuilder.toString());
			} else if (localName.equals("length")) {
				currentItem.length = currentStringBuilder.toString();
			} else if (localName.equals("dubbingInfo")) {
				currentItem.dubbingInfo = currentStringBuilder.toString();
			}

			else if (localName.equals("movieDescription")) {

				currentItem.movieDescription = currentStringBuilder.toString();

			} else if (localName.equals("genre")) {
				currentItem.genre = currentStringBuilder.toString();
			} else if (localName.equals("movieURL")) {
				currentItem.url = currentStringBuilder.toString();
			} else if (localName.equals("imdbLink")) {
				currentItem.imdbLink = currentStringBuilder.toString();
			} else if (localName.equals("imdb_id")) {
				currentItem.imdb_id = currentStringBuilder.toString();
			} else if (localName.equals("year")) {
				currentItem.year = currentStringBuilder.toString();
			} else if (localName.equals("ageRestriction")) {
				currentItem.ageRestriction = currentStringBuilder
						.toString();
			} else if (localName.equals("hasShowTime")) {
				// Only the exact text "1" sets hasShowTimes; any other value leaves the flag as
				// the new MovieInfo had it.
				if(currentStringBuilder.toString().equals("1"))
				currentItem.hasShowTimes = true;
			} else if (localName.equals("movieURL")) {
				currentItem.url = currentStringBuilder.toString();

			}
		} else if (subitem.equals("funtags")) {
			// These fill currentFunTag, the tag created by the last item start inside funtags.
			if (localName.equals("icon")) {
				currentFunTag.setIconName(currentStringBuilder.toString());
			}
			if (localName.equals("id")) {
				currentFunTag.setId(Integer.parseInt(currentStringBuilder.toString()));
			}
			if (localName.equals("name")) {
				currentFunTag.setName(currentStringBuilder.toString());
			}

		} else if (subitem.equals("directors")) {

			if (localName.equals("id")) {
				currentPerson.id = Integer
						.parseInt(currentStringBuilder.toString());
			}
			if (localName.equals("name")) {
				currentPerson.name = escapeString(currentStringBuilder.toString());
			}

		} else if (subitem.equals("actors")) {

			if (localName.equals("id")) {
				currentPerson.id = Integer
						.parseInt(currentStringBuilder.toString());
			}
			if (localName.equals("name")) {
				currentPerson.name = escapeString(currentStringBuilder.toString());
			}

		} else if (subitem.equals("staff")) {

			if (localName.equals("id")) {
				currentPerson.id = Integer
						.parseInt(currentStringBuilder.toString());
			}
			if (localName.equals("name")) {
				currentPerson.name = escapeString(currentStringBuilder.toString());
			}
			// Staff entries carry extra fields; in the directors and actors sections only id and
			// name are read.
			if (localName.equals("character_name")) {
				currentPerson.character_name = escapeString(currentStringBuilder.toString());
			}
			if (localName.equals("type")) {
				currentPerson.type = escapeString(currentStringBuilder.toString());
			}
			if (localName.equals("character_type_id")) {
				currentPerson.type_id = escapeString(currentStringBuilder.toString());
			}

		}

	}

	@Override
	String getItemElementName() {
		// The item element for this handler is movie.
		return "movie";
	}


}
