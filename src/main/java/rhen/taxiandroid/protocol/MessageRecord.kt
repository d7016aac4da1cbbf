/*
 * Stores one chat message and copies it to and from a MapDataWrapper. Each field goes under its
 * own key with the record's index appended, so several messages can share one wrapper.
 */
package rhen.taxiandroid.protocol

import java.util.Date

data class MessageRecord(
    val idx: Int,
    val msgDate: String,
    val title: String,
    val body: String,
    val date: Date,
    val senderType: Int
) {
    companion object {
        /**
         * Values for senderType.
         */
        val TYPE_SENDER_DISPATHER = 1
        val TYPE_SENDER_DRIVER = 2

        private val PARAM_IDX = "idx"
        private val PARAM_MSG_DATE = "msgDate"
        private val PARAM_TITLE = "title"
        private val PARAM_BODY = "body"
        private val PARAM_DATE = "date"
        private val PARAM_SENDER_TYPE = "senderType"

        /**
         * Missing keys fall back to defaults: idx -1, empty strings, the current time for date,
         * and a dispatcher sender. For index 3, the title is read from key title3.
         */
        fun read(content: MapDataWrapper, index: Int) =
            MessageRecord(
                content.getInt(PARAM_IDX + index, -1),
                content.getString(PARAM_MSG_DATE + index, ""),
                content.getString(PARAM_TITLE + index, ""),
                content.getString(PARAM_BODY + index, ""),
                content.getDateTime(PARAM_DATE + index, Date()),
                content.getInt(PARAM_SENDER_TYPE + index, TYPE_SENDER_DISPATHER)
            )

        /**
         * Uses the same key names and index suffix as read, so read at the same index finds every
         * field.
         */
        fun write(content: MapDataWrapper, index: Int, msg: MessageRecord) {
            content.putInt(PARAM_IDX + index, msg.idx)
            content.putString(PARAM_MSG_DATE + index, msg.msgDate)
            content.putString(PARAM_TITLE + index, msg.title)
            content.putString(PARAM_BODY + index, msg.body)
            content.putDateTime(PARAM_DATE + index, msg.date)
            content.putInt(PARAM_SENDER_TYPE + index, msg.senderType)
        }
    }
}
