// Stand-in for Expo modules core, which is served only as Gradle/CMake source bound to the JS
// engine and so cannot be built or run here. Only the members this module calls are present.
package expo.modules.kotlin

import android.content.Context

/** What a module sees of its app: the React context, set by the host and cleared when it is gone. */
class AppContext(var reactContext: Context?)
