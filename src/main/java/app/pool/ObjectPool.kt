/*
 * A fixed-capacity last-in-first-out pool backed by an array, where `size` counts the filled slots
 * from index 0. `release` pushes onto the top while there is room, and `acquire` pops the most
 * recently released object.
 */
package app.pool

import androidx.core.util.Pools

open class ObjectPool(maxSize: Int) : Pools.Pool<Any> {
    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
    }

    private val pool: Array<Any?> = arrayOfNulls(maxSize)
    private var size: Int = 0
    private fun contains(element: Any?): Boolean {
        for (i in 0..<this.size) {
            if (this.pool[i] === element) {
                return true
            }
        }
        return false
    }
    override fun release(instance: Any): Boolean {
        val res: Boolean
        val checkInPoolResult = this.contains(instance)
        if (checkInPoolResult) {
            // The check uses identity (`===`), so releasing the same instance twice throws, while
            // a distinct but equal object is accepted.
            throw IllegalStateException("Already in the pool!")
        }
        if (this.size < this.pool.size) {
            this.pool[this.size] = instance
            ++this.size
            res = true
        } else {
            // When the pool is full, the instance is not stored and false is returned; for
            // example, with maxSize 2 and two objects held.
            res = false
        }
        return res
    }
    override fun acquire(): Any? {
        var res: Any? = null
        if (this.size > 0) {
            val lastElemId = this.size - 1
            res = this.pool[lastElemId]
            // Clearing the slot means the pool no longer references the object it hands out.
            this.pool[lastElemId] = null
            --this.size
        }
        return res
    }
}
