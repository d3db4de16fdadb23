/*
 * Keeps the table of nodes reachable through this interface: one entry for itself at local address
 * 0 and one per registered client. Each client entry is tied to a connection and a connection
 * adapter held in the connector. Subclasses call initNodeTab first, and registerNewNode only works
 * once connectionAdapter has set an adapter for that connection. Every add or remove raises a
 * shared version number, rewrites all entries with it and announces the change on the local
 * channel. Readers walk the table by calling reloadIterator and then nextNodeTabEntry repeatedly,
 * which reads a snapshot.
 */
package org.calnevan.springbidib.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.calnevan.springbidib.calnevan.out.calnevan.downstream.CalnevanSysDisableMessage;
import org.calnevan.springbidib.entities.CalnevanNodeTabEntry;
import org.calnevan.springbidib.local.CalnevanLocalDoubleUidMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeLostUnregisteredMessage;
import org.calnevan.springbidib.local.CalnevanLocalNodeNewRegisteredMessage;
import org.calnevan.springbidib.local.CalnevanLocalSimpleMessageSender;
import org.calnevan.springbidib.utils.CalnevanByteUtils;
import org.calnevan.springbidib.utils.CalnevanMessageUtils;
import org.slf4j.Logger;
import org.springframework.messaging.MessageChannel;

public abstract class CalnevanNodeTabCoreService implements CalnevanLocalSimpleMessageSender {
	private final Logger logger;
	private final CalnevanDescriptorService descriptorService;
	private final CalnevanHubService hubService;
	private final MessageChannel localSimpleChannel;

	/**
	 * Sorted set wrapped for synchronized access; its order comes from the entry type's
	 * comparison. Entries are replaced rather than changed, so every version bump rebuilds the
	 * whole set.
	 */
	private final Set<CalnevanNodeTabEntry> nodeTab = Collections.synchronizedSortedSet(new TreeSet<CalnevanNodeTabEntry>());
	/**
	 * Walks the snapshot made by the last reloadIterator call, so later table changes stay
	 * invisible until the next reload. The constructor points it at the live set instead.
	 */
	private Iterator<CalnevanNodeTabEntry> nodeTabIterator;
	/**
	 * Starts at 0 and rises by one on every add or remove; initNodeTab does not reset it.
	 */
	private int nodeTabVersion = 0;
	private CalnevanNodeTabConnector nodeTabConnector;

	public CalnevanNodeTabCoreService(final Logger logger, final CalnevanDescriptorService descriptorService,
			final CalnevanHubService hubService, final MessageChannel localSimpleChannel) {
		this.logger = logger;
		this.descriptorService = descriptorService;
		this.hubService = hubService;
		this.localSimpleChannel = localSimpleChannel;

		nodeTabIterator = nodeTab.iterator();
		nodeTabConnector = new CalnevanNodeTabConnector();
	}

	public void connectionAdapter(final String connection, final CalnevanConnectionAdapter connectionAdapter) {
		nodeTabConnector.connectionAdapter(connection, connectionAdapter);
	}

	public void removeConnectionAdapter(final String connection) {
		nodeTabConnector.removeConnectionAdapter(connection);
	}

	/**
	 * Sends one SysDisable, addressed to the interface address, for each local address the
	 * connector knows; an address with no adapter is skipped.
	 */
	protected void sendMsgSysDisableToAllNodes() {
		nodeTabConnector.localAddresses().stream().forEach(locAddr -> {
			final String connection = nodeTabConnector.connectionByLocalAddress(locAddr);
			final Optional<CalnevanConnectionAdapter> adapterOpt = nodeTabConnector.connectionAdapterByLocalAddress(locAddr);
			adapterOpt.ifPresent(adapter -> hubService.sendOutChannel(adapter, connection,
					new CalnevanSysDisableMessage(CalnevanMessageUtils.INTERFACE_MSG_ADDR)));
		});
	}

