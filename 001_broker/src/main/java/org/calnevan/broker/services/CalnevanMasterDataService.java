/*
 * Supplies the broker's master data: protocol signature, TCP port and pairing timings. Defaults
 * come from validated master-data properties, and the data is persisted to a YAML file under the
 * home path. On the first read, the stored file is only logged and then overwritten with the
 * configured values. The result is cached in masterDataOpt. Each getter falls back to its
 * configured default when the cached value is null or zero, and writes the patched record back to
 * the file.
 */
package org.calnevan.broker.services;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.calnevan.broker.entities.CalnevanMasterData;
import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * With Validated, the size and range constraints on the fields below are checked when the
 * master-data properties are bound, so out-of-range settings stop startup instead of reaching the
 * getters.
 */
@Validated
@ConfigurationProperties("master-data")
public class CalnevanMasterDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanMasterDataService.class);
    /**
     * The file name is built from this base, the suffix and .yml; for example suffix -dev gives
     * MasterData-dev.yml inside the home path.
     */
    private static final String MASTER_DATA_FILENAME = "MasterData";

    private final File file;
    private final DefaultObjectMapper objectMapper;
    /**
     * Empty until the first readMasterData call; afterwards it always holds the last record passed
     * to writeAndNoticeMasterData, even if writing that record failed.
     */
    private Optional<CalnevanMasterData> masterDataOpt;

    @NotNull
    @Size(min = 5, max = 48)
    @Value("${master-data.signature:CalneVan-Broker}")
    private String signature;

    /**
     * The allowed range is the dynamic or private port range, 49152 to 65535.
     */
    @Min(49152)
    @Max(65535)
    @Value("${master-data.tcp-port-number:62875}")
    private int tcpPortNumber;

    /**
     * The range 0 to 255 fits an unsigned byte, but getOptionalPairingWaitTimeoutSec casts to a
     * signed Java byte, so for example 200 comes out as -56.
     */
    @Min(0)
    @Max(255)
    @Value("${master-data.pairing-wait-timeout-sec:30}")
    private int pairingWaitTimeoutSec;
    /**
     * Decides whether getOptionalPairingWaitTimeoutSec returns the configured timeout or an empty
     * Optional.
     */
    @Value("${master-data.pairing-wait-timeout-with-request:false}")
    private boolean pairingWaitTimeoutWithRequest;
    @Min(1)
    @Max(5)
    @Value("${master-data.pairing-button-long-pressed-time-sec:3}")
    private int pairingButtonLongPressedTimeSec;

    /**
     * The constructor does no file access; the file is first read on the first getter call.
     */
    public CalnevanMasterDataService(String homePath, String fileSuffix, DefaultObjectMapper objectMapper) {
        file = new File(new File(homePath), MASTER_DATA_FILENAME + fileSuffix + ".yml");
        this.objectMapper = objectMapper;
        masterDataOpt = Optional.empty();
    }

    /**
     * readMasterData has filled the cache before the null check, so the get below cannot fail.
     */
    public String getNetCalnevanSignature() {
        String netCalnevanSignature = readMasterData().signature();
        if (netCalnevanSignature == null) {
            netCalnevanSignature = signature;
            LOGGER.warn("got no signature from persisted configuration - we take default value ({})!",
                netCalnevanSignature);
            writeAndNoticeMasterData(masterDataOpt.get().withSignature(netCalnevanSignature));
        }
        return netCalnevanSignature;
    }

    public int getNetCalnevanTcpPortNumber() {
        int netCalnevanTcpPortNumber = readMasterData().netCalnevanTcpPortNumber();
        // Zero stands for a missing port, since an int field has no null.
        if (netCalnevanTcpPortNumber == 0) {
            netCalnevanTcpPortNumber = tcpPortNumber;
            LOGGER.warn("got no netCalneVan TCP port number from persisted configuration - we take default value ({})!",
                netCalnevanTcpPortNumber);
            writeAndNoticeMasterData(masterDataOpt.get().withNetCalnevanTcpPortNumber(netCalnevanTcpPortNumber));
        }
        return netCalnevanTcpPortNumber;
    }

    public int getPairingWaitTimeoutSec() {
        int netCalnevanPairingWaitTimeoutSec = readMasterData().pairingWaitTimeoutSec();
        // Same fallback as the port: zero means unset, and the configured default is persisted in
        // its place.
        if (netCalnevanPairingWaitTimeoutSec == 0) {
            netCalnevanPairingWaitTimeoutSec = pairingWaitTimeoutSec;
            LOGGER.warn("""
                got no pairing wait timeout from persisted configuration - we take default value ({} seconds)!""",
                netCalnevanPairingWaitTimeoutSec);
            writeAndNoticeMasterData(masterDataOpt.get().withPairingWaitTimeoutSec(netCalnevanPairingWaitTimeoutSec));
        }
        return netCalnevanPairingWaitTimeoutSec;
    }

    public int getPairingButtonLongPressedTimeSec() {
        int netCalnevanPairingButtonLongPressedTimeSec = readMasterData().pairingButtonLongPressedTimeSec();
        // Same zero-means-unset fallback, here for the button long-press time.
        if (netCalnevanPairingButtonLongPressedTimeSec == 0) {
            netCalnevanPairingButtonLongPressedTimeSec = pairingButtonLongPressedTimeSec;
            LOGGER.warn("""
                got no pairing button long pressed time from persisted configuration - we take default value ({} seconds)!""",
                netCalnevanPairingButtonLongPressedTimeSec);
            writeAndNoticeMasterData(
                masterDataOpt.get().withPairingButtonLongPressedTimeSec(netCalnevanPairingButtonLongPressedTimeSec));
        }
        return netCalnevanPairingButtonLongPressedTimeSec;
    }

    public Optional<Byte> getOptionalPairingWaitTimeoutSec() {
        // Reads the configured field directly, not the cached or persisted record, so a value
        // patched into the file has no effect here.
        return pairingWaitTimeoutWithRequest ? Optional.of((byte) pairingWaitTimeoutSec) : Optional.empty();
    }

    /**
     * On the first call the persisted record is read only to log it; the configured values then
     * replace it and are written back. Later calls return the cache without touching the file.
     */
    private CalnevanMasterData readMasterData() {
        if (masterDataOpt.isEmpty()) {
            // An empty result only changes which line is logged, because the configured record is
            // used either way.
            Optional<CalnevanMasterData> readMasterDataOpt = objectMapper.readValue(file, CalnevanMasterData.class);
            readMasterDataOpt.ifPresentOrElse(
                md -> LOGGER.info("read master data: {} - we overwrite them with configured data!", md),
                () -> LOGGER.info("got no persisted master data - we take configured values!"));
            CalnevanMasterData configuredMasterData =
                new CalnevanMasterData(signature, tcpPortNumber, pairingWaitTimeoutSec, pairingButtonLongPressedTimeSec,
                    pairingWaitTimeoutWithRequest);
            writeAndNoticeMasterData(configuredMasterData);
        }
        return masterDataOpt.get();
    }

    private void writeAndNoticeMasterData(CalnevanMasterData masterData) {
        // The cache is updated before the write, so getters keep working from memory when the file
        // cannot be written.
        masterDataOpt = Optional.of(masterData);
        try {
            objectMapper.writeValue(file, masterData);
            LOGGER.info("wrote master data: {}", masterData);
        }
        catch (IOException e) {
            // Write failures are logged and swallowed, so callers never see the IOException.
            LOGGER.error("could not write master data ({}) to file {} - we ignore it! {}", masterData, file.getPath(),
                e);
        }
    }
}
