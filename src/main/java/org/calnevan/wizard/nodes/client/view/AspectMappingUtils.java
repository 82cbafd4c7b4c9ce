/*
 * Joins the five parts of an aspect mapping into one blank-separated string, with the unique id
 * first as text.
 */
package org.calnevan.wizard.nodes.client.view;

import org.calnevan.jbidibc.messages.utils.ByteUtils;

/**
 * The text form of an accessory mapping in the vendor CV names of the node.
 */
public final class AspectMappingUtils {

    private AspectMappingUtils() {
    }

    /**
     * @return the unique id in hex, accessory, aspect, DCC accessory address and DCC aspect, separated by blanks, e.g.
     *         "05000D00790001 3 0 12 1"
     */
    public static String prepareAspectMapping(long uniqueId, Integer accessoryNumber, Integer aspectNumber,
        Integer dccAccessoryAddress, Integer dccAspect) {
        // The Integer arguments may be null; String.valueOf then gives the text "null" for that
        // part instead of failing.
        return String.join(" ", ByteUtils.getUniqueIdAsString(uniqueId), String.valueOf(accessoryNumber),
            String.valueOf(aspectNumber), String.valueOf(dccAccessoryAddress), String.valueOf(dccAspect));
    }
}
