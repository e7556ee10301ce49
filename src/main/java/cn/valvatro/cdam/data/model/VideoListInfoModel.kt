/*
 * Reply of getVideoList; unlike the other lists, items is non-null here.
 */
package cn.valvatro.cdam.data.model

data class VideoListInfoModel(val result: ResultModel) {

    data class ResultModel(
            val items: List<VideoLIstSingleModel>,
            val page: PageModel)
}
