package de.priverel.license;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Converts a value whose class is not assignable to a descriptor's type, so that the text a
 * license was read from can be handed to {@link License#addProperty(String, Object)} and still be
 * stored, and signed, as the declared type. A conversion is looked up by its exact class pair.
 */
public class Mapper {

	/**
	 * Boolean.valueOf never fails, so "yes" is stored as false.
	 */
	private static final List<InternalMapper<?, ?>> MAPPERS = Arrays.asList(
			new InternalMapper<>(String.class, Integer.class, Integer::valueOf),
			new InternalMapper<>(String.class, Long.class, Long::valueOf),
			new InternalMapper<>(String.class, Boolean.class, Boolean::valueOf),
			new InternalMapper<>(String.class, LocalDate.class, LocalDate::parse));

	/**Whether a conversion exists from one class to another
	 * @param from Class of the value
	 * @param to Class the value should be converted to
	 * @return true if {@link #mapToClass(Object, Class)} can convert a value of class from to class to
	 */
	public static boolean canMap(Class<?> from, Class<?> to) {
		// Exact class pairs only, so an Integer given for a Long descriptor has no conversion.
		return MAPPERS.stream().anyMatch(m -> m.getFrom() == from && m.getTo() == to);
	}

	/**Convert a value to another class
	 * @param value Value to convert; there must be a conversion for its class, see {@link #canMap(Class, Class)}
	 * @param to Class the value is converted to
	 * @return The converted value
	 */
	@SuppressWarnings("unchecked")
	public static <T> T mapToClass(Object value, Class<T> to) {
		// A null value throws NullPointerException and a missing conversion throws
		// NoSuchElementException; parse errors pass through, such as NumberFormatException for
		// "many".
		return MAPPERS.stream()
				.filter(m -> m.getFrom() == value.getClass() && m.getTo() == to)
				.map(m -> ((Function<Object, T>) m.getMapper()).apply(value))
				.findFirst()
				.get();
	}
}
