/*
 * Inflates the main layout with no parent and binds its progress bar, group tab row and server
 * list.
 */
package com.belvetec.ang.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.RadioGroup
import androidx.core.widget.ContentLoadingProgressBar
import com.belvetec.ang.R

class ActivityMainBinding(val root: View) {
    /**
     * requireViewById throws when an id is absent, so a mismatched layout fails here.
     */
    val pbWaiting: ContentLoadingProgressBar = root.requireViewById(R.id.pb_waiting)
    val groupTabs: RadioGroup = root.requireViewById(R.id.group_tabs)
    val serverList: ListView = root.requireViewById(R.id.server_list)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}
