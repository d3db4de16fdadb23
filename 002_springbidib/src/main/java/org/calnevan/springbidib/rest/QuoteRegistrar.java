package org.calnevan.springbidib.rest;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;

/**
 * The register answer. The server descriptor is also read from the JSON name "register".
 */
public record QuoteRegistrar(
		@JsonAlias("register") CalnevanDescriptor2 serverDescriptor, //

		/**
		 * for detecting negative result of pairing management
		 */
		CalnevanResultSumming summing, //
		String message //
) implements CalnevanRestQuote {

	/**
	 * Constructor with single summing only.
	 * 
	 * @param summing
	 */
	public QuoteRegistrar(final CalnevanResultSumming summing) {
		// createErrorResult finds this constructor by its single parameter, so it must stay the
		// only one-argument constructor.
		this(new CalnevanDescriptor2(""), summing, "");
	}
}
