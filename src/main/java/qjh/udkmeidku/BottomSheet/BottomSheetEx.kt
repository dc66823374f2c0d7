/*
 * Shows a bottom sheet with two options, reports the tapped one to the hosting context, then
 * closes. onAttach captures the host as the listener before the view is built. Each click passes
 * OPEN_GALLERY or REMOVE_PROFILE_IMAGE to onOptionClick.
 */
package qjh.udkmeidku.BottomSheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import qjh.udkmeidku.R

private const val ARG_PARAM1: String = "param1"
private const val ARG_PARAM2: String = "param2"

class BottomSheetEx : BottomSheetDialogFragment() {
    private var mBottomSheetListener: BottomSheetListener? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(
            R.layout.fragment_bottom_sheet_ex, container,
            false
        )
        v.findViewById<TextView>(R.id.btm_gallery).setOnClickListener {
            // The listener is non-null here because onAttach runs before onCreateView and throws
            // if the host lacks the interface.
            mBottomSheetListener!!.onOptionClick(OPEN_GALLERY)
            dismiss()
        }
        v.findViewById<TextView>(R.id.btm_remove).setOnClickListener {
            mBottomSheetListener!!.onOptionClick(REMOVE_PROFILE_IMAGE)
            dismiss()
        }
        return v
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mBottomSheetListener = context as BottomSheetListener
        } catch (e: ClassCastException) {
            // Rethrows with the context's description as the message, so a host without
            // BottomSheetListener fails as soon as it attaches.
            throw ClassCastException(context.toString())
        }
    }

    interface BottomSheetListener {
        fun onOptionClick(index: Int)
    }

    companion object {
        var REMOVE_PROFILE_IMAGE = 1
            private set
        val OPEN_GALLERY = 0
    }
}
