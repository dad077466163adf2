/*
 * Lays out the text passed in the "content" extra as a vertical stack of fixed-height lined pages,
 * and exports every page as a JPEG into the device image collection. onCreate sizes and fills the
 * first page, then a global-layout listener takes an index from getCharNum and passes the text
 * after it to addPage, which builds the next page and repeats the same check until nothing is left
 * over. Font, size and alpha come from shared preferences and EnGlobalInfo, and each page gets the
 * same values. Export starts from the options menu, asks for storage permission if needed, renders
 * each child of pageView to a bitmap and writes it on a worker thread.
 */
package com.welvobex.enhandwriting

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.util.Random

class CopybookActivity : AppCompatActivity() {
    /**
     * First page, taken from the layout; addPage reuses its context for new pages.
     */
    var ev: LinedTextView? = null
    /**
     * Set in onCreate; integer division truncates before the multiply, e.g. a 1080-pixel-wide
     * screen gives 1080/210 = 5, then 5*297 = 1485.
     */
    var pageHeight: Int = 0
    /**
     * Whole copybook text; stays empty when the extra is missing or empty.
     */
    var str = ""
    var fontSize = 23f
    /**
     * Percentage from 0 to 100, mapped to a colour alpha, e.g. 100 gives 255 and 50 gives 127.
     */
    var text_alpha = 100
    var pageView: LinearLayoutCompat? = null

