package org.calnevan.wizard.simulation;

import java.util.LinkedHashSet;
import java.util.Set;

import org.calnevan.jbidibc.messages.enums.FeatureEnum;
import org.calnevan.jbidibc.simulation.annotation.CalnevanNodeSimulator;

/**
 * The simulated ReadyXP node, with 8 accessories and 8 switch outputs. It keeps a table of accessory mappings, each
 * a vendor CV named "AME &lt;unique id&gt; &lt;accessory&gt; &lt;aspect&gt; &lt;DCC accessory address&gt; &lt;DCC
 * aspect&gt;": writing "1" adds the mapping, writing "" deletes it, both answered with the CV as the table holds it ("1" or ""). Reading "AMR *" answers the
 * number of mappings, then each mapping; writing "AMR *" with "" deletes all and is answered with "".
 */
@CalnevanNodeSimulator(vid = "13", pid = "128")
public class ReadyXPSimulator extends AbstractSimulator {

    private static final String MAPPING_RANGE = "AMR *";

    private static final String MAPPING_ENTRY = "AME ";

    private final Set<String> accessoryMappings = new LinkedHashSet<>();

    public ReadyXPSimulator(byte[] addr, long uniqueId) {
        super(addr, uniqueId, "ReadyXP");
        addFeature(FeatureEnum.FEATURE_ACCESSORY_COUNT.getNumber(), 8);
        addFeature(FeatureEnum.FEATURE_CTRL_SWITCH_COUNT.getNumber(), 8);
    }

    @Override
    protected boolean processVendorData(String name, String value) {
        if (MAPPING_RANGE.equals(name)) {
            if (value == null) {
                sendVendorData(name, Integer.toString(accessoryMappings.size()));
                accessoryMappings.forEach(mapping -> sendVendorData(mapping, "1"));
            }
            else if (value.isEmpty()) {
                accessoryMappings.clear();
                sendVendorData(name, "");
            }
            else {
                sendVendorData(name, Integer.toString(accessoryMappings.size()));
            }
            return true;
        }
        if (name.startsWith(MAPPING_ENTRY)) {
            if (value != null && value.isEmpty()) {
                accessoryMappings.remove(name);
            }
            else if (value != null) {
                accessoryMappings.add(name);
            }
            sendVendorData(name, accessoryMappings.contains(name) ? "1" : "");
            return true;
        }
        return false;
    }
}
