/*
 * Lists the bundled handwriting typefaces and, when one is tapped, stores the chosen Typeface in
 * EnGlobalInfo.instance.currentFont and then starts CreateActivity. onViewCreated loads fontsData
 * from asset files. The nested EnFontAdapter shows each entry as a row whose label is the display
 * name, drawn in that name's own typeface, and it reuses rows through EnFontViewHolder. Row
 * positions are turned into map keys with keys.elementAt, so the adapter and onItemClick stay in
 * step only because both read the same insertion-ordered map. onAttach requires the host to
 * implement OnFragmentInteractionListener.
 */
package com.welvobex.enhandwriting

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

class HomeFragment : Fragment(), AdapterView.OnItemClickListener{

    private var listener: OnFragmentInteractionListener? = null
    /**
     * Maps display name to typeface; it stays empty until onViewCreated replaces it, and
     * onItemClick depends on it being filled.
     */
    var fontsData = mutableMapOf<String, Typeface>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fontListView = view.findViewById<ListView>(R.id.fontListView)
        // Every createFromAsset call reads its font file from assets right here, and a missing
        // file makes it throw; context!! throws if the fragment is detached.
        fontsData = mutableMapOf<String, Typeface>(
            "Amapola"  to Typeface.createFromAsset(context!!.assets, "Amapola Normal.ttf"),
            "Amaza"    to Typeface.createFromAsset(context!!.assets, "AMAZR.TTF"),
            "Allura"   to Typeface.createFromAsset(context!!.assets, "Allura-Regular.otf"),
            "Aslang Bary" to Typeface.createFromAsset(context!!.assets, "aslang_bary.otf"),
            "Cedarville Cursive" to Typeface.createFromAsset(context!!.assets, "CedarvilleCursive-Regular.ttf"),
            "Dancing Script" to Typeface.createFromAsset(context!!.assets, "DancingScript-VariableFont-wght.ttf"),
            "Rochester"  to Typeface.createFromAsset(context!!.assets, "Rochester-Regular.ttf"),
            "HaikusScript"      to Typeface.createFromAsset(context!!.assets, "HaikusScript.ttf"),
            "HaloHandletter"      to Typeface.createFromAsset(context!!.assets, "HaloHandletter.ttf"),
            "Journal"      to Typeface.createFromAsset(context!!.assets, "Journal.ttf"),
            "QuilineScriptThin"         to Typeface.createFromAsset(context!!.assets, "QuilineScriptThin.ttf"),
            "Sacramento"   to Typeface.createFromAsset(context!!.assets, "Sacramento-Regular.ttf")
        )
        // The adapter gets this same map instance, so its row order matches the lookup in
        // onItemClick.
        val adapter = EnFontAdapter(fontsData, context!!)
        fontListView.adapter = adapter
        fontListView.onItemClickListener = this

    }


    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The position indexes the key insertion order; for example, position 2 gives "Allura".
        val clickedFontName = fontsData.keys.elementAt(position)
        val intent = Intent(context, CreateActivity::class.java)
        // The font is passed through the shared singleton, not the intent, so it must be set
        // before startActivity.
        EnGlobalInfo.instance.currentFont = fontsData[clickedFontName]
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Throwing here makes a host that lacks the interface fail as soon as the fragment
            // attaches.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    interface OnFragmentInteractionListener {

    }

    /**
     * Caches the row's TextView so reused rows skip the findViewById lookup.
     */
    class EnFontViewHolder constructor(var viewItem: View) {
        var typeTv: TextView

        init {
            typeTv = viewItem.findViewById(R.id.fontTv)
        }
    }

    class EnFontAdapter constructor (var list: MutableMap<String, Typeface>, var ctx: Context)
        : BaseAdapter() {

        /* reuse the recycled row view when available */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: EnFontViewHolder

            if(convertView==null) {
                view = View.inflate(ctx, R.layout.grid_item, null)
                holder = EnFontViewHolder(view)
                view.tag = holder// memory optimize
            } else {
                view = convertView
                // A reused row always carries its holder in tag, because tag is set on every
                // inflate.
                holder = view.tag as EnFontViewHolder
            }

            // set data
            holder.typeTv.typeface = list[list.keys.elementAt(position)]
            holder.typeTv.text = list.keys.elementAt(position)

            return view
        }

        override fun getItem(position: Int): Any {
            // Returns the display name, not the Typeface.
            return list.keys.elementAt(position)
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position.
            return position.toLong()
        }

        override fun getCount(): Int {
            return list.size
        }

    }

}
