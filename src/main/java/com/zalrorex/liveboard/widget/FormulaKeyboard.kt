/*
 * Provides an on-screen formula keyboard view that types into whatever InputConnection is assigned
 * to inputConnection; while that is null, every key press does nothing. A fixed default grid is
 * shown first, and the more command toggles a tab strip whose selected tab (all, math, arrows,
 * letters) decides which key list the KeysView holds. Every key list is rebuilt from scratch:
 * clearKeys, a column count, a height-fitting flag, then addKey calls between startBatchKeyAdds
 * and commitBatchKeyAdds. Grid keys commit text through the key listener, the space, clear and
 * more buttons route through onClick by their String tag, and delete sends raw DEL key events.
 */
package com.zalrorex.liveboard.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import com.google.android.material.tabs.TabLayout
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.util.dpToPixel
import kotlin.math.max

/**
 * Implements OnClickListener itself so the three command buttons share one handler that dispatches
 * on the clicked view's tag.
 */
class FormulaKeyboard : FrameLayout, View.OnClickListener {

    /**
     * Tag values for the command buttons; onClick compares the tag against these strings, so each
     * button's tag must be exactly one of them to have any effect.
     */
    companion object {
        private const val COMMAND_SPACE = "Space"
        private const val COMMAND_CLEAR = "Clear"
        private const val COMMAND_MORE = "more"
    }

    /**
     * Key sets selectable from the tab strip; their order matches the tab positions 0 to 3 mapped
     * in onTabSelected.
     */
    private enum class Tab {
        ALL,
        MATH,
        ARROWS,
        LETTERS
    }

    /**
     * Read at each press rather than cached, so the owner can swap or clear the target at any
     * time.
     */
    var inputConnection: InputConnection? = null

    private lateinit var keysView: KeysView
    private lateinit var tabsLayout: TabLayout

