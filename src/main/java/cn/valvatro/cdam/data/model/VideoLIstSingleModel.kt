/*
 * One entry of a video list page: its id and title.
 */
package cn.valvatro.cdam.data.model

data class VideoLIstSingleModel(
        val id: Long,
        val title: String)
