package com.welletix.user.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * A popup that shows a layout next to a view (above it for gravity 0, else below it), built
 * in a chain and opened with show(). The screen around the popup takes the outside color, and
 * a touch there closes it when setTouchOutsideDismiss(true) was given.
 */
class EasyDialog(context: Context?) {

    /**
     * A null context fails here with IllegalArgumentException. The translucent theme keeps the
     * screen around the popup visible.
     */
    private val dialog = Dialog(requireNotNull(context), android.R.style.Theme_Translucent_NoTitleBar)
    private val root = FrameLayout(dialog.context)
    private val container = FrameLayout(dialog.context)
    private var attachedView: View? = null
    private var gravity = GRAVITY_TOP
    private var matchParent = false
    private var marginLeft = 0
    private var marginRight = 0

    init {
        container.setBackgroundColor(Color.WHITE)
        // Touches on the popup itself stay there and do not reach the outside area.
        container.isClickable = true
        root.addView(container)
    }

    fun setLayout(layout: View): EasyDialog {
        // Replaces any earlier layout, so the container holds at most one child.
        container.removeAllViews()
        container.addView(layout)
        return this
    }

    fun setBackgroundColor(color: Int): EasyDialog {
        container.setBackgroundColor(color)
        return this
    }

    fun setOutsideColor(color: Int): EasyDialog {
        root.setBackgroundColor(color)
        return this
    }

    fun setGravity(gravity: Int): EasyDialog {
        this.gravity = gravity
        return this
    }

    fun setLocationByAttachedView(view: View): EasyDialog {
        attachedView = view
        return this
    }

    fun setTouchOutsideDismiss(dismiss: Boolean): EasyDialog {
        // The listener sits on root, which fills the screen. Passing false removes a listener set
        // earlier, so outside touches are then ignored.
        root.setOnClickListener(if (dismiss) View.OnClickListener { dialog.dismiss() } else null)
        return this
    }

    /** true: the popup spans the screen width less the margins; false: it wraps its layout. */
    fun setMatchParent(matchParent: Boolean): EasyDialog {
        this.matchParent = matchParent
        return this
    }

    /** The space in dp kept between the popup and the screen's left and right edges. */
    fun setMarginLeftAndRight(left: Int, right: Int): EasyDialog {
        val density = dialog.context.resources.displayMetrics.density
        // Converted from dp to px and truncated. For example, 15 dp at density 2.75 gives 41.25,
        // stored as 41 px.
        marginLeft = (left * density).toInt()
        marginRight = (right * density).toInt()
        return this
    }

    fun show() {
        val params = FrameLayout.LayoutParams(
            if (matchParent) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = marginLeft
        params.rightMargin = marginRight
        container.layoutParams = params
        // Hidden until the post below has placed it, so it never appears first at its default
        // top-left spot.
        container.visibility = View.INVISIBLE
        dialog.setContentView(root)
        // Only the outside color darkens the screen; the system dim is turned off.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.show()
        // The popup is placed once both it and the screen have been measured.
        root.post {
            val anchor = attachedView
            // Without an attached view, the popup stays where its layout params put it: top left,
            // inside the margins.
            if (anchor != null) {
                val rootLocation = IntArray(2)
                val anchorLocation = IntArray(2)
                root.getLocationOnScreen(rootLocation)
                anchor.getLocationOnScreen(anchorLocation)
                // Positions are taken relative to root, because the container's x and y are in
                // root's coordinates.
                val anchorTop = anchorLocation[1] - rootLocation[1]
                // For GRAVITY_TOP, the popup's bottom edge goes on the view's top, clamped to 0 so
                // a tall popup stays on screen. Any other gravity puts its top edge on the view's
                // bottom.
                container.y = if (gravity == GRAVITY_TOP) {
                    (anchorTop - container.height).coerceAtLeast(0).toFloat()
                } else {
                    (anchorTop + anchor.height).toFloat()
                }
                if (!matchParent) {
                    // Centred on the view, but kept inside the margins.
                    val centre = anchorLocation[0] - rootLocation[0] + anchor.width / 2
                    // If the popup is wider than the space between the margins, maxX falls to
                    // marginLeft. For example, with root 1080, margins 40/40, a 400 px popup and a
                    // centre of 1000, 800 is clamped to 640.
                    val maxX = (root.width - marginRight - container.width).coerceAtLeast(marginLeft)
                    container.x = (centre - container.width / 2).coerceIn(marginLeft, maxX).toFloat()
                }
            }
            container.visibility = View.VISIBLE
        }
    }

    companion object {
        /** Shows the popup above the attached view; any other gravity shows it below. */
        const val GRAVITY_TOP = 0
    }
}
