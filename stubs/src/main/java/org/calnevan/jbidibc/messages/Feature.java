// Stands in for the protocol library's Feature: a numbered setting of a node with its value.
package org.calnevan.jbidibc.messages;

import java.util.List;

import org.calnevan.jbidibc.messages.enums.FeatureEnum;

public class Feature {

    private final int type;

    private final int value;

    public Feature(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the value of the feature in the list, {@code null} if the list does not have it
     */
    public static Integer getIntegerFeatureValue(List<Feature> features, FeatureEnum featureEnum) {
        return features.stream().filter(feature -> feature.getType() == featureEnum.getNumber()).findFirst()
            .map(Feature::getValue).orElse(null);
    }

    @Override
    public String toString() {
        return "Feature[type=" + type + ", value=" + value + "]";
    }
}
