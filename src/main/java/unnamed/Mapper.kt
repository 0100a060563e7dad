/*
 * Abstract base for converting one value into another, with nulls allowed.
 */
package unnamed

abstract class Mapper {
    abstract fun transform(value: Any?): Any?
}
