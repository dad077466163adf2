/*
 * Collects text for a copybook in an editable field prefilled with a sample sentence, and the
 * button starts CopybookActivity with the field's current text under the "content" extra. The
 * clear menu item empties the field.
 */
package com.welvobex.enhandwriting

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

class CreateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create)
        val tv = findViewById<EditText>(R.id.gTextView)
        // Inserted at index 0, so the sample goes before anything the field already holds.
        tv.text.insert(0, "I love her against reason , against promise , against peace ," +
                "against hope , against happiness , against all discouragement that could be . Once for all .");
        val button = findViewById<AppCompatButton>(R.id.gButton)
        button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@CreateActivity, CopybookActivity::class.java)
                // Key must match the one CopybookActivity reads; if the field is empty, that
                // activity keeps its text empty.
                intent.putExtra("content",tv.text.toString())
                startActivity(intent)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.create_items, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        System.out.println("onOptionsItemSelected")
        when (item.itemId) {
            R.id.action_clear -> {
                val tv = findViewById<EditText>(R.id.gTextView)
                tv.text.clear()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
