package unnamed

import java.io.Serializable

/**
 * The base class for the object representing lambda that is called with a particular number of arguments ([arity]).
 */
public abstract class Lambda<out R>(public val arity: Int) : FunctionType<R>, Serializable {

    /**
     * Rendering is delegated to Reflection.renderLambdaToString for every subclass.
     */
    public override fun toString(): String = Reflection.renderLambdaToString(this)
}
