/*
 * RecyclerView adapter over a public list of image URIs, which the owner edits in place and then
 * notifies; each row is a single ImageView inflated from item_image_display.
 */
package cn.valvatro.cdam.feature.purchase

import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.dialog.DialogHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Read-only images of a submitted proof; a tap previews all of them from the tapped one.
 */
class ImageDisplayAdapter(
    private val activity: FragmentActivity,
    val data: ArrayList<Uri>
) : RecyclerView.Adapter<ImageDisplayAdapter.ViewHolder>() {

    class ViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image_display, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Glide loads each image at a fixed 600 by 600 target size, whatever the view measures.
        Glide.with(holder.image).load(data[position])
            .apply(RequestOptions.overrideOf(600, 600))
            .into(holder.image)
        holder.image.setOnClickListener {
            // The preview gets a copy of the whole list taken at tap time and opens at this row's
            // position.
            DialogHelper.previewImages(activity, data.toTypedArray(), position)
        }
    }
}
