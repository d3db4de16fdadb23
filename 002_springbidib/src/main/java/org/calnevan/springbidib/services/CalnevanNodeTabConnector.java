package org.calnevan.springbidib.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.OrderedMapIterator;
import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps local addresses to connections in both directions, and local addresses and connections to
 * their adapters.
 */
class CalnevanNodeTabConnector {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanNodeTabConnector.class);

    /**
     * A bidi map keeps values unique, so mapping a connection to a new address removes its old
     * address entry. Keys are kept in ascending order.
     */
    private volatile DualTreeBidiMap<Integer, String> localAddrToConnectionMap = new DualTreeBidiMap<>();

    private final Map<Integer, Optional<CalnevanConnectionAdapter>> localAddrToAdapterMap =
        Collections.synchronizedMap(new HashMap<>());

    private final Map<String, CalnevanConnectionAdapter> connectionToAdapterMap =
        Collections.synchronizedMap(new HashMap<>());

    // -----------------------------------------
    // node connector:
    // -----------------------------------------

    /**
     * 
     * @param hubConnection
     *            the host connection
     * @param localAddress
     *            the local address of the host
     */
    void initNodeConnector(String hubConnection, int localAddress) {
        // Resets all maps, then registers the hub connection with no adapter.
        localAddrToAdapterMap.clear();
        localAddrToConnectionMap.clear();

        connectionToAdapterMap.clear();

        connect(hubConnection, localAddress, null);
    }

    /**
     * Set a node connection adapter.
     * 
     * @param connection
     *            the connection
     * @param connectionAdapter
     *            the connection adapter
     */
    void connectionAdapter(String connection, CalnevanConnectionAdapter connectionAdapter) {
        connectionToAdapterMap.put(connection, connectionAdapter);
    }

    /**
     * Remove a node connection adapter.
     * 
     * @param connection
     *            the connection
     */
    void removeConnectionAdapter(String connection) {
        connectionToAdapterMap.remove(connection);
    }

    /**
     * connect maps this connection to the localAddress
     * 
     * @param connection
     * @param localAddress
     * @param connectionAdapter
     */
    void connect(String connection, int localAddress, CalnevanConnectionAdapter connectionAdapter) {
        localAddrToConnectionMap.put(localAddress, connection);

        // A null adapter is stored as Optional.empty, so connectionAdapterByLocalAddress never
        // returns null for a known address.
        localAddrToAdapterMap.put(localAddress, Optional.ofNullable(connectionAdapter));
    }

    /**
     * Remove the connection adapter for the localAddress.
     * 
     * @param localAddress
     *            the local address
     */
    void remove(int localAddress) {
        localAddrToConnectionMap.remove(localAddress);

        localAddrToAdapterMap.remove(Integer.valueOf(localAddress));
    }

    Optional<CalnevanConnectionAdapter> connectionAdapterByLocalAddress(int localAddr) {
        var connOpt = localAddrToAdapterMap.get(localAddr);

        // An unknown address gives an empty Optional, never null.
        return connOpt != null ? connOpt : Optional.empty();
    }

    Optional<CalnevanConnectionAdapter> connectionAdapterByConnection(String connection) {
        var connectionAdapter = connectionToAdapterMap.get(connection);
        if (connectionAdapter == null) {
            LOGGER
                .error(
                    "could not find a connectionAdapter - ignore connection - {}", connection.hashCode());

            return Optional.empty();
        }

        return Optional.of(connectionAdapter);
    }

    Set<Map.Entry<Integer, String>> localAddrToConnectionMapEntrySet() {
        return localAddrToConnectionMap.entrySet();
    }

    /**
     * 
     * @param localAddr
     *            the local address of connection
     * @return the connection of address
     */
    String connectionByLocalAddress(int localAddr) {
        return localAddrToConnectionMap.get(localAddr);
    }

    /**
     * 
     * @param connection
     *            the connection
     * @return the local address of connection
     */
    Optional<Byte> localAddressByConnection(String connection) {
        if (localAddrToConnectionMap.isEmpty()) {
            return Optional.empty();
        }

        var localAddress = localAddrToConnectionMap.inverseBidiMap().get(connection);
        if (localAddress == null) {
            return Optional.empty();
        }

        // The address is truncated to a byte: 300 becomes 44.
        return Optional.of(localAddress.byteValue());
    }

    Set<Byte> localAddresses() {
        // Keys are sorted ascending, so dropWhile removes only a leading address 0, the hub's own
        // address set in initNodeConnector.
        return localAddrToConnectionMap
            .keySet().stream()
            .dropWhile(addr -> addr.intValue() == 0x00)
            .map(localAddr -> localAddr.byteValue())
            .collect(Collectors.toSet());
    }

    /**
     * Expand the specified msgAddr.
     * 
     * @param connection
     *            the connection
     * @param msgAddr
     *            the msgAddr
     * @return the expanded msgAddr.
     */
    byte[] expandMsgAddr(String connection, byte[] msgAddr) {
        var localAddr = localAddrToConnectionMap.inverseBidiMap().get(connection);

        // Prepends the connection's local address, for example address 2 and {5, 0} give {2, 5,
        // 0}. An unknown connection returns the same array unchanged.
        return localAddr != null ? ArrayUtils.addFirst(msgAddr, localAddr.byteValue()) : msgAddr;
    }

    /**
     * finds the next localAddress
     * 
     * @return the next local address
     */
    int computeNextLocalAddress() {
        // we search for the next free key
        OrderedMapIterator<Integer, String> iterator = localAddrToConnectionMap.mapIterator();
        // Returns the key after the first occupied key whose successor is missing. Keys {0, 1, 3}
        // give 2, and {0, 1, 2} give 3. Keys {1, 2} give 3, never 0. An empty map gives 0.
        while (iterator.hasNext()) {
            int iterAddr = iterator.next();

            // we check whether there is a following key
            Integer nextAddr = localAddrToConnectionMap.nextKey(iterAddr);
            if (nextAddr == null || nextAddr != iterAddr + 1) {
                // the key +1 is free: a gap or the end of the map
                return iterAddr + 1;
            }
        }

        // there is no free address

        // we take the last address and take this +1
        return localAddrToConnectionMap.isEmpty()
            ? 0
            : localAddrToConnectionMap.lastKey() + 1;
    }
}
