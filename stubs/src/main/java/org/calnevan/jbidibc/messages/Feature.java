// Stands in for the protocol library's Feature: a numbered setting of a node with its value.
package org.calnevan.jbidibc.messages;

import java.util.List;

import org.calnevan.jbidibc.messages.enums.FeatureEnum;

public class Feature {

    private final int type;

    private int value;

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

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * @return the feature with the number or {@code null}
     */
    public static Feature findFeature(List<Feature> features, int number) {
        return features.stream().filter(feature -> feature.getType() == number).findFirst().orElse(null);
    }

    public static Feature clone(Feature feature) {
        return new Feature(feature.type, feature.value);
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
