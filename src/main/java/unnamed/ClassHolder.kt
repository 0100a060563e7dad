/*
 * Interface extending h00 that exposes a possibly null Java Class.
 */
package unnamed

interface ClassHolder : h00 {
    fun getJClass(): Class<*>?
}
