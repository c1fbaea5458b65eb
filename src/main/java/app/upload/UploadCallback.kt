package app.upload

/** Result of one RecordUploader.upload: 200 on success, else an error code and message. */
interface UploadCallback {
    fun onResult(code: Int, msg: String)
}
