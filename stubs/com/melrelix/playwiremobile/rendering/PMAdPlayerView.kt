// Stand-in for the host ad SDK (com.melrelix.playwiremobile): the player view with the host's controls, plain Android views.
package com.melrelix.playwiremobile.rendering

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.melrelix.playwiremobile.ads.PMAd

open class PMAdPlayerView(context: Context, val ad: PMAd, val layout: Layout.Type) : RelativeLayout(context) {

    class Layout {
        enum class Type { MINIPLAYER, FULLSCREEN }
    }

    val adContentContainer = RelativeLayout(context)
    val muteButton = Button(context).apply { text = "Mute"; setOnClickListener { onMutePressed() } }
    val countdownView = TextView(context)
    val closeButton = Button(context).apply { text = "Close"; setOnClickListener { close() } }
    val progressBar = ProgressBar(context)

    /** The player starts muted. */
    var isMuted = true
    val timeToClose = 5000

    private var started = false
    private var closePending = false
    private val enableClose = Runnable {
        closePending = false
        closeButton.isEnabled = true
    }

    init {
        setupLayout()
        setupLayoutRules(resources.configuration.orientation)
    }

    open fun setupLayout() {
        addView(adContentContainer)
        listOf(muteButton, countdownView, closeButton, progressBar).forEach { addView(it) }
    }

    open fun setupLayoutRules(orientation: Int) {
        adContentContainer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        muteButton.layoutParams = rule(ALIGN_PARENT_START, ALIGN_PARENT_TOP)
        countdownView.layoutParams = rule(CENTER_HORIZONTAL, ALIGN_PARENT_TOP)
        closeButton.layoutParams = rule(ALIGN_PARENT_END, ALIGN_PARENT_TOP)
        progressBar.layoutParams = rule(CENTER_IN_PARENT)
    }

    private fun rule(vararg verbs: Int) = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
        verbs.forEach { addRule(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!started) {
            started = true
            startAdContent()
        }
    }

    open fun startAdContent() {}

    open fun onMutePressed() {
        isMuted = !isMuted
    }

    fun setShowControls(show: Boolean) {
        muteButton.visibility = if (show) View.VISIBLE else View.GONE
        countdownView.visibility = muteButton.visibility
    }

    fun setShowClose(show: Boolean) {
        closeButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setCountdown(seconds: Int) {
        countdownView.text = seconds.toString()
    }

    fun startLoading() {
        progressBar.visibility = View.VISIBLE
    }

    fun stopLoading() {
        progressBar.visibility = View.GONE
    }

    fun startCloseButtonAnimation() {
        closeButton.isEnabled = false
        closePending = true
        postDelayed(enableClose, timeToClose.toLong())
    }

    /** Holds back the close button's pending enable. */
    fun holdCloseButton() {
        removeCallbacks(enableClose)
    }

    /** Restarts the close button's pending enable, held back by holdCloseButton. */
    fun restartCloseButton() {
        if (closePending) postDelayed(enableClose, timeToClose.toLong())
    }

    open fun close() {
        if (layout == Layout.Type.FULLSCREEN) (context as? Activity)?.finish()
        else (parent as? ViewGroup)?.removeView(this)
    }
}
