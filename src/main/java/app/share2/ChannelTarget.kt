package app.share2

/** 渠道分享 Intent 的目标应用包名. */
data class ChannelTarget(val packageName: String)
