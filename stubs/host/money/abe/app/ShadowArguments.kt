// Stand-in for React Native's native maps: Arguments.createMap() makes a WritableNativeMap, whose
// native library cannot load on a JVM, so under Robolectric it makes a JavaOnlyMap instead.
package money.abe.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
