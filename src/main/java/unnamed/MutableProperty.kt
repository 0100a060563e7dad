package unnamed

/**
 * Represents a mutable property.
 */
interface MutableProperty<out D> : MutablePropertyBase<D>, KProperty<D> {
    /** Represents a setter of a mutable property. */
    interface Setter<in R> : PropertyAccessor<R>, (R) -> Unit {}

    /** Returns the setter of this mutable property. */
    val setter: Setter<*>
}
