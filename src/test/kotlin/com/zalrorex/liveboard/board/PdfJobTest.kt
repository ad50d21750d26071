/*
 * Runs a PDF round trip against the local backend. A signed-in user's two-page board is shared and
 * exported from the board's more menu, the exported file is checked down to its bytes, and the
 * same file is then fed back through the image tool's PDF picker. One converter service instance
 * is built with Robolectric and registered as the binding for its intent. The export's
 * started-service intent is caught from the shadow application and passed to that same instance by
 * hand. The pixel checks depend on ShadowPdfDocument's layout of one DCTDecode JPEG per page, and
 * the set-up steps must run in the order written, before the dashboard opens.
 */
package com.zalrorex.liveboard.board

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.PagesSteps.boardWithPages
import com.zalrorex.liveboard.board.PagesSteps.share
import com.zalrorex.liveboard.board.PagesSteps.tap
import com.zalrorex.liveboard.domain.PdfConverterService
import com.zalrorex.liveboard.pages.PDFViewerDialog
import com.zalrorex.liveboard.pages.fragments.BoardFragment
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The board is exported as a PDF and shared; a PDF's pages are picked for import (pdfium's previews don't run here). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPdfDocument::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfJobTest {
    @Test
    fun theBoardIsExportedAndSharedAsAPdfAndAPdfIsPickedForImport() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
        // Two pages, so the exported PDF must hold exactly two page objects; only page 0 carries
        // the red line at y 300.
        val board = boardWithPages(2)
        share(board)
        // The plan with PDF export and import is bought on the web; the board's export syncs the account first.
        LocalBackend.state.userByEmail("ann@example.com")!!.planId = "pro-monthly"
        // PdfConverterService as Android runs it: one instance, bound by the dialogs and started by the board.
        val converter = Robolectric.buildService(PdfConverterService::class.java).create().get()
        // Without this registration, binding to PdfConverterService would not reach the instance
        // built above, and the export intent replayed below would go to a different object than
        // the one the dialogs bound.
        shadowOf(Steps.app).setComponentNameAndServiceForBindServiceForIntent(Intent(Steps.app, PdfConverterService::class.java),
            ComponentName(Steps.app, PdfConverterService::class.java), converter.onBind(Intent()))
        val activity = openAsDashboard(board.id)

        tap(activity.findViewById(R.id.more_menu_button))
        // The export entry lives in the dialog the more menu just opened, so it is looked up
        // through the latest dialog rather than the activity.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.exportPDF))
        var export: Intent? = null
        // The export is requested as a started service, not run in place; the first started intent
        // aimed at PdfConverterService is kept so it can be delivered below.
        assertTrue(ScreenDriver.waitFor { shadowOf(Steps.app).nextStartedService?.takeIf { it.component?.className == PdfConverterService::class.java.name }?.also { export = it } != null })
        // Robolectric does not run started services by itself, so the captured intent is handed to
        // the bound instance with flags 0 and start id 1.
        converter.onStartCommand(export!!, 0, 1)
        var chooser: Intent? = null
        // The share chooser is the export's end point; this wait is given a 20_000 limit.
        assertTrue(ScreenDriver.waitFor(20_000) { ScreenDriver.nextStarted()?.also { chooser = it } != null })
        // The chooser wraps the outgoing intent in EXTRA_INTENT, and the PDF travels as that inner
        // intent's EXTRA_STREAM URI, served by the app's file provider.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val pdf = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(Intent.ACTION_CHOOSER to "com.zalrorex.liveboard.fileProvider", chooser!!.action to pdf.authority)
        // Masking with the flag checks that read permission is granted, whatever other flags the
        // intent also carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ISO-8859-1 maps each byte to exactly one char and back, so the binary JPEG stream
        // survives the trip through a String in the extraction below.
        val text = Steps.app.contentResolver.openInputStream(pdf)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }
        assertTrue(text.startsWith("%PDF"))
        // The \b keeps "/Type /Pages" from matching, since "e" and "s" are both word characters,
        // so only the page objects are counted.
        assertEquals(2, Regex("/Type /Page\\b").findAll(text).count())
        // The first page's image holds the board's red line at y 300.
        val jpeg = text.substringAfter("/DCTDecode").substringAfter("stream\n").substringBefore("\nendstream").toByteArray(Charsets.ISO_8859_1)
        val page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // At the line's height the centre pixel must be strongly red, with red above 200 and green
        // below 60, which leaves room for JPEG loss.
        assertTrue(Color.red(page.getPixel(page.width / 2, 300)) > 200 && Color.green(page.getPixel(page.width / 2, 300)) < 60)
        // OR-ing 0x0F0F0F sets the low four bits of each channel, so any pixel whose channels are
        // all at least 0xF0 reads as white: 0xFFF3F5F8 becomes 0xFFFFFFFF. At y 600, away from the
        // line, the page must be that near-white.
        assertEquals(Color.WHITE, page.getPixel(page.width / 2, 600) or 0x0F0F0F)

        // Import: the image tool's PDF entry opens the system picker; the chosen PDF's pages are offered for this board.
        tap(activity.findViewById(R.id.fillable))
        tap(activity.findViewById(R.id.pickPdfButton))
        // The picker is launched for a result, so the shadow records it instead of starting
        // anything; it must ask for PDF content.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "application/pdf", pick.intent.action to pick.intent.type)
        // Answering with the exported file's URI turns the export into the import source.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(pdf))
        ScreenDriver.idle()
        val boardFragment = activity.supportFragmentManager.fragments.filterIsInstance<BoardFragment>().single()
        // The viewer is found by its tag in the board fragment's child fragments, not the
        // activity's.
        val viewer = boardFragment.childFragmentManager.findFragmentByTag("PDFViewerDialog") as PDFViewerDialog
        // The chosen URI must arrive in the viewer's import configs argument, which shows the
        // picked file reached it.
        assertEquals(pdf, viewer.requireArguments().getParcelable<PdfConverterService.ImportPdfConfigs>("arg.import_configs")!!.pdfUri)
        assertTrue(viewer.requireDialog().findViewById<View>(R.id.pdfViewer).isShown)
    }
}
