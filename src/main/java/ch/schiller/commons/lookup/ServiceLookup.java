package ch.schiller.commons.lookup;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Process-wide registry of service instances, looked up by type; safe to use from several threads.
 */
public final class ServiceLookup {

    /**
     * Streams run on a snapshot, so lookups never see a concurrent add or remove half done.
     */
    private static final List<Object> SERVICES = new CopyOnWriteArrayList<>();

    private ServiceLookup() {
    }

    /**
     * Duplicates are kept. Adding the same instance twice needs two removes, since remove takes
     * out only the first occurrence.
     */
    public static void add(Object service) {
        SERVICES.add(service);
    }

    public static void remove(Object service) {
        SERVICES.remove(service);
    }

    public static boolean exists(Class<?> type) {
        return lookupOptional(type).isPresent();
    }

    /**
     * Fails with IllegalStateException when no instance of the type is registered.
     */
    public static <T> T lookup(Class<T> type) {
        return lookupOptional(type)
                .orElseThrow(() -> new IllegalStateException("No service registered for " + type.getName()));
    }

    public static <T> Optional<T> lookupOptional(Class<T> type) {
        // The earliest added instance wins. Subtypes match, so a subclass registered first hides a
        // later exact match.
        return SERVICES.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    /**
     * Returns a copy, so callers may add or remove services while they walk it.
     */
    public static <T> List<T> lookupAll(Class<T> type) {
        return SERVICES.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
