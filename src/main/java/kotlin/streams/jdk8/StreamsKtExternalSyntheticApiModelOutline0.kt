package kotlin.streams.jdk8

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

/* synthetic */ object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    /**
     * Routes the lookup through a single static call so the ClassValue type is only touched here.
     * ClassValue.get computes and caches the value for the class on first use, then returns that
     * same value for it. The kotlinx caches (ClassValueCtorCache, ClassValueCache and
     * ClassValueParametrizedCache) hand in anonymous ClassValue subclasses that Kotlin cannot name,
     * so one overload takes their public supertype.
     */
    @JvmStatic
    /* synthetic */ fun m(classValue: ClassValue<*>, c: Class<*>): Any? {
        return classValue.get(c)
    }

    /**
     * Intentionally empty; callers rely only on the call existing.
     */
    @JvmStatic
    /* synthetic */ fun m() {
    }

    /**
     * Any of file, other or reason may be null, and the exception accepts that.
     */
    @JvmStatic
    /* synthetic */ fun m(file: String?, other: String?, reason: String?): FileSystemException {
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    /* synthetic */ fun m_2(file: String?, other: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, other, reason)
    }
}
