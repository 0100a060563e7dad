/*
 * KClass wrapper around a Java Class. Equality and hash go through ry.b, and annotations throws
 * KotlinReflectionNotAvailableError.
 */
package unnamed

class ClassReferenceImpl(private val jClass: Class<*>):KClass<Any>,ClassHolder{

    override fun getJClass(): Class<*>? {
        return jClass
    }

    fun throwNotAvailable(): Nothing {
        throw KotlinReflectionNotAvailableError()
    }

    override fun equals(other: Any?) =
        other is ClassReferenceImpl && ry.b(this) == ry.b(other)

    override val annotations: List<Annotation>
        get() = throwNotAvailable()

    override fun hashCode() = ry.b(this).hashCode()

    override fun toString() = "$jClass (Kotlin reflection is not available)"
}
