/*
 * Lists the chosen proof images, capped at ten, and adds a trailing add tile while fewer than ten
 * are chosen. View type 0 is an image and 1 is the add tile. The items list is shared with the
 * caller. The adapter removes entries itself and reports the removed id through clearCallback. The
 * add tile only calls addCallback, so the caller appends to items and refreshes the adapter.
 */
package cn.valvatro.cdam.feature.purchase

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.valvatro.cdam.R
import cn.valvatro.cdam.helper.dialog.DialogHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.view_asset_proof_image.view.*

class AssetProofAdapter(
    private val activity: FragmentActivity,
    val items: MutableList<ImageModel>,
    private val addCallback: () -> Unit,
    private val clearCallback: (Long) -> Unit
) : RecyclerView.Adapter<AssetProofAdapter.ViewHolder>() {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    // Slots left before the cap, for example 7 items leaves 3.
    fun getAddibleCount(): Int {
        return 10 - items.size
    }

    override fun getItemCount(): Int {
        // With 4 items the count is 5, and the last one is the add tile. At 10 items there is no
        // add tile and the count stays 10.
        return if (items.size < 10) items.size + 1 else 10
    }

    override fun getItemViewType(position: Int): Int {
        if (items.size < 10) {
            // With 4 items, positions 0 to 3 are images and position 4 is the add tile.
            return if (position < items.size) 0 else 1
        }
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = when (viewType) {
            0 -> R.layout.view_asset_proof_image
            1 -> R.layout.view_asset_proof_add
            else -> throw IllegalArgumentException("unknown view type $viewType")
        }
        val root = LayoutInflater.from(parent.context!!).inflate(layout, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                val item = items[position]
                // Each image is loaded with its size overridden to 600 by 600.
                Glide.with(holder.view).load(item.uri)
                    .apply(RequestOptions.overrideOf(600, 600))
                    .into(holder.view.civ_asset_proof.image)
                holder.view.civ_asset_proof.image.setOnClickListener {
                    // The preview gets every current uri and opens at the tapped position.
                    val uris = items.map { it.uri }.toTypedArray()
                    DialogHelper.previewImages(activity, uris, position)
                }
                holder.view.civ_asset_proof.clear.setOnClickListener {
                    // The position was captured when the view was bound. notifyDataSetChanged
                    // rebinds every row, so all listeners get fresh positions after the removal.
                    items.removeAt(position)
                    notifyDataSetChanged()
                    clearCallback(item.id)
                }
            }
            1 -> holder.view.setOnClickListener { addCallback() }
            else -> throw IllegalArgumentException("unknown view type ${getItemViewType(position)}")
        }
    }
}
