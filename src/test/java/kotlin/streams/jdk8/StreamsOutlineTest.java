/*
 * Tests that the static m helpers of StreamsKt$$ExternalSyntheticApiModelOutline0 act like
 * ClassValue.get and the file-system exception constructors. The first test reads a ClassValue,
 * which should compute one value per class. The others build exceptions from a file, another file
 * and a reason.
 */
package kotlin.streams.jdk8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class StreamsOutlineTest {
    @Test
    public void classValueIsComputedOncePerClass() {
        // Counts computeValue runs. String twice and then Integer once gives two runs, because the
        // second String lookup comes from the ClassValue's cache.
        AtomicInteger computed = new AtomicInteger();
        ClassValue<Object> cache = new ClassValue<Object>() {
            @Override
            protected Object computeValue(Class<?> type) {
                computed.incrementAndGet();
                return new Object();
            }
        };

        Object first = StreamsKt$$ExternalSyntheticApiModelOutline0.m(cache, String.class);
        assertSame(first, StreamsKt$$ExternalSyntheticApiModelOutline0.m(cache, String.class));
        assertNotSame(first, StreamsKt$$ExternalSyntheticApiModelOutline0.m(cache, Integer.class));
        assertEquals(2, computed.get());
    }

    @Test
    public void exceptionFactoriesKeepFileOtherAndReason() {
        FileSystemException e = StreamsKt$$ExternalSyntheticApiModelOutline0.m("a", "b", "busy");
        assertEquals("a", e.getFile());
        assertEquals("b", e.getOtherFile());
        assertEquals("busy", e.getReason());

        // m_2 builds a NoSuchFileException, and its null reason stays null.
        NoSuchFileException missing = StreamsKt$$ExternalSyntheticApiModelOutline0.m_2("a", null, null);
        assertEquals("a", missing.getFile());
        assertEquals(null, missing.getReason());
    }
}
