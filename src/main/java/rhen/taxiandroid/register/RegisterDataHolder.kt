/*
 * Keeps registration state in one shared object: the interface description, which must be set
 * before it is first read, the collected data under a random 30-character request id, and the
 * errors.
 */
package rhen.taxiandroid.register

import java.util.Random

import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription

object RegisterDataHolder {
    lateinit var registerInterfaceDescription: RegisterInterfaceDescription
    var registerData: RegisterData = RegisterData(getGeneratedString() , arrayListOf())
    var errors: List<RegisterError> = ArrayList()

    private fun getGeneratedString(): String {
        val random = Random()
        val sb = StringBuilder(30)
        for (i in 0 until 30) {
            if (random.nextBoolean()) {
                // nextFloat is below 1, so the offset is 0 to 25; for example 0.5 gives 97 + 13,
                // the letter 'n'.
                val letter = 97 + (random.nextFloat() * 26).toInt() // lowercase chars (a to z)
                sb.append(letter.toChar())
            } else {
                val number = random.nextInt(10) // random number between 0 to 9
                sb.append(number)
            }
        }
        return sb.toString()
    }

    /**
     * Keeps the requestId and empties only the collected elements.
     */
    fun clean() {
        registerData.elements.clear()
    }

}
