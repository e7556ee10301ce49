package cn.valvatro.cdam.data.model

/**
 * fund is null for a video not tied to a fund; publishDate is epoch millis as a string, and
 * videoExtId the id the video page plays.
 */
data class VideoModel(
        val fund: FundModel?,
        val title: String,
        val speaker: String,
        val position: String?,
        val publishDate: String,
        val videoLength: String,
        val videoPassword: String?,
        val videoExtId: String)
