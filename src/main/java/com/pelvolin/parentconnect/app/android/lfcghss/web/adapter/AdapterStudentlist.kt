/*
 * Shows a fixed list of students as plain text rows, with no click handling.
 */
package com.pelvolin.parentconnect.app.android.lfcghss.web.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvolin.parentconnect.app.android.lfcghss.R
import com.pelvolin.parentconnect.app.android.lfcghss.web.pojo.StudentListItem

/**
 * One row per student, showing the student's name.
 */
class AdapterStudentlist(private val context: Context, private val list: List<StudentListItem>) :
    RecyclerView.Adapter<AdapterStudentlist.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    /**
     * Inflates with the constructor's context instead of the parent's; the row root must be a
     * TextView for the cast to succeed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.row_student_list, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        /**
         * A null name leaves the row blank.
         */
        holder.name.text = list[position].name
    }

    override fun getItemCount() = list.size
}
