// Stand-in for Expo modules core, which is served only as Gradle/CMake source bound to the JS
// engine and so cannot be built or run here. It keeps the members this module calls, and for the
// host's side the built definition: its name, constants and OnCreate hook, and a call by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Handed in by the host before the definition is read. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  private val constants: Map<String, () -> Any?>,
  val onCreate: (() -> Unit)?,
  private val asyncFunctions: Map<String, (List<Any?>) -> Any?>,
) {
  /** The constants as JS reads them, each evaluated at the time it is read. */
  fun constants(): Map<String, Any?> = constants.mapValues { it.value() }

  /**
   * Calls an async function with its arguments as the JS bridge hands them (strings, numbers as
   * Double); a rejection is thrown, and a function that returns nothing resolves to null.
   */
  fun call(name: String, vararg args: Any?): Any? {
    val function = asyncFunctions[name] ?: throw IllegalArgumentException("No function '$name'")
    return function(args.toList()).takeUnless { it == Unit }
  }
}

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val constants = LinkedHashMap<String, () -> Any?>()
  private var onCreate: (() -> Unit)? = null
  @PublishedApi internal val asyncFunctions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { args ->
      arity(name, args, 0)
      body()
    }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    // Arguments are only cast to the declared type, with none of the conversion Expo's argument
    // converters do, so a JS number reaches a Double parameter, but an Int parameter would fail
    // with ClassCastException.
    asyncFunctions[name] = { args -> body(arity(name, args, 1)[0] as P0) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> Any?,
  ) {
    asyncFunctions[name] = { args ->
      val (p0, p1) = arity(name, args, 2)
      body(p0 as P0, p1 as P1)
    }
  }

  @PublishedApi
  internal fun arity(name: String, args: List<Any?>, count: Int): List<Any?> {
    require(args.size == count) { "$name takes $count arguments, got ${args.size}" }
    return args
  }

  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "A module needs a Name" }, constants, onCreate, asyncFunctions,
  )
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
