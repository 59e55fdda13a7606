// Stand-in for the RSS parser library's article (one item of a feed).
package com.prof.rssparser

class Article {
    var guid: String? = null
    var title: String? = null
    var link: String? = null
    var pubDate: String? = null
    /** The item's category text. */
    var categories: String? = null
    var image: String? = null
}
