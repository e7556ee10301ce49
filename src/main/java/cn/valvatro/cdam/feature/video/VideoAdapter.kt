/*
 * ListView adapter that keeps video items in memory: setData replaces them, addData appends
 * another page, clearData empties the list, and each change refreshes the view once.
 */
package cn.valvatro.cdam.feature.video

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.data.model.VideoLIstSingleModel
import cn.valvatro.cdam.data.model.VideoListInfoModel

/**
 * Video list rows show the title.
 */
class VideoAdapter(context: Context?) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val items = mutableListOf<VideoLIstSingleModel>()

    fun setData(data: VideoListInfoModel) {
        // Clears without notifying; addData notifies once after appending.
        items.clear()
        addData(data)
    }

    fun addData(data: VideoListInfoModel) {
        items.addAll(data.result.items)
        notifyDataSetChanged()
    }

    fun clearData() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * Row ids are the video ids, not positions.
     */
    override fun getItemId(position: Int) = items[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row hides its description once and recycled rows keep that, so only the title is
        // set per position.
        val view = convertView ?: inflater.inflate(R.layout.item_text_row, parent, false).apply {
            findViewById<View>(R.id.tv_row_desc).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.tv_row_title).text = items[position].title
        return view
    }
}
