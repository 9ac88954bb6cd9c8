/*
 * Checks that each EngineProvider get returns a separate started engine with its own renderer,
 * while both renderers share the transport from the provider's one builder configuration. It also
 * checks that a renderer has resources and starts out enabled.
 */
package app.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineProviderTest {
    @Test
    public void eachGetStartsANewEngineOnTheSharedBuilder() {
        EngineProvider provider = new EngineProvider(RuntimeEnvironment.getApplication(), new EngineOptions());
        Engine first = provider.get();
        Engine second = provider.get();
        assertNotSame(first, second);
        // Both engines are already started when get returns them.
        assertTrue(first.isStarted() && second.isStarted());
        assertNotSame(first.getRenderer(), second.getRenderer());
        // Both renderers were built from the one configuration the provider gave its builder.
        assertSame(first.getRenderer().transport, second.getRenderer().transport);
        assertNotNull(first.getRenderer().resources);
        assertTrue(first.getRenderer().isEnabled());
    }
}
