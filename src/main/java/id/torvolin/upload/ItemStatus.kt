package id.torvolin.upload

/** Where an item of the upload queue stands. */
enum class ItemStatus { Queued, Uploading, Done, Failed }
