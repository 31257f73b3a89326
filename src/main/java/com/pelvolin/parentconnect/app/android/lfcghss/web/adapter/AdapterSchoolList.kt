/*
 * Binds a fixed list of schools to rows whose root view is a single TextView and reports a tapped
 * school through Callback.
 */
package com.pelvolin.parentconnect.app.android.lfcghss.web.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvolin.parentconnect.app.android.lfcghss.R
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.ListPASchoolDetailsItem

/**
 * One row per school, showing its name. A tap hands the school to the callback.
 */
class AdapterSchoolList(private val list: List<ListPASchoolDetailsItem>, private val callback: Callback) :
    RecyclerView.Adapter<AdapterSchoolList.Holder>() {

    /**
     * Implemented by the screen that shows the list; called from the row's click listener on the
     * main thread.
     */
    interface Callback {
        fun called(data: ListPASchoolDetailsItem)
    }

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    /**
     * The row layout's root must be a TextView, or this cast fails.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_school_list, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = list[position].name
        /**
         * The listener is set again on every bind, so a recycled row reports the school it now
         * shows.
         */
        holder.name.setOnClickListener { callback.called(list[position]) }
    }

    override fun getItemCount() = list.size
}
