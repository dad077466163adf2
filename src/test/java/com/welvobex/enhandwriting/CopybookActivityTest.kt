/*
 * Drives the copybook path end to end under Robolectric with native graphics. AppFlow picks a
 * font, types text and presses create, and the copybook tests then inspect the LinedTextView pages
 * that the copybook adds to its page container. The export tests register ImagesProvider under the
 * media store authority before the copybook opens. They answer the permission request by hand,
 * then read what the export wrote into the provider's temporary files. Pages are found by their
 * position in the container, and saved images are matched to pages by size rather than by order.
 */
package com.welvobex.enhandwriting

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CopybookActivityTest {
    /**
     * The phrase is 35 characters long, so 25 copies with the last space trimmed give 874
     * characters, which the test below expects to run over more than two pages.
     */
    private val longText = "against hope , against happiness , ".repeat(25).trim()

    /**
     * Pages come back in the order the copybook added them, and any child that is not a
     * LinedTextView makes the cast throw.
     */
    private fun pagesOf(book: CopybookActivity): List<LinedTextView> {
        val pageView = book.findViewById<LinearLayoutCompat>(R.id.pageView)
        return (0 until pageView.childCount).map { pageView.getChildAt(it) as LinedTextView }
    }

    @Test
    fun createShowsSampleClearsAndOpensCopybookWithTheText() {
        // The font tab's first row opens the create screen, whose editor starts filled with a
        // sample passage.
        val create = AppFlow.chooseFont(AppFlow.launchApp(), 0)
        val editor = create.findViewById<EditText>(R.id.gTextView)
        assertTrue(editor.text.startsWith("I love her against reason"))
        create.findViewById<AppCompatButton>(R.id.gButton).performClick()
        // nextStartedActivity removes the intent it returns, so the intent is read once here and
        // AppFlow.follow is not used afterwards.
        val intent = shadowOf(create).nextStartedActivity
        assertEquals(CopybookActivity::class.java.name, intent.component!!.className)
        assertEquals(editor.text.toString(), intent.getStringExtra("content"))
        // Clearing comes after the intent check, so the extra compared above was taken from the
        // filled editor.
        create.findViewById<View>(R.id.action_clear).performClick()
        assertEquals("", editor.text.toString())
    }

    @Test
    fun longTextRunsOnOverLinedPagesInTheChosenFace() {
        val book = AppFlow.openCopybook(longText, fontPosition = 5)
        val pages = pagesOf(book)
        assertTrue(pages.size > 2)
        // Joining every page's text must give back the input exactly, so splitting neither drops
        // nor repeats characters at page breaks.
        assertEquals(longText, pages.joinToString("") { it.text })
        // The division is integer division: on a 1080-pixel-wide screen, 1080 / 210 is 5, so each
        // page should be 5 * 297 + 30 = 1515 pixels tall.
        val pageHeight = (book.resources.displayMetrics.widthPixels / 210) * 297 + 30
        pages.forEach {
            // Row 5's typeface became the shared current font when it was tapped, and every page
            // must hold that same instance.
            assertSame(EnGlobalInfo.instance.currentFont, it.typeface)
            assertEquals(pageHeight, it.height)
        }
    }

    @Test
    fun emptyTextGivesOneBlankPage() {
        // Opening with empty text must still produce exactly one page, with nothing on it.
        val pages = pagesOf(AppFlow.openCopybook(""))
        assertEquals(1, pages.size)
        assertEquals("", pages[0].text.toString())
    }

    @Test
    fun exportAsksPermissionThenSavesEveryPageAsJpeg() {
        // The provider is registered before the copybook opens, so the export's media inserts land
        // here.
        val images = Robolectric.setupContentProvider(ImagesProvider::class.java, MediaStore.AUTHORITY)
        val book = AppFlow.openCopybook(longText)
        val pages = pagesOf(book)
        assertTrue(pages.size > 1)
        book.findViewById<View>(R.id.action_export).performClick()
        val request = shadowOf(book).lastRequestedPermission
        // The copybook must ask for write access, with request code 99, before it saves anything.
        assertEquals(99, request.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // Robolectric shows no permission dialog, so the test grants the permission to the
        // application and then delivers the result itself.
        shadowOf(book.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        book.onRequestPermissionsResult(99, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // The loop waits up to 30 seconds for both a toast and one finished JPEG per page. It
        // idles the main looper between sleeps so that work posted back to the main thread can
        // run.
        val deadline = System.currentTimeMillis() + 30_000
        while (!(ShadowToast.getTextOfLatestToast() != null && images.complete(pages.size))) {
            check(System.currentTimeMillis() < deadline) { "export did not finish" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("字帖已保存到相册", ShadowToast.getTextOfLatestToast())
        // The count of distinct .jpg names must equal the page count, so no two pages shared a
        // display name.
        assertEquals(pages.size, images.names.filter { it.endsWith(".jpg") }.toSet().size)
        val sizes = images.files.map {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(it.path, bounds)
            bounds.outWidth to bounds.outHeight
        }
        // Each image must be twice its page's width and height. Sets are compared because the
        // order of saving is not checked.
        assertEquals(pages.map { it.width * 2 to it.height * 2 }.toSet(), sizes.toSet())
    }

    @Test
    fun refusedPermissionSavesNothing() {
        val images = Robolectric.setupContentProvider(ImagesProvider::class.java, MediaStore.AUTHORITY)
        val book = AppFlow.openCopybook(longText)
        book.findViewById<View>(R.id.action_export).performClick()
        // The refusal is delivered directly, and the permission is never granted to the
        // application.
        book.onRequestPermissionsResult(99, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("您没有授权此应用访问相册", ShadowToast.getTextOfLatestToast())
        // The pause leaves time for any insert to arrive before the provider is checked to be
        // empty.
        Thread.sleep(200)
        assertTrue(images.names.isEmpty())
    }

    /** Stands in for the media provider, which Robolectric lacks: each image goes into a file. */
    class ImagesProvider : ContentProvider() {
        /**
         * names and files are filled together, so entry i belongs to the image whose id is i + 1.
         */
        val names = mutableListOf<String>()
        val files = mutableListOf<File>()

        /**
         * insert and complete are synchronized on the provider, so complete never reads the lists
         * partway through an insert.
         */
        @Synchronized
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            files += File.createTempFile("page", ".jpg").apply { deleteOnExit() }
            // Ids count from 1: the third insert returns id 3, and openFile maps that id back to
            // files[2].
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }

        @Synchronized
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

        /** Every expected image is written through to the JPEG end marker. */
        @Synchronized
        fun complete(count: Int) = files.size == count && files.all {
            // A finished JPEG starts with FF D8 and ends with FF D9. A file that is still being
            // written fails the end check, and the length test rejects files that are empty or
            // nearly empty.
            val bytes = it.readBytes()
            bytes.size > 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                bytes[bytes.size - 2] == 0xFF.toByte() && bytes[bytes.size - 1] == 0xD9.toByte()
        }

        /**
         * The remaining operations store nothing: getType and query return null, and update and
         * delete report zero rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }
}
