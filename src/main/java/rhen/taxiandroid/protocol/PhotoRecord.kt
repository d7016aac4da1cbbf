/*
 * Maps one photo record to and from suffixed keys in a MapDataWrapper, so several records can
 * share one map through the index j; reading and writing must use the same j and the same
 * three-state acceptance code.
 */
package rhen.taxiandroid.protocol

data class PhotoRecord(
        val hint: String,
        val isAccepted: Boolean?,
        val rejectionReason: String) {
    companion object {
        private const val PHOTORECORD_HINT = "photorecord_hint"
        private const val PHOTORECORD_IS_ACCEPTED = "photorecord_isaccepted"
        private const val PHOTORECORD_REJECTION_REASON = "photorecord_rejectionreason"

        fun readUniversalInternal(in_: MapDataWrapper, j: String): PhotoRecord {
            // Keys take the form name_j, e.g. photorecord_hint_3 for j = "3".
            val hint = in_.getString("$PHOTORECORD_HINT" + "_" + j, "")

            // 1 - принято, 2 - отклонено, иначе - не проверено
            val acceptedCode: Int = in_.getInt("$PHOTORECORD_IS_ACCEPTED" + "_" + j, 0)
            // The nullable Boolean keeps the unchecked state, and a missing key reads as 0 and so
            // becomes null.
            val accepted = when (acceptedCode) {
                1 -> true
                2 -> false
                else -> null
            }

            val rejectionReason = in_.getString("$PHOTORECORD_REJECTION_REASON" + "_" + j, "")
            return PhotoRecord(hint, accepted, rejectionReason)
        }
        /**
         * @param out_ - куда сохранение.
         * @param j - номер в списке ( при их перечислении ).
         * @param pr - запись.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, pr: PhotoRecord) {
            try {
                out_.putString("$PHOTORECORD_HINT" + "_" + j, pr.hint)

                var i = 0
                // Reverses the read mapping: null becomes 0, true becomes 1, false becomes 2.
                if (pr.isAccepted == null) i = 0 else if (pr.isAccepted) i = 1 else if (!pr.isAccepted) i = 2
                out_.putInt("$PHOTORECORD_IS_ACCEPTED" + "_" + j, i)

                out_.putString("$PHOTORECORD_REJECTION_REASON" + "_" + j, pr.rejectionReason)
            } catch (ex: Exception) {
            }

        }
    }
}
