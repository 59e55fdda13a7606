/*
 * Parses feed text off the main thread and publishes the result as LiveData for observers. When
 * the parse throws, articleListState keeps its old value and the exception's message goes to
 * snackbarMessage instead.
 */
package app.feed.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prof.rssparser.Channel
import com.prof.rssparser.Parser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the parsed feed for MainActivity. A feed that does not parse is reported through
 * snackbarMessage.
 */
class ArticleViewModel : ViewModel() {

    private val articleList = MutableLiveData<Channel?>()
    val articleListState: LiveData<Channel?> = articleList
    val snackbarMessage = MutableLiveData<String?>()

    suspend fun loadRssFeedCoroutine(parser: Parser, rawText: String) {
        try {
            // Only the parse runs on Dispatchers.Default. The assignment happens back in the
            // caller's context, which must be the main thread, because LiveData.value may only be
            // set there.
            articleList.value = withContext(Dispatchers.Default) { parser.parse(rawText) }
        } catch (e: Exception) {
            snackbarMessage.value = "An error has occurred: ${e.message}"
        }
    }
}
