/*
 * Response body of the harvest call. In JSON the server descriptor may also be named acre. The
 * one-argument constructor, which createErrorResult finds by reflection, fills in an empty-uid
 * descriptor, count 0, no entries and an empty message.
 */
package org.calnevan.springbidib.rest;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.Set;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;

public record QuoteHarvester(
        @JsonAlias("acre") CalnevanDescriptor2 serverDescriptor, //
        CalnevanResultSumming summing, //
        Integer count, //
        Set<CalnevanNodeTabEntry> nodeTab, //
        String message //
) implements CalnevanRestQuote {

	/**
	 * Constructor with single summing only.
	 * 
	 * @param summing
	 */
	public QuoteHarvester(CalnevanResultSumming summing) {
		this(new CalnevanDescriptor2(""), summing, 0, Set.of(), "");
	}
}
