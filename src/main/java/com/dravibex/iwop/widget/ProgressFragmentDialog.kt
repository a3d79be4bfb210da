package com.dravibex.iwop.widget

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dravibex.iwop.R

class ProgressFragmentDialog : DialogFragment() {

    fun setOptions() {

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout takes the container's layout params but is not attached; the caller adds it.
        return inflater?.inflate(R.layout.dialog_progress, container, false)
    }
}
