/*
 * Holds two views of peers: an in-memory map from connection name to descriptor for everyone
 * connected, and a trusted set persisted as YAML in the file TrustedParticipants plus suffix plus
 * .yml under path. Most trusted operations reread the file first, which also refreshes the cached
 * trustedParticipants field. writeOrUpdateTrustedParticipant works on that cache, so a read must
 * come before it. The updateConnectedParticipant string methods change the in-memory descriptor
 * and, when its UID is already trusted, also write the new value to the file.
 */
package org.calnevan.springbidib.services;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.springbidib.entities.CalnevanDescriptor2;
import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code CalnevanParticipantService} is responsible for connected participants and trusted participants.
 * 
 * all socket connections: all known participants - including active, possible untrusted, so all connection data (CALNEVAN
 * Descriptor).
 * 
 * over all sessions: all trusted participants are stored in the given file.
 */
public class CalnevanParticipantService {
	private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanParticipantService.class);
	private static final String TRUSTED_PARTICIPANTS_FILENAME = "TrustedParticipants";

	private final File file;
	private final DefaultObjectMapper objectMapper;
	/**
	 * Null until the first read; each read replaces it with the file's contents.
	 */
	protected Set<CalnevanDescriptor2> trustedParticipants;
	/**
	 * Keyed by connection name; each update stores a new descriptor under the same key.
	 */
	protected Map<String, CalnevanDescriptor2> connectedParticipants = Collections.synchronizedMap(new HashMap<>());

	public CalnevanParticipantService(final String path, final String suffix, final DefaultObjectMapper objectMapper) {
		this.file = new File(new File(path), TRUSTED_PARTICIPANTS_FILENAME + suffix + ".yml");
		this.objectMapper = objectMapper;
	}

	/**
	 * An unknown connection gets a descriptor with an empty UID, which is stored before it is
	 * returned so later lookups see it.
	 */
	public CalnevanDescriptor2 getOrCreateConnectedParticipant(final String connection) {
		final CalnevanDescriptor2 participant = connectedParticipants.get(connection);
		if (participant != null) {
			return participant;
		} else {
			LOGGER.info("we got a new connected participant - {}", connection.hashCode());
			final CalnevanDescriptor2 newParticipant = new CalnevanDescriptor2("");
			connectedParticipants.put(connection, newParticipant);
			return newParticipant;
		}
	}

	/**
	 * Returns an empty string for an unknown connection and creates no entry.
	 */
	public String getUidOfConnectedParticipant(final String connection) {
		final CalnevanDescriptor2 participant = connectedParticipants.get(connection);
		if (participant != null) {
			return participant.uid();
		}
		return "";
	}

	/**
	 * A null UID is stored as an empty string. The trusted file is left alone.
	 */
	public void updateConnectedParticipantUid(final String connection, final String aUid) {
		final String uid = StringUtils.defaultString(aUid);
		CalnevanDescriptor2 participant = getOrCreateConnectedParticipant(connection).withUid(uid);
		LOGGER.debug("update UID of connected {} - {}", participant, connection.hashCode());
		connectedParticipants.put(connection, participant);
	}

	public void updateConnectedParticipantUserString(final String connection, final String aUserString) {
		final String userString = StringUtils.defaultString(aUserString);
		CalnevanDescriptor2 connectedParticipant = getOrCreateConnectedParticipant(connection);
		// Nothing happens when the value is unchanged. An absent user string counts as empty, so
		// passing null or an empty string for a fresh participant changes nothing.
		if (!StringUtils.equals(connectedParticipant.userString().orElse(""), userString)) {
			CalnevanDescriptor2 participant = connectedParticipant.withUserString(Optional.of(userString));
			LOGGER.debug("update user string of connected participant {} - {}", participant, connection.hashCode());
			connectedParticipants.put(connection, participant);
			final String uid = connectedParticipant.uid();
			// The UID comes from the descriptor as it was before this update. An empty UID yields
			// no trusted match, so nothing reaches the file; otherwise only the first match is
			// updated.
			final List<CalnevanDescriptor2> trustedParticipantList = getTrustedParticipant(uid);
			if (!trustedParticipantList.isEmpty()) {
				final CalnevanDescriptor2 trustedParticipant = trustedParticipantList.get(0);
				writeOrUpdateTrustedParticipant(trustedParticipant.withUserString(Optional.of(userString)));
			}
		}
	}

	public void updateConnectedParticipantProdString(final String connection, final String aProdString) {
		String prodString = StringUtils.defaultString(aProdString);
		CalnevanDescriptor2 connectedParticipant = getOrCreateConnectedParticipant(connection);
		// Same flow as the user string: compare, store, then copy the value into the first trusted
		// entry with this UID.
		if (!StringUtils.equals(connectedParticipant.prodString().orElse(""), prodString)) {
			final CalnevanDescriptor2 participant = connectedParticipant.withProdString(Optional.of(prodString));
			LOGGER.debug("update prod string of connected participant {} - {}", participant, connection.hashCode());
			connectedParticipants.put(connection, participant);
			final String uid = connectedParticipant.uid();
			final List<CalnevanDescriptor2> trustedParticipantList = getTrustedParticipant(uid);
			if (!trustedParticipantList.isEmpty()) {
				final CalnevanDescriptor2 trustedParticipant = trustedParticipantList.get(0);
				writeOrUpdateTrustedParticipant(trustedParticipant.withProdString(Optional.of(prodString)));
			}
		}
	}

	public void updateConnectedParticipantPVersion(final String connection, final String aPVersion) {
		String pVersion = StringUtils.defaultString(aPVersion);
		CalnevanDescriptor2 connectedParticipant = getOrCreateConnectedParticipant(connection);
		// Same flow again; an absent pVersion counts as empty.
		if (!StringUtils.equals(connectedParticipant.pVersion().orElse(""), pVersion)) {
			final CalnevanDescriptor2 participant = connectedParticipant.withPVersion(Optional.of(pVersion));
			LOGGER.debug("update pVersion of connected participant {} - {}", participant, connection.hashCode());
			connectedParticipants.put(connection, participant);
			final String uid = connectedParticipant.uid();
			final List<CalnevanDescriptor2> trustedParticipantList = getTrustedParticipant(uid);
			if (!trustedParticipantList.isEmpty()) {
				final CalnevanDescriptor2 trustedParticipant = trustedParticipantList.get(0);
				writeOrUpdateTrustedParticipant(trustedParticipant.withPVersion(Optional.of(pVersion)));
			}
		}
	}

	/**
	 * The logged descriptor is null when the connection was unknown; removing an absent key does
	 * nothing.
	 */
	public void removeConnectedParticipant(final String connection) {
		final CalnevanDescriptor2 participant = connectedParticipants.get(connection);
		LOGGER.info("remove participant {} - {}", participant, connection.hashCode());
		connectedParticipants.remove(connection);
	}

	/**
	 * 
	 * @param participantUid UID to check.
	 * @return true if uid already stored as trusted participant - otherwise unknown/false
	 */
	public boolean isTrustedParticipant(final String participantUid) {
		// Reads the file on every call and matches on UID only.
		final CalnevanDescriptor2 newParticipant = new CalnevanDescriptor2(participantUid);
		Predicate<CalnevanDescriptor2> sameUid = p -> p.uid().equals(newParticipant.uid());
		final boolean isTrusted = readAndGetTrustedParticipants().stream().anyMatch(sameUid);
		LOGGER.info("we do{} trust participant {}.", isTrusted ? "" : " not", newParticipant);
		return isTrusted;
	}

	public void removeConnectedFromTrustedParticipant(final String connection) {
		// Uses getOrCreate, so an unknown connection is first added with an empty UID, and then
		// only trusted entries with an empty UID would be removed. The file is rewritten even when
		// nothing matched.
		final CalnevanDescriptor2 participant = getOrCreateConnectedParticipant(connection);
		LOGGER.info("remove participant {} from trusted partners - {}", participant, connection.hashCode());
		Predicate<CalnevanDescriptor2> sameUid = p -> p.uid().equals(participant.uid());
		readAndGetTrustedParticipants().removeIf(sameUid);
		writeTrustedParticipants();
	}

	public void removeTrustedParticipants(final List<CalnevanDescriptor2> participants) {
		LOGGER.info("remove {} connected participants from trusted partners.", participants);
		// Removes by full descriptor equality, not by UID, so an entry that differs in any field
		// stays.
		readAndGetTrustedParticipants().removeAll(participants);
		writeTrustedParticipants();
	}

	public List<CalnevanDescriptor2> getTrustedParticipants() {
		// Returns a copy, so changing it touches neither the cached set nor the file.
		return new ArrayList<>(readAndGetTrustedParticipants());
	}

	/**
	 * 
	 * @param uid UID to search for.
	 * @return trusted participants with fixed UID or an empty list.
	 */
	public List<CalnevanDescriptor2> getTrustedParticipant(final String uid) {
		// A null or empty UID returns an empty list without reading the file.
		if (StringUtils.isEmpty(uid)) {
			return List.of();
		} else {
			return getTrustedParticipants().parallelStream().filter(trusted -> trusted.uid().equals(uid))
					.collect(Collectors.toList());
		}
	}

	public void addTrustedParticipant(final String connection, final CalnevanDescriptor2 participant) {
		LOGGER.info("we add or update participant {} to trusted - {}", participant, connection.hashCode());
		// Refreshes the cache that writeOrUpdateTrustedParticipant works on.
		readAndGetTrustedParticipants();
		writeOrUpdateTrustedParticipant(participant);
	}

	public void removeTrustedParticipant(final String connection, final String uid) {
		LOGGER.info("we remove participant with UID {} from trusted - {}", uid, connection.hashCode());
		Predicate<CalnevanDescriptor2> sameUid = p -> p.uid().equals(uid);
		readAndGetTrustedParticipants().removeIf(sameUid);
		writeTrustedParticipants();
	}

	public void addConnectedToTrustedParticipant(final String connection) {
		// Unlike removeConnectedFromTrustedParticipant, an unknown connection is logged and
		// ignored instead of being created.
		final CalnevanDescriptor2 participant = connectedParticipants.get(connection);
		if (participant == null) {
			LOGGER.warn("no connected participant found. We ignore updating! -  {}", connection.hashCode());
			return;
		}
		readAndGetTrustedParticipants();
		writeOrUpdateTrustedParticipant(participant);
	}

	protected Set<CalnevanDescriptor2> readAndGetTrustedParticipants() {
		// An empty result from the mapper becomes a new empty set.
		final Optional<Set<CalnevanDescriptor2>> trustedParticipantsOpt = objectMapper.readValue(file,
				new TypeReference<Set<CalnevanDescriptor2>>() {
				});
		trustedParticipants = trustedParticipantsOpt.orElse(new HashSet<>());
		return trustedParticipants;
	}

	private void writeOrUpdateTrustedParticipant(final CalnevanDescriptor2 participant) {
		// An exactly equal entry means no write. Otherwise every entry with the same UID is
		// dropped before the new one is added, so this path leaves at most one trusted entry per
		// UID.
		if (trustedParticipants.stream().noneMatch(c -> c.equals(participant))) {
			Predicate<CalnevanDescriptor2> sameUid = p -> p.uid().equals(participant.uid());
			trustedParticipants.removeIf(sameUid);
			trustedParticipants.add(participant);
			writeTrustedParticipants();
		}
	}

	private void writeTrustedParticipants() {
		// An IOException is printed and logged, not thrown; the cache then holds changes that the
		// file lacks.
		try {
			objectMapper.writeValue(file, trustedParticipants);
			final List<String> participants = trustedParticipants.stream().map(CalnevanDescriptor2::toString)
					.collect(Collectors.toList());
			LOGGER.debug("wrote {} trusted participant(s): {} to file {}.", participants.size(), participants,
					file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.error("could not write trusted participant to file {} - we ignore it!", file.getPath());
		}
	}
}
