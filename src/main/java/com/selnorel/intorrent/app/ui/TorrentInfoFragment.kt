package com.selnorel.intorrent.app.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.permission.FormatUtils
import app.torrent.model.MetaInfoHolder
import app.torrent.source.MetaInfoSource
import app.status.TorrentMetaInfo
import com.selnorel.intorrent.app.R
import kotlinx.android.synthetic.main.fragment_torrent_info.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG = "TorrentInfoFragment"
private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [TorrentInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TorrentInfoFragment : Fragment() {

    /**
     * Fills the views from one meta info snapshot; called once the view exists and again on every
     * bus update.
     */
    private fun showTorrentInfo(metaInfo: TorrentMetaInfo) {
        tvName.text = metaInfo.name
        metaInfo.name?.let {
            tvName.text = it
        }
        tvSize.text = FormatUtils.formatSize(metaInfo.size)
        metaInfo.savePath?.let {
            tvPath.text = it
        }
        // The waiting indicator is hidden only for a paused torrent; otherwise its visibility is
        // left as it was.
        if (metaInfo.paused) {
            llWaitingMeta.visibility = View.INVISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host activity must implement MetaInfoSource, or this cast throws. It supplies the
        // current state, and later changes arrive through onMessageEvent.
        showTorrentInfo((activity as MetaInfoSource).getMetaInfo())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts until onDestroy, where it is paired with unregister.
        EventBus.getDefault().register(this)
        arguments?.let {
            param1 = requireArguments().getString(ARG_PARAM1)
        }
    }

    /**
     * MAIN delivery lets the handler touch views directly. Without a view (registered from onCreate
     * to onDestroy) it does nothing; onViewCreated reads the current state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MetaInfoHolder) {
        if (view != null) showTorrentInfo(event.metaInfo)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView $param1")
        val v = inflater.inflate(R.layout.fragment_torrent_info, container, false)
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        // Shared by all instances of this fragment.
        private var param1: String? = null

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment TorrentInfoFragment.
         */
        // TODO: Rename and change types and number of parameters
        fun newInstance(param1: String) =
            TorrentInfoFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }
}
