/*
 * Loads user avatars into ImageViews with Glide, always using the default avatar as placeholder
 * and error image. A weekly-changing signature forces cached avatars to refresh once per week.
 * GlideDynamicAvatarUrl narrows the disk/memory cache key to the URL path plus its "v" query
 * parameter, so other query parts don't create separate cache entries.
 */
package cn.valvatro.cdam.helper

import android.app.Activity
import android.net.Uri
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.widget.ImageView
import cn.valvatro.cdam.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

object GlideAvatarHelper {
    /**
     * A null or empty url sets the default drawable without Glide. If both hosts are null, nothing
     * is done and the view keeps its old image. When both are given, the fragment's lifecycle is
     * used.
     */
    fun loadAvatar(fragment: Fragment? = null, activity: Activity? = null, url: String?, iv: ImageView) {
        if (TextUtils.isEmpty(url)) {
            iv.setImageResource(R.drawable.ic_avatar_default)
        } else {
            if (fragment == null && activity == null) return
            var requestManager: RequestManager? = null
            if (fragment != null) {
                requestManager = Glide.with(fragment)
            } else if (activity != null) {
                requestManager = Glide.with(activity)
            }
            requestManager?.let {
                it.load(GlideDynamicAvatarUrl(url!!))
                        .apply(RequestOptions.signatureOf(ObjectKey(imageVersion)))
                        .apply(RequestOptions.placeholderOf(R.drawable.ic_avatar_default))
                        .apply(RequestOptions.errorOf(R.drawable.ic_avatar_default))
                        .into(iv)
            }
        }
    }

    // Changes once a week, so cached avatars are reloaded weekly
    private val imageVersion: Long
        get() = System.currentTimeMillis() / (7 * 24 * 60 * 60 * 1000)


    class GlideDynamicAvatarUrl : GlideUrl {
        private val dynamicUrl: String

        constructor(url: String) : super(url) {
            this.dynamicUrl = url
        }

        // Keyed by path and the "v" parameter only, so other query parts don't split the cache
        override fun getCacheKey(): String {
            val uri = Uri.parse(this.dynamicUrl)
            // For "/a/b.png?v=3&t=9" the key is "/a/b.png3"; a missing "v" parameter appends
            // "null".
            return uri.path + uri.getQueryParameter("v")
        }

        // Returns GlideUrl's own cache key, which is the full URL, not the reduced key above.
        override fun toString(): String {
            return super.getCacheKey()
        }
    }
}
