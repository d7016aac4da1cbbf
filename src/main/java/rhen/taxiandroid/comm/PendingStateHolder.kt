/*
 * One-slot mailbox for a pending state, where a newer set overwrites one not yet taken.
 */
package rhen.taxiandroid.comm

class PendingStateHolder {

    private var pendingState: PendingState? = null
    
    fun take(): PendingState? {
        var ps: PendingState?
        synchronized(this) {
            // Read and cleared under one lock, so each stored state reaches only one taker.
            ps = pendingState
            pendingState = null
        }
        return ps
    }
    
    fun isEmpty(): Boolean {
        return pendingState == null
    }
    
    fun setPendingState(pendingState: PendingState) {
        synchronized(this) { this.pendingState = pendingState }
    }
}
