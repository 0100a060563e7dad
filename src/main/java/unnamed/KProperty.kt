package unnamed

/**
 * Represents a property.
 */
interface KProperty<out D> : CallableMember<D> {
    /** Returns `true` if this property has a `lateinit` modifier, `false` otherwise. */
    val isLateinit: Boolean

    /** Returns `true` if this property has a `const` modifier, `false` otherwise. */
    val isConst: Boolean

    /**
     * Extends only CallableMember and adds no members of its own.
     */
    interface Delegate<out D> : CallableMember<D>
}
