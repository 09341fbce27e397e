/*
 * Holds a value that may be absent: of rejects null, ofNullable turns null into the empty holder,
 * and ifPresent runs the Consumer only when a value is held. The value can't be read any other
 * way.
 */
package com.sellalin.common.locale;

public class Optional<T> {
	private T value;

    private Optional() {
    	this.value = null;
    }

    private Optional(T value) {
    	if (value == null) {
    		throw new NullPointerException("Constructor value can't be null");
    	}
    	this.value = value;
    }

    public static<T> Optional<T> empty() {
    	return new Optional<T>();
    }

    public static <T> Optional<T> of(T value) {
    	return new Optional<T>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
    	return (value != null) ? of(value) : empty();
    }

    public void ifPresent(Consumer<T> consumer) {
    	T value = this.value;
        if (value != null) {
            consumer.apply(value);
        }
    }

    public interface Consumer<T> {
        void apply(T t);
    }
}