    /**
     * Overflow text after the most recent page; each layout pass overwrites it.
     */
    var lastPageStr: String = ""
    /**
     * Read once when the activity is constructed, so a later font change only applies to a new
     * CopybookActivity; may be null if nothing has set it.
     */
    var font: Typeface? = EnGlobalInfo.instance.currentFont

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * If permission is already granted, export runs at once; otherwise the request is made and
     * export continues in onRequestPermissionsResult.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        System.out.println("onOptionsItemSelected")
        when (item.itemId) {
            R.id.action_export -> {
                val permissionCheck = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    makeRequest()
                } else {
                    saveImageToLibrary();
                }
            }
        }

        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_copybook)
        val content = intent.getStringExtra("content")
        if (content != null && content.isNotEmpty()) {
            str = content
        }
        fontSize = PreferenceManager.getDefaultSharedPreferences(this)
            .getInt("font_size", 23).toFloat()
        text_alpha = PreferenceManager.getDefaultSharedPreferences(this)
            .getInt("text_alpha", 100)
        ev = findViewById(R.id.ev)
        val f =  text_alpha/100.0f
        ev?.setTextColor(Color.argb((255*f).toInt(), 0, 0, 0))
        ev?.setBackgroundColor(Color.WHITE)
        pageView = findViewById(R.id.pageView)
        val width = resources.displayMetrics.widthPixels
        pageHeight = (width/210)*297
        // 30 extra pixels are added to each page's height.
        ev?.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, pageHeight+30)
        ev?.typeface = font
        ev?.textSize = fontSize
        ev?.setPadding(20,0, 20, 0)
        ev?.text = str
        // The listener stays attached until some text remains, so if everything fits on the first
        // page it keeps running on each layout pass.
        ev?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val start_i = ev!!.getCharNum()
                lastPageStr = this@CopybookActivity.str.substring(start_i, this@CopybookActivity.str.length)
                if (lastPageStr.isNotEmpty()) {
                    this@CopybookActivity.addPage(lastPageStr)
                    // Removed after adding a page so later layout passes do not append the same
                    // overflow again.
                    ev?.viewTreeObserver?.removeOnGlobalLayoutListener(this);
                }
            }
        })
    }
    /**
     * Builds one more page with the same size, padding, font and colour as the first, appends it
     * to pageView, and gives it its own layout listener; the pages therefore chain, one per layout
     * pass, until a page leaves no remainder.
     */
    fun addPage(lastStr: String) {
        val context = ev!!.context
        val tv = LinedTextView(context!!, null)
        val page_height = pageHeight+30
        tv.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, page_height)
        tv.setPadding(20,0, 20, 0)
        tv.text = lastStr
        tv.textSize = fontSize
        tv.typeface = font
        tv.setTextColor(Color.argb((255*(text_alpha/100.0f)).toInt(), 0, 0, 0))
        tv.setBackgroundColor(Color.WHITE)
        pageView?.addView(tv)
        tv.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                var start_i = tv.getCharNum()
                // Clamped so substring stays in range, e.g. an index of 80 on a 60-character page
                // gives an empty remainder, which ends the chain.
                if (start_i > lastStr.length) start_i = lastStr.length
                lastPageStr = lastStr.substring(start_i, lastStr.length)
                if (lastPageStr.isNotEmpty()) {
                    this@CopybookActivity.addPage(lastPageStr)
                    tv.viewTreeObserver?.removeOnGlobalLayoutListener(this);
                }
            }
        })
    }

    /**
     * Builds a 12-character name from a 36-symbol alphabet for the saved files; names are not
     * checked against existing ones.
     */
    fun getRandomString(): String {
        val base = "abcdefghijklmnopqrstuvwxyz0123456789"
        val random = Random()
        val sb = StringBuffer()
        for (i in 0..11) {
            val number = random.nextInt(base.length)
            sb.append(base[number])
        }
        return sb.toString()
    }

    /**
     * Matched in onRequestPermissionsResult to recognise this request.
     */
    private val MY_PERMISSIONS_REQUEST_SAVE: Int=99;

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            MY_PERMISSIONS_REQUEST_SAVE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_SAVE -> {
                // An empty result array, as when the request is cancelled, counts as a denial.
                if ((grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "您没有授权此应用访问相册", Toast.LENGTH_SHORT).show()
                } else {
                    saveImageToLibrary()
                }
            }
        }
    }

    /**
     * Permission is checked once; if it is not granted, pages are rendered but none are saved.
     * Every child of pageView is cast to LinedTextView, and only the last page asks for the toast.
     */
    private fun saveImageToLibrary() {
        val pageViewL = this@CopybookActivity.findViewById<LinearLayoutCompat>(R.id.pageView)
        val permissionCheck = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        for (i in 0 until pageViewL.childCount) {
            val item: LinedTextView = pageViewL.getChildAt(i) as LinedTextView
            item.setBackgroundColor(Color.WHITE);
            val bm: Bitmap = loadBitmapFromView(item, item.width, item.height)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                savePicture(bm, getRandomString() + ".jpg", i == pageViewL.childCount-1)
            }
        }
    }

    /**
     * Lays the view out at the origin with the given size, draws it into an ARGB_8888 bitmap, and
     * returns a copy scaled to twice each side without filtering, e.g. 1080x1515 becomes
     * 2160x3030. A zero width or height makes createBitmap throw.
     */
    fun loadBitmapFromView(v: View, width: Int, height: Int): Bitmap {
        val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = android.graphics.Canvas(bitmap)
        v.layout(0, 0, width, height)
        v.draw(c)
        return Bitmap.createScaledBitmap(bitmap, width*2, height*2, false)
    }

    private fun savePicture(bm: Bitmap, imgName: String, show_alert: Boolean) {
        try {
            // Created on the calling thread, so its callback runs there once the worker thread
            // posts a message.
            val handle = Handler(Handler.Callback { msg ->
                Toast.makeText(this@CopybookActivity.getApplicationContext(), "字帖已保存到相册", Toast.LENGTH_SHORT).show()
                // The callback also resets the first page to its standard height.
                ev?.layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, pageHeight+30)
                true
            })

            val thread = Thread(Runnable {
                // Inserts a new image row into MediaStore, opens a stream to it, and writes the
                // bitmap as a JPEG at quality 100.
                val cr: ContentResolver = contentResolver
                // save
                cr.openOutputStream(
                    cr.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, imgName)
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        })!!).use { output ->
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, output)
                    output!!.flush()
                    output.close()
                }
                // display alert
                if (show_alert) {
                    val message = Message.obtain()
                    handle.sendMessage(message)
                }
            })

            // The catch covers only the Handler and thread setup; the write itself runs later on
            // the worker thread.
            thread.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
