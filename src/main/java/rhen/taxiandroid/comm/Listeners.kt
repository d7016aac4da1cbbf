/*
 * Plain callback list. Removal matches by equality, so pass the same lambda instance that was
 * added.
 */
package rhen.taxiandroid.comm

class Listeners<T> {
    private val listeners = ArrayList<(T) -> Unit>()
    
    fun addListener(callback: (T) -> Unit) {
        listeners.add(callback)
    }
    
    fun dispatch(o: T) {
        for (l in listeners) {
            l(o)
        }
    }
    
    fun removeListener(callback: (T) -> Unit) {
        listeners.remove(callback)
    }
}
