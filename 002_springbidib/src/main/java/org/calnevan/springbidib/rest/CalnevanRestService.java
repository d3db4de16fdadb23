/*
 * Turns local register and connection-prepare messages into HTTP GET calls against a registrar or
 * a harvester service and returns the decoded quote. createRestRequest builds the URL, then
 * manageProcessClient and executeProcessClient call each other in turn: each attempt waits for its
 * delay step, an HTTP failure moves on to the next step, and once the steps run out the caller
 * gets a quote with summing SERVER_UNAVAILABLE. The calling thread blocks until that chain ends.
 */
package org.calnevan.springbidib.rest;

import java.lang.reflect.Constructor;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.local.CalnevanLocalConnectionPrepareMessage;
import org.calnevan.springbidib.local.CalnevanLocalRegisterClientMessage;
import org.calnevan.springbidib.local.CalnevanLocalRestGatewayMessageHandler;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.utils.CalnevanRestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CalnevanRestService implements CalnevanLocalRestGatewayMessageHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanRestService.class);

	private final RestTemplate restTemplate;

	public CalnevanRestService(final RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	@Override
	public Optional<CalnevanRestQuote> handleLocalGatewayMessage(CalnevanLocalSimpleMessage localMessage) {
		if (localMessage instanceof CalnevanLocalRegisterClientMessage registerMsg) {
			return prepareRegisterClient(registerMsg.descriptor());
		}
		if (localMessage instanceof CalnevanLocalConnectionPrepareMessage prepareMsg) {
			return prepareHarvestClient(prepareMsg.descriptor());
		}
		// Any other message type yields null rather than an empty Optional, so callers must check
		// for null.
		return null;
	}

	private Optional<CalnevanRestQuote> prepareRegisterClient(final CalnevanDescriptor2 calnevanDescriptor2) {
		var request = createRestRequest(calnevanDescriptor2, "trust", //
				CalnevanRestUtils.REGISTRAR_HOST, CalnevanRestUtils.REGISTRAR_PORT,
				CalnevanRestUtils.REGISTRAR_PAIRING_TIMEOUT_SEC);
		final CompletableFuture<Optional<CalnevanRestQuote>> future = CompletableFuture.completedFuture(Optional.empty());
		return manageProcessClient(request, Optional.empty(), QuoteRegistrar.class, 0, future,
				CalnevanResultSumming.ADMITTED);
	}

	private Optional<CalnevanRestQuote> prepareHarvestClient(final CalnevanDescriptor2 calnevanDescriptor2) {
		var request = createRestRequest(calnevanDescriptor2, "harvest", //
				CalnevanRestUtils.HARVESTER_HOST, CalnevanRestUtils.HARVESTER_PORT,
				CalnevanRestUtils.HARVESTER_PAIRING_TIMEOUT_SEC);
		final CompletableFuture<Optional<CalnevanRestQuote>> future = CompletableFuture.completedFuture(Optional.empty());
		return manageProcessClient(request, Optional.empty(), QuoteHarvester.class, 0, future,
				CalnevanResultSumming.FRUITFUL);
	}

	/**
	 * Manages process client, retrying after the configured delay steps.
	 * 
	 * @param request
	 * @param response
	 * @param quoteClass
	 * @param actualDelayIdx
	 * @param actualFuture
	 * @param okTag
	 * @return the optional quote
	 */
	private Optional<CalnevanRestQuote> manageProcessClient(final String request, final Optional<CalnevanRestQuote> response,
			final Class<? extends CalnevanRestQuote> quoteClass,
			final int actualDelayIdx, final CompletableFuture<Optional<CalnevanRestQuote>> actualFuture,
			final CalnevanResultSumming okTag) {

		// This branch is reached only through the retry in executeProcessClient, so response holds
		// the SERVER_UNAVAILABLE quote of the last failed attempt. DELAY_STEPS must not be empty,
		// as the log reads its last entry.
		if (actualDelayIdx >= CalnevanRestUtils.DELAY_STEPS.size()) {
			LOGGER.warn(
					"we give up after last wait of {} seconds - you have to restart agent or to request with {} anyway else!",
					CalnevanRestUtils.DELAY_STEPS.get(CalnevanRestUtils.DELAY_STEPS.size() - 1), quoteClass.getSimpleName());
			actualFuture.complete(response);
			return response;
		}

		if (actualDelayIdx == 0) {
			LOGGER.debug("we try to request with {}", quoteClass.getSimpleName());
		} else {
			LOGGER.debug("we wait {} seconds and try to request with {} again",
					CalnevanRestUtils.DELAY_STEPS.get(actualDelayIdx), quoteClass.getSimpleName());
		}

		// The delay also comes before the first attempt: with DELAY_STEPS of, say, 0, 5 and 30,
		// attempts start after 0, 5 and 30 seconds and index 3 gives up, so the list size is the
		// number of tries.
		final Executor executor = CompletableFuture.delayedExecutor(CalnevanRestUtils.DELAY_STEPS.get(actualDelayIdx),
				TimeUnit.SECONDS);

		var suppliedFuture = CompletableFuture.supplyAsync(//
				() -> executeProcessClient(request, quoteClass, actualDelayIdx, actualFuture, okTag), executor);

		try {
			// get blocks here; since a retry re-enters this method inside the async task, the
			// waits nest and the outermost get returns only after the last attempt or the give-up
			// branch.
			Optional<CalnevanRestQuote> futureResult = suppliedFuture.get();
			LOGGER.debug("'manageProcessClient' returns {}", futureResult);
			return futureResult;
		} catch (InterruptedException | ExecutionException e) {
			// Exceptions rethrown by executeProcessClient, including the RuntimeException from
			// createErrorResult, arrive wrapped in ExecutionException and become an empty
			// Optional; an interrupt also restores the thread's flag for callers.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			LOGGER.error("'manageProcessClient' returns empty result caused by an exception.", e);
			return Optional.empty();
		}
	}

	private Optional<CalnevanRestQuote> executeProcessClient(final String request,
			final Class<? extends CalnevanRestQuote> quoteClass, final int actualDelayIdx,
			final CompletableFuture<Optional<CalnevanRestQuote>> actualFuture, final CalnevanResultSumming okTag) {
		try {
			// RestTemplate throws RestClientException for error status codes and connection
			// failures, so both take the retry path below, and the explicit throw sends a reply
			// without a body there too.
			CalnevanRestQuote quote = restTemplate.getForObject(request, quoteClass);
			if (quote == null) {
				throw new RestClientException("got an answer without body");
			}
			actualFuture.complete(Optional.of(quote));
			// A negative summing is not retried: any decoded quote is returned, and okTag only
			// chooses the log message.
			if (quote.summing() == okTag) {
				LOGGER.debug("request successful: {}", quote.toString());
			} else {
				LOGGER.debug("request with negative result: {} - you have to restart agent or to request anyway else! ",
						quote.toString());
			}

			return Optional.of(quote);
		} catch (RestClientException e) {
			LOGGER.warn("got HTTP error {}", e.getLocalizedMessage());
			/**
			 * wait extra and return now SERVER_UNAVAILABLE
			 */
			var errorResult = createErrorResult(quoteClass);
			// Each failure builds a fresh SERVER_UNAVAILABLE quote and recurses with the next
			// delay index, carrying that quote toward the give-up branch.
			return manageProcessClient(request, Optional.of(errorResult), quoteClass, actualDelayIdx + 1, actualFuture,
					okTag);
		} catch (Exception e) {
			LOGGER.error("caught unexpected exception after send request with {} - could not process!",
					quoteClass.getSimpleName());
			e.printStackTrace();
			throw e;
		} catch (Error e) {
			LOGGER.error("caught unexpected error after send request with {} - could not process!",
					quoteClass.getSimpleName());
			e.printStackTrace();
			throw e;
		}
	}

	private CalnevanRestQuote createErrorResult(final Class<? extends CalnevanRestQuote> quoteClass) {

		var arguments = new Object[] { CalnevanResultSumming.SERVER_UNAVAILABLE };

		try {
			var declaredConstructors = quoteClass.getDeclaredConstructors();

			// Takes the first declared constructor with exactly one parameter; for QuoteHarvester
			// and QuoteRegistrar that is the summing-only one, as their canonical constructors
			// take five and three values.
			Optional<Constructor<?>> constructorOpt = //
					Stream.of(declaredConstructors)
							.filter(constructor -> constructor.getParameterCount() == 1)
							.findFirst();

			if (!constructorOpt.isPresent()) {
				throw new IllegalArgumentException("could not find a constructor for " + quoteClass.getSimpleName()
						+ " with CalnevanResultSumming argument only - could not process ");
			}
			return (CalnevanRestQuote) constructorOpt.get().newInstance(arguments);
		} catch (Exception e) {
			LOGGER.error("caught exception creating error result of {} with arguments: {} - could not process!",
					quoteClass.getSimpleName(), arguments);
			throw new RuntimeException(e.getLocalizedMessage());
		}
	}

	private String createRestRequest(CalnevanDescriptor2 descriptor, final String endpoint, final String host, int portNumber, int pairingTimeoutSec) {
		var builder = new StringBuilder();
		// For host h, port 8080, endpoint trust, uid AB12, pVersion 1 and timeout 30 the result
		// ends in :8080/trust/AB12?&p-version=1&timeout=30; absent optional fields are left out.
		builder.append("http://")
				.append(host).append(":").append(portNumber) //
				.append("/").append(endpoint) //
				.append("/").append(descriptor.uid()).append("?") //
		;
		descriptor.pVersion()
				.ifPresentOrElse(pVersion -> builder.append("&p-version=" + pVersion), () -> Optional.empty());
		descriptor.prodString()
				.ifPresentOrElse(prodString -> builder.append("&prod-string=" + prodString), () -> Optional.empty());
		descriptor.userString()
				.ifPresentOrElse(userString -> builder.append("&user-string=" + userString), () -> Optional.empty());
		builder.append("&timeout=" + pairingTimeoutSec);

		return builder.toString();
	}
}
