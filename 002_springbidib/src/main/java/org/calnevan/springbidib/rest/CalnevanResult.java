/*
 * Immutable value carrying a descriptor, a summing and a list of byte-array addresses, and usable
 * as a local message. Both factories build results with no addresses: emptyResult also uses a
 * descriptor with an empty uid and no optional fields, while abortedResult keeps the descriptor it
 * is given.
 */
package org.calnevan.springbidib.rest;

import java.util.List;
import java.util.Optional;

import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessage;
import org.calnevan.springbidib.utils.CalnevanByteUtils;

public class CalnevanResult implements CalnevanLocalSimpleMessage {

	/**
	 * descriptor is either sent descriptor or received server descriptor 
	 */
	private final CalnevanDescriptor2 descriptor;
	private final CalnevanResultSumming summing;
	private final List<byte[]> addresses;

	/**
	 * Constructor.
	 * 
	 * @param descriptor
	 * @param summing
	 * @param addresses
	 */
	protected CalnevanResult(CalnevanDescriptor2 descriptor, CalnevanResultSumming summing, List<byte[]> addresses) {
		this.descriptor = descriptor;
		this.summing = summing;
		// The list is stored as passed in, so the caller's list and arrays are shared with this
		// object.
		this.addresses = addresses;
	}

	public static CalnevanResult emptyResult(CalnevanResultSumming summing) {
		var emptyDescriptor = new CalnevanDescriptor2("", Optional.empty(), Optional.empty(), Optional.empty());
		return new CalnevanResult(emptyDescriptor, summing, List.of());
	}

	public static CalnevanResult abortedResult(CalnevanResultSumming summing, CalnevanDescriptor2 descriptor) {
		return new CalnevanResult(descriptor, summing, List.of());
	}

	public CalnevanDescriptor2 descriptor() {
		return descriptor;
	}

	public CalnevanResultSumming summing() {
		return summing;
	}

	public List<byte[]> addresses() {
		return addresses;
	}

	@Override
	public String toString() {
		// addresses go through CalnevanByteUtils.asPrintableString, since byte arrays would
		// otherwise print as identity hashes.
		var builder = new StringBuilder().append("(service: ").append(descriptor).append(") ") //
				.append("summing=").append(summing) //
				.append(", ") //
				.append("addresses=").append(CalnevanByteUtils.asPrintableString(addresses()));
		return builder.toString();
	}
}
