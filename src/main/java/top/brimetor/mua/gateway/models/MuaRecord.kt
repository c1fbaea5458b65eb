/*
 * Holds one record as Gson reads it from JSON with capitalised keys. Properties are matched by
 * their @SerializedName strings, so changing an annotation string changes which key fills that
 * property.
 */
package top.brimetor.mua.gateway.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Only button is declared nullable. Gson fills fields by reflection and does not check Kotlin
 * nullability, so a missing key still leaves a non-null String property holding null.
 */
@Keep
data class MuaRecord(
    @SerializedName("Address")
    val address: String,
    @SerializedName("Avatar")
    val avatar: String,
    @SerializedName("CreatedAt")
    val createdAt: String,
    @SerializedName("ID")
    val iD: Int,
    @SerializedName("Img")
    val img: String,
    @SerializedName("IsRead")
    val isRead: Int,
    @SerializedName("IsReply")
    val isReply: Int,
    @SerializedName("MuaID")
    val muaID: Int,
    @SerializedName("MuaType")
    val muaType: Int,
    @SerializedName("Name")
    val name: String,
    @SerializedName("NickName")
    val nickName: String,
    @SerializedName("Options")
    val options: String,
    @SerializedName("Pag")
    val pag: String,
    @SerializedName("Question")
    val question: String,
    @SerializedName("ReceiveOption")
    val receiveOption: Int,
    @SerializedName("SendOption")
    val sendOption: Int,
    @SerializedName("Status")
    val status: Int,
    @SerializedName("Text")
    val text: String,
    @SerializedName("Button")
    val button: String?,
    @SerializedName("UserID")
    val userID: Int,
    @SerializedName("AppV")
    val appV: Int
)
