package rhen.taxiandroid.protocol

class PredvarOrderCountRecord(
        val idxDistrict: Int,
        val count: Int) {
    companion object {
        private const val DISTRICT_IDX = "PREDVAR_DISTRICT_IDX"
        private const val PREDVAR_ORDER_COUNT = "PREDVAR_ORDER_COUNT"

        /**
         * Считывание из массива данных.
         * @param in_ - откуда считывание.
         * @param j - номер в списке ( при их перечислении ).
         * @return считанная запись.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): PredvarOrderCountRecord {
            // Missing keys read as 0 for both district index and count.
            val idxDistrict = in_.getInt(DISTRICT_IDX + "_" + j, 0)
            val count = in_.getInt(PREDVAR_ORDER_COUNT + "_" + j, 0)
            return PredvarOrderCountRecord(idxDistrict, count)
        }

        /**
         * @param out_ - куда сохранение.
         * @param j - номер в списке ( при их перечислении ).
         * @param t - запись.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: PredvarOrderCountRecord?) {
            try {

                // A null record writes nothing, so the reader later sees zeros for index j.
                if (t == null)
                    return

                out_.putInt(DISTRICT_IDX + "_" + j, t.idxDistrict)
                out_.putInt(PREDVAR_ORDER_COUNT + "_" + j, t.count)
            } catch (ex: Exception) {
                // Errors are only printed, so a partial write may leave the district key without
                // its count.
                ex.printStackTrace()
            }

        }
    }
}