	/**
	 * Returns empty without touching the table when no adapter was set for the connection.
	 * Otherwise it returns whatever local address the connector maps to the connection after the
	 * UID was handled.
	 */
	public Optional<Byte> registerNewNode(final String connection, final String uid) {
		final Optional<CalnevanConnectionAdapter> connectionAdapterOpt = nodeTabConnector
				.connectionAdapterByConnection(connection);
		if (connectionAdapterOpt.isEmpty()) {
			return Optional.empty();
		} else {
			handleNewUid(connection, uid, connectionAdapterOpt.get());
			return localAddressByConnection(connection);
		}
	}

	protected Set<Map.Entry<Integer, String>> localAddrToConnectionEntrySet() {
		return nodeTabConnector.localAddrToConnectionMapEntrySet();
	}

	/**
	 * Acts only when the connection has a local address; the table entries are removed first, then
	 * the adapter.
	 */
	protected void removeNodeEntry(final String connection) {
		nodeTabConnector.localAddressByConnection(connection).ifPresent(localAddress -> {
			removeNodeEntry(connection, localAddress);
			removeConnectionAdapter(connection);
		});
	}

	protected void removeNodeEntry(final String connection, final int localAddress) {
		removeFromCollections(connection, localAddress);
	}

	public CalnevanNodeTabCoreService reloadIterator() {
		// a copy: the table may change while it is read entry by entry
		nodeTabIterator = new ArrayList<>(nodeTab).iterator();
		return this;
	}

	/**
	 * Yields empty once the snapshot is used up; call reloadIterator to start again.
	 */
	public Optional<CalnevanNodeTabEntry> nextNodeTabEntry() {
		return nodeTabIterator.hasNext() ? Optional.of(nodeTabIterator.next()) : Optional.empty();
	}

	public Optional<CalnevanConnectionAdapter> connectionAdapterByLocalAddress(final int localAddr) {
		return nodeTabConnector.connectionAdapterByLocalAddress(localAddr);
	}

	public Optional<CalnevanConnectionAdapter> connectionAdapterByConnection(final String connection) {
		return nodeTabConnector.connectionAdapterByConnection(connection);
	}

	public String connectionByLocalAddress(final int localAddr) {
		return nodeTabConnector.connectionByLocalAddress(localAddr);
	}

	public Optional<Byte> localAddressByConnection(final String connection) {
		return nodeTabConnector.localAddressByConnection(connection);
	}

	/**
	 * @return all local sub addresses
	 */
	public Set<Byte> localSubAddresses() {
		return nodeTabConnector.localAddresses();
	}

	/**
	 * @return count of all actual registered nodes
	 */
	public byte count() {
		// The cast keeps only the low 8 bits, so 128 entries read as -128.
		return (byte) nodeTab.size();
	}

	public byte[] expandMsgAddr(final String connection, final byte[] msgAddr) {
		return nodeTabConnector.expandMsgAddr(connection, msgAddr);
	}

	/**
	 * Rebinds the connector so localhost maps to interface address 0, then replaces the whole
	 * table with the own-UID entry, whose address is a single byte, unlike client entries. The
	 * version keeps its current value, and the iterator is reloaded so readers start from this
	 * one-entry table.
	 */
	protected void initNodeTab() {
		final String ownUid = descriptorService.ownUid();
		logger.info("++++++++ we initialise nodeTab for ourself ({}) and clients", ownUid);
		final String hubConnection = "localhost";
		final byte localInterfaceAddress = 0;
		nodeTabConnector.initNodeConnector(hubConnection, localInterfaceAddress);
		nodeTab.clear();
		nodeTab.add(new CalnevanNodeTabEntry(new byte[] { localInterfaceAddress }, ownUid, nodeTabVersion));
		reloadIterator();
	}