    /**
     * Whether the tab strip is showing; only the more command changes it.
     */
    private var tabsOpen = false
    /**
     * Last selected tab, kept while the strip is closed so reopening shows the same key set. It
     * starts as ALL, so selecting the first tab before any other does not rebuild keys.
     */
    private var tab = Tab.ALL

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both shorter constructors chain here, so init runs once per instance.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init(context: Context) {
        // Inflated without attaching so initLayout can add it with a computed height instead of
        // the layout's own params.
        val keyboard = LayoutInflater.from(context).inflate(R.layout.widget_formula_keyboard, this, false)

        // Must run before the findViewById calls below, which only search children already added
        // to this view.
        initLayout(keyboard)

        keysView = findViewById(R.id.keysView)
        tabsLayout = findViewById(R.id.tabsLayout)

        val clearButton = findViewById<View>(R.id.clearButton)
        val moreButton = findViewById<View>(R.id.moreButton)
        val spaceButton = findViewById<View>(R.id.spaceButton)
        val deleteButton = findViewById<PressButton>(R.id.deleteButton)

        clearButton.tag = COMMAND_CLEAR
        clearButton.setOnClickListener(this)

        moreButton.tag = COMMAND_MORE
        moreButton.setOnClickListener(this)

        spaceButton.tag = COMMAND_SPACE
        spaceButton.setOnClickListener(this)

        deleteButton.setOnClickListener { }
        // Delete is split across the touch: ACTION_DOWN goes out in onDown and ACTION_UP in onUp,
        // so the target sees one DEL key press spanning the hold.
        deleteButton.pressListener = object : PressButton.PressListener {
            override fun onDown() {
                inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
            }

            override fun onUp() {
                inputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            }
        }

        // The default set, not the ALL tab's set, is what shows first, even though tab starts as
        // ALL.
        addDefaultKeys()
        keysView.keyListener = object : KeysView.KeyListener {
            override fun onKeyClicked(id: String) {
                val connection = inputConnection ?: return

                // Ends any composing region first so commitText inserts at the cursor instead of
                // replacing text still being composed.
                connection.finishComposingText()
                connection.commitText(id, 1)
            }
        }

        tabsLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Any position past 3 throws, so a fifth tab added to the layout would crash when
                // selected.
                val tab = when (tab.position) {
                    0 -> Tab.ALL
                    1 -> Tab.MATH
                    2 -> Tab.ARROWS
                    3 -> Tab.LETTERS
                    else -> throw IllegalArgumentException("Unknown position")
                }

                updateTab(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // No-op
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                // No-op
            }
        })

        // Consumes clicks so they don't reach views behind the keyboard
        setOnClickListener {

        }
    }

    /**
     * Sets the keyboard height to a share of the screen height, 40% in portrait and 35% otherwise,
     * never below dpToPixel(200F). Example: a 2000 px portrait screen gives 2000*40/100 = 800; a
     * 1081 px landscape height gives 1081*35/100 = 378 after integer division, used only if it
     * exceeds the 200 dp value.
     */
    private fun initLayout(keyboard: View) {
        val screenHeight = resources.displayMetrics.heightPixels

        // Any orientation other than portrait, including undefined, takes the 35% branch.
        val height = if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val percentageHeight = (screenHeight * 40) / 100
            max(dpToPixel(200F, context), percentageHeight)
        } else
        {
            val percentageHeight = (screenHeight * 35) / 100
            max(dpToPixel(200F, context), percentageHeight)
        }

        addView(keyboard, LayoutParams(LayoutParams.MATCH_PARENT, height))
    }

    /**
     * Rebuilds keys only when the tab actually changes; reselecting the current tab is a no-op
     * here and in onTabReselected.
     */
    private fun updateTab(tab: Tab) {
        if (this.tab == tab) {
            return
        }

        this.tab = tab
        when (tab) {
            Tab.ALL -> addAllKeys()
            Tab.MATH -> addMathKeys()
            Tab.ARROWS -> addArrowKeys()
            Tab.LETTERS -> addLetterKeys()
        }
    }

    /**
     * Startup and closed-strip layout with 36 keys, four times the 9 columns set here, and the
     * only set with height fitting turned on.
     */
    private fun addDefaultKeys() {
        keysView.clearKeys()
        keysView.setColumnsCount(9)
        keysView.setHeightFitted(true)

        keysView.startBatchKeyAdds()

        keysView.addKey("\\sum", "\u2211")
        keysView.addKey("\\cup", "\u222A")
        keysView.addKey("\\geq", "\u2265")

        // Of each run of nine keys the 4th and 7th get marginStart 10 (1, +, 4, -, 7, \times, .
        // and \div); adding or removing a key shifts that pattern, so the margins would have to
        // move with it.
        keysView.addKey("1", "1") { it.marginStart = 10 }
        keysView.addKey("2", "2")
        keysView.addKey("3", "3")

        keysView.addKey("+", "+") { it.marginStart = 10 }
        keysView.addKey(" a", "a")
        keysView.addKey("\\alpha", "\u0251")
        keysView.addKey("\\sqrt{x}", "\u221A")
        keysView.addKey("\\subset", "\u2282")
        keysView.addKey("\\in", "\u2208")

        keysView.addKey("4", "4") { it.marginStart = 10 }
        keysView.addKey("5", "5")
        keysView.addKey("6", "6")

        keysView.addKey("-", "-") { it.marginStart = 10 }
        keysView.addKey(" b", "b")
        keysView.addKey("\\beta", "\u03B2")
        keysView.addKey("\\int{}", "\u222B")
        keysView.addKey("\\neq", "\u2260")
        keysView.addKey("\\notin", "\u2209")

        keysView.addKey("7", "7") { it.marginStart = 10 }
        keysView.addKey("8", "8")
        keysView.addKey("9", "9")

        keysView.addKey("\\times", "\u00D7") { it.marginStart = 10 }
        keysView.addKey(" x", "x")
        keysView.addKey("\\gamma", "\u03B3")
        keysView.addKey("\\cap", "\u2229")
        keysView.addKey("\\leq", "\u2264")
        keysView.addKey("\\approx", "\u2248")

        keysView.addKey(".", ".") { it.marginStart = 10 }
        keysView.addKey("0", "0")
        keysView.addKey("=", "=")

        keysView.addKey("\\div", "\u00F7") { it.marginStart = 10 }
        keysView.addKey(" y", "y")
        keysView.addKey("\\delta", "\u03B4")

        keysView.commitBatchKeyAdds()
    }

    /**
     * Concatenates the letter, math and arrow lists in that order, 25 + 30 + 6 = 61 keys. The
     * lists are copied rather than shared, so a key changed in one tab's method must also be
     * changed here.
     */
    private fun addAllKeys() {
        keysView.clearKeys()
        keysView.setColumnsCount(9)
        keysView.setHeightFitted(false)

        keysView.startBatchKeyAdds()

        keysView.addKey("\\alpha", "\u0251")
        keysView.addKey("\\beta", "\u03B2")
        keysView.addKey("\\gamma", "\u03B3")
        keysView.addKey("\\delta", "\u03B4")
        keysView.addKey("\\epsilon", "\u03B5")
        keysView.addKey("\\zeta", "\u03B6")
        keysView.addKey("\\eta", "\uD835\uDF02")
        keysView.addKey("\\iota", "\uD835\uDF04")
        keysView.addKey("\\kappa", "\uD835\uDF05")
        keysView.addKey("\\lambda", "\uD835\uDF06")
        keysView.addKey("\\mu", "\uD835\uDF07")
        keysView.addKey("\\nu", "\uD835\uDF08")
        keysView.addKey("\\xi", "\uD835\uDF09")
        keysView.addKey("\\omicron", "\uD835\uDF0A")
        keysView.addKey("\\pi", "\uD835\uDF0B")
        keysView.addKey("\\rho", "\uD835\uDF0C")
        keysView.addKey("\\varsigma", "\uD835\uDF0D")
        keysView.addKey("\\sigma", "\uD835\uDF0E")
        keysView.addKey("\\tau", "\uD835\uDF0F")
        keysView.addKey("\\upsilon", "\uD835\uDF10")
        keysView.addKey("\\varphi", "\uD835\uDF11")
        keysView.addKey("\\phi", "\uD835\uDF19")
        keysView.addKey("\\chi", "\uD835\uDF12")
        keysView.addKey("\\psi", "\uD835\uDF13")
        keysView.addKey("\\omega", "\uD835\uDF14")

        keysView.addKey("\\div", "\u00F7")
        keysView.addKey("\\sum", "\u2211")
        keysView.addKey("\\sqrt{}", "\u221A")
        keysView.addKey("\\int{}", "\u222B")
        keysView.addKey("\\times", "\u00D7")
        keysView.addKey("\\cap", "\u2229")
        keysView.addKey("\\cup", "\u222A")
        keysView.addKey("\\neq", "\u2260")
        keysView.addKey("\\leq", "\u2264")
        keysView.addKey("\\geq", "\u2265")
        keysView.addKey("\\in", "\u2208")
        keysView.addKey("\\perp", "\u27C2")
        keysView.addKey("\\notin", "\u2209")
        keysView.addKey("\\subset", "\u2282")
        keysView.addKey("\\simeq", "\u2243")
        keysView.addKey("\\approx", "\u2248")
        keysView.addKey("\\wedge", "\u2227")
        keysView.addKey("\\vee", "\u2228")
        keysView.addKey("\\oplus", "\u2295")
        keysView.addKey("\\otimes", "\u2297")
        keysView.addKey("\\equiv", "\u2261")
        keysView.addKey("\\cong", "\u2245")
        keysView.addKey("\\infty", "\u221E")
        keysView.addKey("\\forall", "\u2200")
        keysView.addKey("\\nabla", "\u2207")
        keysView.addKey("\\exists", "\u2203")
        keysView.addKey("\\partial", "\u2202")
        keysView.addKey("\\nexists", "\u2204")
        keysView.addKey("\\varnothing", "\u2205")
        keysView.addKey("\\neg", "\u00AC")

        keysView.addKey("\\leftarrow", "\u27F5")
        keysView.addKey("\\Leftarrow", "\u27F8")
        keysView.addKey("\\rightarrow", "\u27F6")
        keysView.addKey("\\Rightarrow", "\u27F9")
        keysView.addKey("\\leftrightarrows", "\u27F7")
        keysView.addKey("\\rightleftharpoons", "\u21CB")

        keysView.commitBatchKeyAdds()
    }

    /**
     * The same 30 operator and relation keys that make up the middle block of addAllKeys.
     */
    private fun addMathKeys() {
        keysView.clearKeys()
        keysView.setColumnsCount(9)
        keysView.setHeightFitted(false)

        keysView.startBatchKeyAdds()

        keysView.addKey("\\div", "\u00F7")
        keysView.addKey("\\sum", "\u2211")
        keysView.addKey("\\sqrt{}", "\u221A")
        keysView.addKey("\\int{}", "\u222B")
        keysView.addKey("\\times", "\u00D7")
        keysView.addKey("\\cap", "\u2229")
        keysView.addKey("\\cup", "\u222A")
        keysView.addKey("\\neq", "\u2260")
        keysView.addKey("\\leq", "\u2264")
        keysView.addKey("\\geq", "\u2265")
        keysView.addKey("\\in", "\u2208")
        keysView.addKey("\\perp", "\u27C2")
        keysView.addKey("\\notin", "\u2209")
        keysView.addKey("\\subset", "\u2282")
        keysView.addKey("\\simeq", "\u2243")
        keysView.addKey("\\approx", "\u2248")
        keysView.addKey("\\wedge", "\u2227")
        keysView.addKey("\\vee", "\u2228")
        keysView.addKey("\\oplus", "\u2295")
        keysView.addKey("\\otimes", "\u2297")
        keysView.addKey("\\equiv", "\u2261")
        keysView.addKey("\\cong", "\u2245")
        keysView.addKey("\\infty", "\u221E")
        keysView.addKey("\\forall", "\u2200")
        keysView.addKey("\\nabla", "\u2207")
        keysView.addKey("\\exists", "\u2203")
        keysView.addKey("\\partial", "\u2202")
        keysView.addKey("\\nexists", "\u2204")
        keysView.addKey("\\varnothing", "\u2205")
        keysView.addKey("\\neg", "\u00AC")

        keysView.commitBatchKeyAdds()
    }

    /**
     * The same six arrow keys that end addAllKeys.
     */
    private fun addArrowKeys() {
        keysView.clearKeys()
        keysView.setColumnsCount(9)
        keysView.setHeightFitted(false)

        keysView.startBatchKeyAdds()

        keysView.addKey("\\leftarrow", "\u27F5")
        keysView.addKey("\\Leftarrow", "\u27F8")
        keysView.addKey("\\rightarrow", "\u27F6")
        keysView.addKey("\\Rightarrow", "\u27F9")
        keysView.addKey("\\leftrightarrows", "\u27F7")
        keysView.addKey("\\rightleftharpoons", "\u21CB")

        keysView.commitBatchKeyAdds()
    }

    /**
     * The same 25 letter keys that open addAllKeys.
     */
    private fun addLetterKeys() {
        keysView.clearKeys()
        keysView.setColumnsCount(9)
        keysView.setHeightFitted(false)

        keysView.startBatchKeyAdds()

        keysView.addKey("\\alpha", "\u0251")
        keysView.addKey("\\beta", "\u03B2")
        keysView.addKey("\\gamma", "\u03B3")
        keysView.addKey("\\delta", "\u03B4")
        keysView.addKey("\\epsilon", "\u03B5")
        keysView.addKey("\\zeta", "\u03B6")
        keysView.addKey("\\eta", "\uD835\uDF02")
        keysView.addKey("\\iota", "\uD835\uDF04")
        keysView.addKey("\\kappa", "\uD835\uDF05")
        keysView.addKey("\\lambda", "\uD835\uDF06")
        keysView.addKey("\\mu", "\uD835\uDF07")
        keysView.addKey("\\nu", "\uD835\uDF08")
        keysView.addKey("\\xi", "\uD835\uDF09")
        keysView.addKey("\\omicron", "\uD835\uDF0A")
        keysView.addKey("\\pi", "\uD835\uDF0B")
        keysView.addKey("\\rho", "\uD835\uDF0C")
        keysView.addKey("\\varsigma", "\uD835\uDF0D")
        keysView.addKey("\\sigma", "\uD835\uDF0E")
        keysView.addKey("\\tau", "\uD835\uDF0F")
        keysView.addKey("\\upsilon", "\uD835\uDF10")
        keysView.addKey("\\varphi", "\uD835\uDF11")
        keysView.addKey("\\phi", "\uD835\uDF19")
        keysView.addKey("\\chi", "\uD835\uDF12")
        keysView.addKey("\\psi", "\uD835\uDF13")
        keysView.addKey("\\omega", "\uD835\uDF14")

        keysView.commitBatchKeyAdds()
    }

    /**
     * Views without a String tag, and any click while inputConnection is null, are ignored. The
     * keyboard's own click-consuming lambda is a separate listener and never reaches here.
     */
    override fun onClick(keyView: View) {
        val tag = keyView.tag

        if (tag is String) {
            val inputConnection = inputConnection ?: return

            when (tag) {
                COMMAND_SPACE -> {
                    inputConnection.finishComposingText()
                    // Commits a backslash followed by a space rather than a bare space.
                    inputConnection.commitText("\\ ", 1)
                }
                COMMAND_CLEAR -> {
                    // Clears the whole field by using the extracted text length as the read limit
                    // on each side of the cursor. Example: "ab|cd" has length 4, before is "ab"
                    // and after is "cd", so deleteSurroundingText(2, 2) removes all four
                    // characters. Returns early if the editor gives no extracted text.
                    val text = inputConnection.getExtractedText(ExtractedTextRequest(), 0)?.text ?: return
                    val textBefore = inputConnection.getTextBeforeCursor(text.length, 0)
                    val textAfter = inputConnection.getTextAfterCursor(text.length, 0)

                    // Nothing is deleted if either side of the cursor can't be read.
                    if(textBefore != null && textAfter != null) {
                        inputConnection.deleteSurroundingText(textBefore.length, textAfter.length)
                    }
                }
                COMMAND_MORE -> {
                    // Closing restores the default grid but keeps tab, so the next open shows that
                    // tab's keys again.
                    if(tabsOpen) {
                        addDefaultKeys()

                        tabsOpen = false
                        tabsLayout.visibility = View.GONE
                    }
                    else {
                        tabsOpen = true
                        tabsLayout.visibility = View.VISIBLE

                        // Loaded directly instead of through updateTab, whose same-tab check would
                        // skip the rebuild and leave the default keys showing.
                        when (tab) {
                            Tab.ALL -> addAllKeys()
                            Tab.MATH -> addMathKeys()
                            Tab.ARROWS -> addArrowKeys()
                            Tab.LETTERS -> addLetterKeys()
                        }
                    }
                }
            }
        }
    }
}
