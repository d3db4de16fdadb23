package org.calnevan.springbidib.services;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.calnevan.springbidib.entities.CalnevanFeature;
import org.calnevan.springbidib.entities.DefaultObjectMapper;
import org.calnevan.springbidib.reference.CalnevanMessages;
import org.calnevan.springbidib.utils.CalnevanRemoteContentUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The feature table of this node: the default string size, the features configured for the suffix in
 * {@code calnevan.features} (like {@code {Broker:{FEATURE_STRING_SIZE:24}}}) and the values set by a host, which are
 * kept in the file Features&lt;suffix&gt;.yml.
 */
public class CalnevanFeatureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanFeatureService.class);
    private static final String FEATURES_FILENAME = "Features";
    private static final byte FEATURE_STRING_SIZE = (byte) CalnevanMessages.FEATURE_STRING_SIZE;
    private static final byte DEFAULT_STRING_SIZE = 24;

    private final File file;
    private final DefaultObjectMapper objectMapper;
    /**
     * Keys are feature numbers taken unsigned (0..255), so the TreeMap iterates in ascending wire
     * order: 200 sorts after 5, not before.
     */
    private final Map<Integer, CalnevanFeature> features = new TreeMap<>();
    private Iterator<CalnevanFeature> featureIterator;

    public CalnevanFeatureService(final String path, final String suffix, final DefaultObjectMapper objectMapper,
        final Map<String, Map<String, Byte>> calnevanFeatures) {
        this.file = new File(new File(path), FEATURES_FILENAME + suffix + ".yml");
        this.objectMapper = objectMapper;

        // Order matters here, because later puts replace earlier ones. Stored values beat
        // configured ones, and configured ones beat the default string size.
        put(new CalnevanFeature(FEATURE_STRING_SIZE, DEFAULT_STRING_SIZE));
        // an empty SpEL map {} arrives as null
        Map<String, Map<String, Byte>> configured = calnevanFeatures == null ? Map.of() : calnevanFeatures;
        configured.getOrDefault(suffix, Map.of()).forEach((name, value) -> CalnevanRemoteContentUtils
            .calnevanFeatureNumber(name).ifPresentOrElse(number -> put(new CalnevanFeature(number.byteValue(), value)),
                () -> LOGGER.warn("unknown feature {} - we ignore it!", name)));
        // A missing or unreadable file yields nothing, and the node keeps the default and
        // configured values.
        objectMapper.readValue(file, new TypeReference<List<CalnevanFeature>>() {
        }).ifPresent(stored -> stored.forEach(this::put));
        resetEntries();
    }

    public synchronized Optional<CalnevanFeature> getEntry(final byte number) {
        // Masking with 0xFF matches the keys put() uses, so (byte) -56 finds feature 200.
        return Optional.ofNullable(features.get(number & 0xFF));
    }

    /**
     * @return the next feature of the list that {@link #resetEntries()} restarts
     */
    public synchronized Optional<CalnevanFeature> nextEntry() {
        // featureIterator is set in the constructor, so it is never null here. After the last
        // feature this keeps returning empty until resetEntries().
        return featureIterator.hasNext() ? Optional.of(featureIterator.next()) : Optional.empty();
    }

    /**
     * Restarts the feature list.
     *
     * @return the count of features
     */
    public synchronized byte resetEntries() {
        // The iterator walks a snapshot of the features. Values changed by setEntry afterwards are
        // not seen until the next reset.
        featureIterator = new ArrayList<>(features.values()).iterator();
        // This count is at most 256 and is read unsigned. For example, 200 features give (byte)
        // -56.
        return (byte) features.size();
    }

    /**
     * Sets the value of an existing feature and stores it.
     *
     * @return the feature with its new value, empty if there is no such feature
     */
    public synchronized Optional<CalnevanFeature> setEntry(final byte number, final byte value) {
        // Only known numbers can be set; an unknown number adds nothing and writes no file.
        if (!features.containsKey(number & 0xFF)) {
            return Optional.empty();
        }
        CalnevanFeature feature = new CalnevanFeature(number, value);
        put(feature);
        try {
            // The whole table is written, including the default and configured values, so they
            // come back as stored values on the next start.
            objectMapper.writeValue(file, new ArrayList<>(features.values()));
        } catch (IOException e) {
            // The new value stays in memory and is returned even when the write fails.
            LOGGER.error("could not write features to file {} - we ignore it!", file.getPath());
        }
        return Optional.of(feature);
    }

    private void put(final CalnevanFeature feature) {
        features.put(feature.number() & 0xFF, feature);
    }
}
