/*
 * Hands out Slot objects from a growable array, guarded by a lock on the pool. allocate grows the
 * array when it is full and scans circularly from cursor for a slot that accepts. free releases a
 * slot and resumes what freeLocked returns once the lock has been released.
 */
package app.slots

abstract class SlotPool {
    private var slots: Array<Slot?>? = null

    // Count of allocated slots. If zero, the search cursor is reset.
    private var size = 0
    private var cursor = 0

    protected fun getSlots() = slots

    protected abstract fun newSlotArray(length: Int): Array<Slot?>

    protected abstract fun createSlot(): Slot

    protected fun allocate(): Slot = synchronized(this) {
        val slots = this.slots.let {
            if (it == null) {
                newSlotArray(2).also { s -> this.slots = s }
            } else if (size >= it.size) {
                // Doubling from 2 to 4 leaves the two new cells null; they get slots lazily during
                // the search.
                it.copyOf(it.size * 2).also { s -> this.slots = s }
            } else it
        }
        var i = cursor
        var slot: Slot
        do { // Looking for non-allocated slot
            slot = slots[i] ?: createSlot().also { slots[i] = it }
            i = (i + 1).let { if (it >= slots.size) 0 else it }
        } while (!slot.tryAllocate(this@SlotPool))
        cursor = i
        size++
        slot
    }

    protected fun free(slot: Slot) =
        synchronized(this) {
            size--
            if (size == 0) cursor = 0
            slot.freeLocked(this)
        }
        .forEach { it?.resumeWith(result = Result.success(Unit)) }
}
