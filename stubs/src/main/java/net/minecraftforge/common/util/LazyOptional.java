// Stand-in for net.minecraftforge.common.util.LazyOptional (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);
    private final T value;

    private LazyOptional(T value) { this.value = value; }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() { return (LazyOptional<T>) EMPTY; }
    /**
     * Takes the value itself, not Forge's lazy supplier; null gives an empty optional.
     */
    public static <T> LazyOptional<T> of(T value) { return new LazyOptional<>(value); }

    public boolean isPresent() { return value != null; }
    public T orElse(T other) { return value != null ? value : other; }
    public void ifPresent(NonNullConsumer<? super T> consumer) {
        if (value != null) consumer.accept(value);
    }
}
