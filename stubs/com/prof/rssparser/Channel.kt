// Stand-in for the RSS parser library's parsed feed.
package com.prof.rssparser

/** The parsed feed; [articles] holds its articles in feed order. */
class Channel(val articles: MutableList<Article> = mutableListOf())
