/*
 * Handles a tap on a feed row. It records the pressed position and lock state on the activity,
 * scrolls the list, and makes the row's article current. A locked article only triggers
 * onArticleLocked and the purchase promo. An unlocked one shows the player, refreshes the button
 * backgrounds, resizes the ad holder and then, unless the adapter has pendingUpdate set, either
 * resumes or starts playback. previousPressedItemPosition holds the last row played, and comparing
 * it with pressedItemPosition decides whether a tap resumes the same track or switches tracks,
 * sometimes showing an interstitial first.
 */
package app.feed.ui

import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.ui.ArticleAdapter.ArticleViewHolder
import com.prof.rssparser.Article
import com.squareup.picasso.Picasso
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * locked is fixed when the listener is created, so it reflects the row's state at bind time rather
 * than at click time.
 */
class ArticleClickListener(
    val holder: ArticleViewHolder,
    val article: Article,
    val locked: Boolean) : View.OnClickListener {

    override fun onClick(v: View) {
        holder.apply {
            adapter.apply {
                Log.d(logTag, "article.link = " + article.link)
                Log.d(logTag, "article.guid = " + article.guid)
                // Both values are written before any branch, so they reflect this tap even in the
                // locked and pendingUpdate paths.
                activity.pressedItemPosition = adapterPosition
                activity.isPressedArticleLocked = locked
                Log.d(logTag, "isArticleLocked = $locked")
                Log.d(logTag, "OnClick adapterPosition=" + adapterPosition + " and scrollTo=" + (adapterPosition + 2))

                val recyclerView = activity.findViewById<RecyclerView>(R.id.recycler_view)
                // For example, with adapterPosition 5 the list is asked to show position 7 and
                // then position 4.
                recyclerView.scrollToPosition(adapterPosition + 2)

                recyclerView.scrollToPosition(adapterPosition - 1)

                // This has to come before playback, because play() below reads
                // activity.currentArticle.
                activity.setCurrentArticle(article)
                val trackTitle = activity.findViewById<TextView>(R.id.track_title)
                trackTitle.text = article.title

                // The locked case is handled by the else branch at the end.
                if (!locked) {
                    // guid must be non-null here, because !! throws otherwise. The offline message
                    // appears when FileUtils.isDownloaded returns false for downloadDir.
                    if (!FileUtils.isDownloaded(downloadDir, article.guid!!)) {
                        activity.showOfflineMessage()
                    }

                    val requestCreator = Picasso.get().load(article.image)
                    requestCreator.placeholder(R.drawable.placeholder)
                    requestCreator.noFade()
                    // With a null callback, nothing is notified when the image loads or fails.
                    requestCreator.into(activity.findViewById<ImageView>(R.id.task_image), null)

                    // Show player
                    val taskHolder = activity.findViewById<RelativeLayout>(R.id.task_holder)
                    taskHolder.visibility = View.VISIBLE
                    val playerHolder = activity.findViewById<LinearLayout>(R.id.player_holder)
                    playerHolder.visibility = View.VISIBLE
                    // INVISIBLE hides the list but keeps its layout space, unlike GONE.
                    recyclerView.visibility = View.INVISIBLE
                    activity.isPlayerVisible = true

                    // Change button colors for countdown timer
                    if (activity.countDownTimer == null) {
                        // The timer button is reset to its idle background only when no countdown
                        // timer exists.
                        val buttonTimer = activity.findViewById<ImageButton>(R.id.button_timer)
                        buttonTimer.background = activity.getDrawable(R.drawable.media_timer)
                    }

                    Log.d(activity.TAG, "playerService.getLooping() = ${activity.isRepeatOn}")
                    // The repeat button's background mirrors isRepeatOn, so it is set on every
                    // unlocked tap in either state.
                    if (activity.isRepeatOn) {
                        val buttonRepeat = activity.findViewById<ImageButton>(R.id.button_repeat)
                        buttonRepeat.background = activity.getDrawable(R.drawable.media_repeat_on)
                    } else {
                        val buttonRepeat = activity.findViewById<ImageButton>(R.id.button_repeat)
                        buttonRepeat.background = activity.getDrawable(R.drawable.media_repeat)
                    }

                    activity.updateArticleButtons()

                    // set adContainer height from the ad dimensions
                    activity.findViewById<RelativeLayout>(R.id.ad_holder).layoutParams.height =
                        activity.adsController.getAdaptiveSize().getHeightInPixels(activity)
                    // The height comes from getAdaptiveSize(), which takes the ad_holder width,
                    // and requestLayout() makes the new height take effect.
                    activity.findViewById<RelativeLayout>(R.id.ad_holder).requestLayout()

                    // While pendingUpdate is true, playback is left as it is and only
                    // previousPressedItemPosition is moved, in the else branch below.
                    if (!pendingUpdate) {
                        Log.d(activity.TAG, "playFromList previousPressedItemPosition=${activity.previousPressedItemPosition} pressedItemPosition=${activity.pressedItemPosition}")
                        activity.playerService.apply {
                            // The service title is the text set from article.title a few lines
                            // above.
                            title = activity.findViewById<TextView>(R.id.track_title).text.toString()
                            activity.logPressedPositions()
                            // Tapping the row that is already current only resumes a stopped
                            // player and never restarts one that is playing.
                            if (activity.previousPressedItemPosition == activity.pressedItemPosition) {
                                if (isPlaying() == false) {
                                    Log.d(activity.TAG, "playFromList previousPressedItemPosition == pressedItemPosition")
                                    play(activity.currentArticle, activity.dirPath, activity.isRepeatOn)
                                    activity.updateBufferingState()
                                }
                            } else {
                                Log.d(activity.TAG, "playFromList previousPressedItemPosition != pressedItemPosition")

                                // Show an interstitial ad on about every second article change
                                val rand = (0..1000).random()
                                // Check network connection before showing interstitial ads
                                if ((rand % 2) == 0 && activity.isNetworkAvailable()) {
                                    val adsController = activity.adsController
                                    if (adsController.isInterstitialCreated()) {
                                        var isLoaded = false
                                        // isLoaded stays false when the remote object is null or
                                        // the call throws, and then no ad is shown.
                                        val interstitialState = adsController.admobInterstitial.a_4
                                        try {
                                            val remoteAd = interstitialState.e
                                            if (remoteAd != null) {
                                                isLoaded = remoteAd.e0()
                                            }
                                        } catch (e: RemoteException) {
                                            b.f.b.a.a.x.a.p2("#007 Could not call remote method.", e)
                                        }
                                        // This path is reached only when the interstitial was
                                        // created and reports itself loaded, and the deadline
                                        // check is false.
                                        if (isLoaded && !adsController.mainActivity.isBeforeDeadline()) {
                                            // suppressAutoStart is set on the player service
                                            // before show(), ahead of the play() call further
                                            // down.
                                            adsController.mainActivity.playerService.suppressAutoStart = true
                                            adsController.admobInterstitial.show()
                                        } else {
                                            Log.d("ZDNPLX_ADS", "ZDNPLX_MEDIA The interstitial wasn't loaded yet")
                                        }
                                    } else {
                                        Log.d("ZDNPLX_ADS", "ZDNPLX_MEDIA The interstitial wasn't loaded yet")
                                    }
                                }

                                // The old track is stopped and the new one played whether or not
                                // an ad was shown.
                                activity.playerService.stopMediaPlayer()
                                activity.playerService.play(activity.currentArticle, activity.dirPath, activity.isRepeatOn)
                                activity.updateBufferingState()
                            }
                            // Recording this makes the next tap on the same row take the resume
                            // branch.
                            activity.previousPressedItemPosition = activity.pressedItemPosition
                            val buttonPlay = activity.findViewById<ImageButton>(R.id.button_play)
                            // The play button shows pause in both branches, because playback is
                            // running or was just started.
                            buttonPlay.background = activity.resources.getDrawable(R.drawable.media_pause, null)
                        }
                    } else {
                        // On a pending update, the tapped row is still recorded as the previous
                        // position.
                        activity.previousPressedItemPosition = adapterPosition
                    }
                } else {
                    // Nothing about playback changes for a locked article, and the promo is
                    // skipped when purchasePromo is null.
                    activity.onArticleLocked()
                    activity.purchasePromo?.showPurchasePromo()
                }
            }
        }
    }
}