	/**
	 * Compares only the vidPid part of each stored UID with that of the new one. On the first
	 * match the stored entry at that address is removed, a double-UID message goes out and the new
	 * node is not added, so neither stays in the table; the connection passed on serves only the
	 * log. Without a match a fresh entry is created.
	 */
	private void handleNewUid(final String connection, final String uid,
			final CalnevanConnectionAdapter connectionAdapter) {
		logger.debug("got UID {} - {}", uid, connection.hashCode());
		nodeTab.stream()
				.filter(node -> CalnevanMessageUtils.vidPidFromUid(node.uid()).equals(CalnevanMessageUtils.vidPidFromUid(uid)))
				.map(entry -> (int) CalnevanMessageUtils.local(entry.msgAddr())).findFirst().ifPresentOrElse(localAddress -> {
					logger.warn("detect another node tab entry of UID: {} - we remove both!", uid);
					removeFromCollections(connection, localAddress);
					sendLocalSimpleMessage(logger, localSimpleChannel, new CalnevanLocalDoubleUidMessage(uid));
				}, () -> createNewEntry(connection, uid, connectionAdapter));
	}

	/**
	 * The version is raised before the entry is built, so the new entry carries the same version
	 * as the rebuilt ones. Client entries get a two-byte address: the new local address followed
	 * by 0x00. For example, at version 3 with next address 2, the table moves to version 4 and
	 * gains {0x02, 0x00}.
	 */
	protected void createNewEntry(final String connection, final String newUid,
			final CalnevanConnectionAdapter connectionAdapter) {
		createNodeTabWithNextVersionNumber();
		final int newLocalAddr = computeNextLocalAddress();
		logger.debug("++++++++ new node tabVersion={}, nodeAddr={}, uid={} - {}", nodeTabVersion, newLocalAddr, newUid,
				connection.hashCode());
		nodeTabConnector.connect(connection, newLocalAddr, connectionAdapter);
		final CalnevanNodeTabEntry newNode = new CalnevanNodeTabEntry(new byte[] { (byte) newLocalAddr, 0x00 },
				newUid, nodeTabVersion);
		nodeTab.add(newNode);
		sendLocalSimpleMessage(logger, localSimpleChannel, new CalnevanLocalNodeNewRegisteredMessage(newNode));
	}

	private int computeNextLocalAddress() {
		return nodeTabConnector.computeNextLocalAddress();
	}

	/**
	 * Selects entries whose local part equals the address and collects them into a separate set
	 * before removeAll, so the table is not changed while it is streamed. It sends one lost
	 * message per match from peek. The version rises even when nothing matches.
	 */
	private void removeFromCollections(final String connection, final int localAddress) {
		createNodeTabWithNextVersionNumber();
		nodeTabConnector.remove(localAddress);
		nodeTab.removeAll(nodeTab.stream()
				.filter(node -> localAddress == CalnevanMessageUtils.local(node.msgAddr())).peek(node -> {
					logger.debug("-------- node lost {} - {}", node, connection.hashCode());
					sendLocalSimpleMessage(logger, localSimpleChannel, new CalnevanLocalNodeLostUnregisteredMessage(node));
				}).collect(Collectors.toSet()));
		logNodeTab();
	}

	/**
	 * Each entry is rebuilt with the new version into a temporary set, then the table is cleared
	 * and refilled, so all entries share one version.
	 */
	private void createNodeTabWithNextVersionNumber() {
		nodeTabVersion++;
		final Set<CalnevanNodeTabEntry> tempNodeTab = new HashSet<>();
		nodeTab.stream().forEach(node -> tempNodeTab.add(node.withVersion(nodeTabVersion)));
		nodeTab.clear();
		nodeTab.addAll(tempNodeTab);
		logNodeTab();
	}

	private void logNodeTab() {
		logger.debug("######## actual {} nodes:", nodeTab.size());
		nodeTab.stream().forEach(node -> logger.debug("{}:{}", CalnevanByteUtils.formatHexWithDash(node.msgAddr()), node));
	}

}
