/*
 * Timeout signal with no message or cause, identified only by its type.
 */
package rhen.taxiandroid.comm

class TimeoutException: Exception {
    constructor(): super()
}
