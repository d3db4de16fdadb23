package org.calnevan.springbidib.rest;

/**
 * CalnevanRestService expects ADMITTED from the registrar and FRUITFUL from the harvester.
 * SERVER_UNAVAILABLE is also created locally when no answer arrives.
 */
public enum CalnevanResultSumming {
	ADMITTED, // QuoteRegistrar
		DECLINED,
		FRUITFUL, // QuoteHarvester
		FRUITLESS,
		ACCEPTED,
		LEAVED,
		UNPAIRED,
		PROTOCOL_ERROR,
		TIMEOUT,
		SERVER_UNAVAILABLE, // QuoteRegistrar QuoteHarvester; COULD NOT get answer after all attempts
		INTERNAL_ERROR,
		BAD_REQUEST,
		ENDPOINT_NOT_FOUND;
}
