/*
 * Builds a map from vendor/product id pairs to the fully qualified names of simulator classes
 * found on the classpath. A Spring classpath scanner picks up classes carrying either the single
 * simulator annotation or its container form. Each vid/pid pair declared on such a class becomes a
 * key mapped to that class's name.
 */
package org.calnevan.wizard.core.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulators;
import org.calnevan.jbidibc.simulation.annotation.CalnevanVidPid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class CalnevanNodeSimulatorScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CalnevanNodeSimulatorScanner.class);

    /**
     * Scans org.calnevan.wizard.simulation and its subpackages, and returns an empty map if no class
     * matches.
     */
    public static Map<CalnevanVidPid, String> findSimulatorClasses() {
        Map<CalnevanVidPid, String> simulatorClassMapping = new HashMap<>();

        // Passing false turns off the default component filters, so only the two include filters
        // below decide which classes become candidates.
        ClassPathScanningCandidateComponentProvider provider =
            new ClassPathScanningCandidateComponentProvider(
                false);
        // don't make it too loose
        provider.addIncludeFilter(new AnnotationTypeFilter(CalnevanNodeSimulator.class));
        // The container annotation is what a class carries when it declares several simulator
        // annotations, so without this filter those classes would be skipped.
        provider.addIncludeFilter(new AnnotationTypeFilter(CalnevanNodeSimulators.class));

        // Find classes with annotation
        Set<BeanDefinition> beanDefs = provider.findCandidateComponents("org.calnevan.wizard.simulation");
        for (BeanDefinition bd : beanDefs) {
            if (bd instanceof AnnotatedBeanDefinition) {
                String clazzName = ((AnnotatedBeanDefinition) bd).getMetadata().getClassName();
                Map<String, Object> annotAttributeMap =
                    ((AnnotatedBeanDefinition) bd).getMetadata().getAnnotationAttributes(
                        CalnevanNodeSimulator.class.getCanonicalName());
                // Null means the single annotation is absent, so the class matched through the
                // container filter instead.
                if (annotAttributeMap == null) {
                    // try CalnevanNodeSimulators
                    Map<String, Object> annotAttributeMapSimulators =
                        ((AnnotatedBeanDefinition) bd).getMetadata()
                            .getAnnotationAttributes(CalnevanNodeSimulators.class.getCanonicalName());
                    // The container's value attribute holds the nested annotations as an array of
                    // attribute sets, one per vid/pid pair.
                    AnnotationAttributes[] attrs =
                        (AnnotationAttributes[]) annotAttributeMapSimulators.get("value");
                    for (AnnotationAttributes attr : attrs) {
                        // Each pair gets its own key, so a class with three nested annotations
                        // yields three entries sharing one class name.
                        simulatorClassMapping.put(CalnevanVidPid.of(attr.get("vid").toString(), attr.get("pid").toString()),
                            clazzName);
                    }
                } else {
                    // Put replaces any earlier entry, so a pair claimed by two classes keeps
                    // whichever class the scan reaches last.
                    simulatorClassMapping.put(
                        CalnevanVidPid.of(annotAttributeMap.get("vid").toString(),
                            annotAttributeMap.get("pid").toString()),
                        clazzName);
                }
            }
        }

        LOGGER.info("Found simulatorClasses: {}", simulatorClassMapping);
        return simulatorClassMapping;
    }
}
