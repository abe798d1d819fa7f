/*
 * Thin wrapper over java.util.logging with loggers named by the class's qualified name; the lambda
 * overload builds its message only when INFO is enabled.
 */
package fleet.util.logging

import java.util.function.Supplier
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  fun info(message: String) = logger.info(message)
  fun info(message: () -> String) = logger.info(Supplier(message))
  fun warn(t: Throwable) = logger.log(Level.WARNING, t.message, t)
}

object KLoggers {
  fun logger(owner: KClass<*>) = KLogger(Logger.getLogger(owner.qualifiedName))
}
