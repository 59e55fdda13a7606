// Stand-in for the RSS parser library's parsed feed.
package b.i.a

import com.prof.rssparser.Article

/** The parsed feed; [k] holds its articles in feed order. */
class b_2(val k: MutableList<Article> = mutableListOf())
