/*
 * Pairs a source class and a target class with the function that converts between them. All three
 * are fixed at construction and are only read back through the getters.
 */
package de.priverel.license;

import java.util.function.Function;

public class InternalMapper<From,To> {

	private final Class<? extends From> from;
	private final Class<? extends To> to;
	private final Function<From,To> mapper;
	
	
	public Class<? extends From> getFrom() {
		return from;
	}

	public Class<? extends To> getTo() {
		return to;
	}

	public Function<From,To> getMapper() {
		return mapper;
	}

	public InternalMapper(Class<? extends From> from, Class<? extends To> to, Function<From,To> mapper) {
		this.from = from;
		this.to = to;
		this.mapper = mapper;
	}
}
