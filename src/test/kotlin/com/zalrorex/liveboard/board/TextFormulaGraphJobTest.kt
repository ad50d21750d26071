/*
 * Tests the text, formula and graph tools on a new board, checking each through the board's saved
 * actions. No JavaScript runs, so the WebView parts are driven by hand. loadPage pushes the page
 * and its scripts through the app's WebViewClient and reports the page finished. answering polls
 * the shadow's last evaluated script from a daemon thread and calls the app's Bridge as the page's
 * script would. Each answering thread starts before its loadPage, so commands sent when the page
 * finishes are caught, and it is interrupted once the expected save arrives. Services' private
 * WebViews are reached by reflection.
 */
package com.zalrorex.liveboard.board

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionFormula
import com.zalrorex.liveboard.actions.DrawingActionGraph
import com.zalrorex.liveboard.actions.DrawingActionText
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.drawingFragment
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drag
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.ratio
import com.zalrorex.liveboard.board.ToolSteps.saved
import com.zalrorex.liveboard.board.ToolSteps.shown
import com.zalrorex.liveboard.board.ToolSteps.tap
import com.zalrorex.liveboard.board.ToolSteps.tapItem
import com.zalrorex.liveboard.board.ToolSteps.views
import com.zalrorex.liveboard.colorpicker.ColorPickerView
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.drawing.DrawingView
import com.zalrorex.liveboard.pages.fragments.EditGraphFragment
import com.zalrorex.liveboard.persistence.sharedPreferences.SettingsPreferencesFactory
import com.zalrorex.liveboard.services.GraphToImageService
import com.zalrorex.liveboard.services.LatexToSVGService
import com.zalrorex.liveboard.widget.DraggableTextView
import com.zalrorex.liveboard.widget.redesign.toolbar.TextToolBar
import localbackend.LocalBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * A text box; a formula, through its editor up to the SVG service; a graph, through its editor up
 * to the image service. JavaScript doesn't run here: the test plays the pages' scripts, answering through
 * the Bridge objects the app hands the WebViews.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextFormulaGraphJobTest {
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    /** Typing as a keyboard does, through the field's input connection. */
    private fun type(field: EditText, text: String) {
        // commitText with 1 inserts at the cursor and leaves the cursor after the new text, as a
        // keyboard's commit does.
        field.onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
        ScreenDriver.idle()
    }

    /**
     * The dialogs and editors these tests look for are children of the drawing fragment's parent,
     * so its child fragment manager is searched rather than the activity's.
     */
    private fun boardFragments(activity: Activity): List<Fragment> = drawingFragment(activity).parentFragment!!.childFragmentManager.fragments

    @Test
    fun aTextBoxIsTypedSizedColouredAndApplied() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        val settings = SettingsPreferencesFactory.settings
        // Read before the text colour changes, so the last check can show the shape colour was
        // left alone.
        val shapeColor = settings.shapeColor
        tap(activity, R.id.textButton)
        tap(view, 100f, 200f)
        // The tap made one text box, and its single EditText takes the typed text.
        type(views(view.rootView, DraggableTextView::class.java).single().let { views(it, EditText::class.java).single() }, "Hello")
        // One step up the size list; the check below expects TEXT_SIZES[2] scaled by the ratio.
        tap(activity, R.id.increase)
        tap(activity, R.id.textColor)
        val colors = shown<RecyclerView>(activity, R.id.fills)
        tapItem(colors, colors.adapter!!.itemCount - 1)
        // The last colour opens the colour picker.
        val picker = boardFragments(activity).filterIsInstance<DialogFragment>().single().requireView()
        val pickerView = picker.findViewById<ColorPickerView>(R.id.color_picker_view)
        // A short drag near the top of the picker moves its colour; whatever colour results is
        // read back as picked, so the test does not rely on an exact hue.
        drag(pickerView, pickerView.width * 0.5f to 10f, pickerView.width * 0.6f to 12f)
        val picked = pickerView.color
        tap(picker.findViewById(R.id.action_button))
        // The tap away applies the text box, which brings the saved count to 2.
        tap(view, 300f, 600f)

        ScreenDriver.waitFor { saved(board.id).size == 2 }
        val text = saved(board.id).last() as DrawingActionText
        assertEquals("Hello", text.text)
        assertEquals(picked, text.paint.color)
        // The stored size is the list size times the ratio, rounded to a whole number and kept as
        // a float.
        assertEquals((TextToolBar.TEXT_SIZES[2] * ratio(activity)).roundToInt().toFloat(), text.paint.textSize)
        // The picked colour is the next text's, and leaves the shapes' colour as it was.
        assertEquals(listOf(picked, shapeColor), listOf(settings.textColor, settings.shapeColor))

        // At this ratio the stored 18 reads back as an unlisted size: the next box steps from its nearest, 18, to 24.
        tap(activity, R.id.textButton)
        tap(view, 100f, 400f)
        type(views(view.rootView, DraggableTextView::class.java).single().let { views(it, EditText::class.java).single() }, "World")
        // The shown size is the stored, scaled value rather than a list entry, which is what makes
        // the next step go to the nearest listed size.
        assertFalse(shown<TextView>(activity, R.id.currentSize).text.toString().toInt() in TextToolBar.TEXT_SIZES)
        tap(activity, R.id.increase)
        tap(view, 300f, 700f)
        ScreenDriver.waitFor { saved(board.id).size == 3 }
        // The single increase must land on TEXT_SIZES[3], scaled and rounded the same way as the
        // first box.
        assertEquals((TextToolBar.TEXT_SIZES[3] * ratio(activity)).roundToInt().toFloat(), (saved(board.id).last() as DrawingActionText).paint.textSize)
    }

    /** The WebView loads its page: the page and each script it names are served from the assets, then it has loaded. */
    private fun loadPage(page: WebView) {
        // Nothing loads for real, so the URL the app asked for is taken from the shadow.
        val url = shadowOf(page).lastLoadedUrl
        // Asks the app's own interceptor for an address as a main-frame GET; the !! and
        // assertNotNull below require it to answer each one.
        fun served(address: String) = page.webViewClient.shouldInterceptRequest(page, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(address)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The regex only catches double-quoted src attributes written right after "<script", and
        // the page must name at least one script.
        val scripts = Regex("<script src=\"([^\"]+)\"").findAll(served(url)!!.data.reader().readText()).toList()
        assertTrue(scripts.isNotEmpty())
        // Each src is resolved against the page's folder: for a page at a/b/page.html and a src of
        // js/x.js the request is a/b/js/x.js.
        scripts.forEach { assertNotNull(it.value, served(url.substringBeforeLast('/') + "/" + it.groupValues[1])) }
        // The page is reported finished only after every script is served, as in a real load;
        // anything the app evaluates then shows up for the answering thread.
        page.webViewClient.onPageFinished(page, url)
        ScreenDriver.idle()
    }

    /** The WebView a service keeps to itself. */
    private fun servicePage(service: Any): WebView {
        // Both fields are private and read by reflection, so renaming webViewHelper or webView
        // breaks this lookup.
        val helper = service.javaClass.getDeclaredField("webViewHelper").apply { isAccessible = true }.get(service)
        return helper.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(helper) as WebView
    }

    /** Plays the page's script: answers each command evaluated in the page, from a thread of its own as a WebView's JavaScript does. */
    private fun answering(page: WebView, commands: MutableList<String>, answer: (command: String) -> Unit) = thread(isDaemon = true) {
        var last: String? = null
        try {
            while (true) {
                val command = shadowOf(page).lastEvaluatedJavascript
                // !== compares identity, so a repeated command evaluated as a new String is
                // answered again, while the same object seen on the next poll is not.
                if (command != null && command !== last) { last = command; commands += command; answer(command) }
                // The 20 ms poll is where interrupt takes effect: the sleep throws
                // InterruptedException, which ends the loop.
                Thread.sleep(20)
            }
        } catch (stopped: InterruptedException) {}
    }

    /**
     * The task id is the first quoted run of 36 hex digits and hyphens, the length of a UUID in
     * text form; the Bridge reply has to carry it back, and the !! throws on a command without
     * one.
     */
    private fun taskOf(command: String) = Regex("'([0-9a-f-]{36})'").find(command)!!.groupValues[1]

    @Test
    fun aFormulaIsRenderedThroughTheSvgServiceAndPlaced() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\"><rect width=\"40\" height=\"20\" fill=\"currentColor\"/></svg>"
        tap(activity, R.id.mathButton)
        tap(activity, R.id.formula_button)
        val editor = boardFragments(activity).filterIsInstance<DialogFragment>().single().requireView()
        type(editor.findViewById(R.id.formulaEditor), "x^2")
        val page = servicePage(LatexToSVGService.getInstance(Steps.app))
        val commands = mutableListOf<String>()
        // Every evaluated command is answered with the same SVG for its own task id and null as
        // the third argument.
        val script = answering(page, commands) { command ->
            (shadowOf(page).getJavascriptInterface("Bridge") as LatexToSVGService.Bridge).onSvgRendered(taskOf(command), svg, null)
        }
        // The answering thread is already polling, so a command sent as the page finishes is not
        // missed.
        loadPage(page)
        tap(editor.findViewById(R.id.applyButton))
        tap(view, 300f, 650f)

        ScreenDriver.waitFor { saved(board.id).size == 2 }
        script.interrupt()
        // The first command must render the typed LaTeX as JSON for a UUID-shaped task id; the
        // command itself is the failure message.
        assertTrue(commands.first(), commands.first().matches(Regex("javascript:renderSVG\\('[0-9a-f-]{36}', \\{\"text\":\"x\\^2\"\\}\\)")))
        val formula = saved(board.id).last() as DrawingActionFormula
        assertEquals("x^2", formula.latex)
        // The formula takes the formula colour kept in settings.
        assertEquals(formula.paint.color, SettingsPreferencesFactory.settings.formulaColor)
    }

    /**
     * A blank 4 by 4 bitmap as a base64 PNG data URL, the image form both graph Bridges are
     * handed.
     */
    private fun png(): String = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        .let { "data:image/png;base64," + Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }

    @Test
    fun aGraphIsDrawnInTheEditorAndStoredThroughTheImageService() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        // Both Bridges return this graph state; the saved graph must match it once JSONObject has
        // normalised both sides.
        val state = "{\"expressions\":[\"x^2\"],\"xDomain\":[-10,10],\"yDomain\":[-10,10]}"
        val image = png()
        tap(activity, R.id.mathButton)
        tap(activity, R.id.graph_button)
        val editor = boardFragments(activity).filterIsInstance<EditGraphFragment>().single().requireView()
        val page = editor.findViewById<WebView>(R.id.graph_view)
        val commands = mutableListOf<String>()
        // The editor's Bridge is answered with a null task id, while the service's below gets the
        // id taken from its command.
        val editorScript = answering(page, commands) {
            (shadowOf(page).getJavascriptInterface("Bridge") as EditGraphFragment.Bridge).onImageRenderingFinished(null, state, image)
        }
        loadPage(page)
        tap(editor.findViewById(R.id.apply_button))
        // Applying closes the graph editor; its script thread is stopped only once the editor is
        // gone.
        ScreenDriver.waitFor { boardFragments(activity).none { it is EditGraphFragment } }
        editorScript.interrupt()
        tap(view, 300f, 650f)
        val service = servicePage(GraphToImageService.getInstance(Steps.app))
        // The service is fetched after the tap that places the graph, and it shares the commands
        // list with the editor so their order can be checked.
        val serviceScript = answering(service, commands) { command ->
            (shadowOf(service).getJavascriptInterface("Bridge") as GraphToImageService.Bridge).onImageRenderingFinished(taskOf(command), state, image)
        }
        loadPage(service)

        ScreenDriver.waitFor { saved(board.id).size == 2 }
        serviceScript.interrupt()
        // The editor's getImage came first and the service's generateImage came last in the shared
        // list.
        assertEquals("javascript:getImage()", commands.first())
        assertTrue(commands.last(), commands.last().startsWith("javascript:generateImage('"))
        val graph = saved(board.id).last() as DrawingActionGraph
        assertEquals(JSONObject(state).toString(), graph.graph.toString())
        // The rendered PNG must have been written as the graph's image file for this board.
        assertTrue(FileManager.getInstance(Steps.app).getImageAction(board.id, graph.imageFileName!!).length() > 0)
    }
}
