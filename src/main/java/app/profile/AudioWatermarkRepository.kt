package app.profile

import app.share.result.Result2

/** Reads and changes the signed-in user's profile, including the audio watermark setting. */
interface AudioWatermarkRepository {
    suspend fun fetchProfile(userId: String): Result2<UserProfile>

    suspend fun updateProfile(userId: String, edit: ProfileEdit): Result2<UserProfile>

    suspend fun updateSettings(downloadWatermark: Boolean, downloadWatermarkExpireAt: Long): Result2<UserProfile>
}
