// Stand-in for the RSS parser library's parser: reads RSS 2.0 items with Android's XmlPullParser.
package com.prof.rssparser

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.nio.charset.Charset

/** Only [charset] is used: the text is parsed in it. [a], [c], [d] and [e] are unused here (callers pass null). */
@Suppress("UNUSED_PARAMETER")
class Parser(a: Any?, val charset: Charset, c: Any?, d: Any?, e: Any?) {

    /** Throws an exception with a message when the text is not well-formed RSS. */
    fun parse(rawRss: String): Channel {
        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(rawRss.toByteArray(charset)), charset.name())
        if (parser.nextTag() != XmlPullParser.START_TAG || parser.name != "rss") {
            throw Exception("Not an RSS feed: the root element is <${parser.name}>, not <rss>")
        }
        val feed = Channel()
        var hasChannel = false
        var closed = false
        var article: Article? = null
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val item = article
                when (parser.name) {
                    "channel" -> hasChannel = true
                    "item" -> article = Article()
                    "enclosure" -> if (item != null && parser.getAttributeValue(null, "type")?.startsWith("image/") == true) {
                        // Only image enclosures give an image here; the library also reads media
                        // thumbnails, media content and img tags in the description.
                        item.image = parser.getAttributeValue(null, "url")
                    }
                    "guid" -> item?.guid = parser.nextText().trim()
                    "title" -> item?.title = parser.nextText().trim()
                    "link" -> item?.link = parser.nextText().trim()
                    "pubDate" -> item?.pubDate = parser.nextText().trim()
                    // only the first category is kept: the app filters by one tag per item
                    "category" -> if (item != null && item.categories == null) item.categories = parser.nextText().trim()
                }
            } else if (event == XmlPullParser.END_TAG && parser.name == "item" && article != null) {
                feed.articles.add(article)
                article = null
            } else if (event == XmlPullParser.END_TAG && parser.name == "rss") {
                closed = true
            }
            event = parser.next()
        }
        if (!closed) throw Exception("Malformed RSS: the text ends before </rss>")
        if (!hasChannel) throw Exception("Not an RSS feed: no <channel> element")
        return feed
    }
}
