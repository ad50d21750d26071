/*
 * An image is first picked as a file through the started GET_CONTENT request. The test answers
 * with a PNG's file URI, then moves the image's edit box and pulls out a corner handle. A tap
 * elsewhere on the board stores it, and the test checks that the stored copy moved, grew and holds
 * the picked colour. The camera path then grants the permission and writes a picture to the
 * FileProvider URI found in the capture intent. It answers the request with no data, stores the
 * second image the same way and checks the stored colour.
 */
package com.zalrorex.liveboard.board

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import com.zalrorex.liveboard.R
import com.zalrorex.liveboard.actions.DrawingActionUrlImage
import com.zalrorex.liveboard.authentication.ScreenDriver
import com.zalrorex.liveboard.authentication.Steps
import com.zalrorex.liveboard.board.BoardSteps.openAsDashboard
import com.zalrorex.liveboard.board.BoardSteps.signedIn
import com.zalrorex.liveboard.board.ToolSteps.drag
import com.zalrorex.liveboard.board.ToolSteps.newBoard
import com.zalrorex.liveboard.board.ToolSteps.saved
import com.zalrorex.liveboard.board.ToolSteps.tap
import com.zalrorex.liveboard.board.ToolSteps.views
import com.zalrorex.liveboard.domain.manager.FileManager
import com.zalrorex.liveboard.drawing.DrawingView
import com.zalrorex.liveboard.pages.widgets.drawing.EditUrlImageView
import localbackend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.OutputStream

/** An image from a file and one from the camera (through the FileProvider), moved and resized. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageJobTest {
    /**
     * Runs before each test: the backend starts, then the account is signed in on it.
     */
    @Before
    fun signIn() {
        LocalBackend.start(Steps.app)
        signedIn("ann@example.com")
    }

    /**
     * Writes a solid 40 by 30 PNG of the given colour; use closes the stream even if compressing
     * fails.
     */
    private fun picture(color: Int, to: OutputStream) = to.use {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    /** The stored copy of a saved image, its colour at the centre. */
    private fun stored(boardId: Long, image: DrawingActionUrlImage) =
        BitmapFactory.decodeFile(FileManager.getInstance(Steps.app).getImageAction(boardId, image.imageFileName!!).path).getPixel(20, 15)

    @Test
    fun anImageFromFilesAndOneFromTheCameraArePlacedMovedAndResized() {
        val board = newBoard()
        val activity = openAsDashboard(board.id)
        val view = activity.findViewById<DrawingView>(R.id.drawingView)
        val file = File(Steps.app.cacheDir, "picked.png").also { picture(Color.RED, it.outputStream()) }
        // The fillable button is tapped before the pick button is reached.
        tap(activity, R.id.fillable)
        tap(activity, R.id.pickImageButton)
        // The gallery app the intent opens returns the picked file.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The result answers the very intent the board started, with the file's URI as its data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val box = views(view.rootView, EditUrlImageView::class.java).single()
        // The placement is recorded only once the box's action has a width above zero.
        ScreenDriver.waitFor { box.action.width > 0f }
        val placed = box.action.run { listOf(x, y, width, height) }
        // The image is the ImageView in the box whose class is not DragPoint; the handles are the
        // DragPoint views.
        val image = views(box, ImageView::class.java).first { it.javaClass.simpleName != "DragPoint" }
        val (x, y) = image.x + image.width / 2f to image.y + image.height / 2f
        // The drag starts at the image's centre and moves 50 right and 80 down, so the stored x
        // and y should grow.
        drag(box, x to y, x + 20f to y + 40f, x + 50f to y + 80f)
        // The bottom-right corner's handle (top-left, top-right, bottom-right, bottom-left) pulled out.
        val corner = views(box, ImageView::class.java).filter { it.javaClass.simpleName == "DragPoint" }[2]
        // The handle is pulled 50 along each axis, so the stored width and height should grow.
        drag(corner, 10f to 10f, 30f to 30f, 60f to 60f)
        // The tap at (350, 700) on the drawing view is followed by a wait for a second saved
        // action.
        tap(view, 350f, 700f)
        ScreenDriver.waitFor { saved(board.id).size == 2 }
        val picked = saved(board.id).last() as DrawingActionUrlImage
        assertTrue(picked.x > placed[0] && picked.y > placed[1])
        assertTrue(picked.width > placed[2] && picked.height > placed[3])
        // The stored copy keeps the picked picture's red at its centre.
        assertEquals(Color.RED, stored(board.id, picked))

        // The camera permission is granted first, so the camera request can go out.
        shadowOf(Steps.app).grantPermissions(Manifest.permission.CAMERA)
        tap(activity, R.id.fillable)
        tap(activity, R.id.takePhotoButton)
        // The camera app writes its photo to the content URI the board hands it, through the app's FileProvider.
        val photo = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.action)
        val output = photo.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI must use the app's FileProvider authority.
        assertEquals("com.zalrorex.liveboard.fileProvider", output.authority)
        // The blue picture is written to the URI before the result is delivered, so it is already
        // there when the board reads it.
        picture(Color.BLUE, Steps.app.contentResolver.openOutputStream(output)!!)
        // The result carries no intent, so the picture can only be reached through the output URI.
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, null)
        ScreenDriver.waitFor { box.action.width > 0f }
        tap(view, 350f, 700f)
        ScreenDriver.waitFor { saved(board.id).size == 3 }
        assertEquals(Color.BLUE, stored(board.id, saved(board.id).last() as DrawingActionUrlImage))
    }
}
