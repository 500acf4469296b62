// Stand-in for Expo modules core, which is served only as Gradle/CMake source bound to the JS
// engine and so cannot be built or run here. Only the members this module calls are present.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : Exception("The React context has been lost")
}
