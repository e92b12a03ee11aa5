package app.integrity;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/** Crea el conjunto vacío de hashes para un tamaño de archivo. */
public final class HashSetCreator implements Function<Long, Set<String>> {

    @Override
    public final Set<String> apply(Long size) {
        // The size is ignored. Each call returns a new, empty, mutable set.
        return new HashSet<>();
    }

}
