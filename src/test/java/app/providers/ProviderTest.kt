/*
 * Checks that Provider's instance is not DefaultProvider and that Provider.compute matches the
 * platform factory's result, which returns 7 for 7.
 */
package app.providers

import app.platform.ProviderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class ProviderTest {
  @Test
  fun computeGoesThroughThePlatformInstance() {
    assertNotSame(Provider.DefaultProvider, Provider.getInstance())
    assertEquals(ProviderFactory.create().compute(7), Provider.compute(7))
  }
}
