/*
 * Unchecked exception that can be built without a message or with a nullable one.
 */
package unnamed

class StateException : RuntimeException {
  constructor() : super()

  constructor(message: kotlin.String?) : super(message)

}
