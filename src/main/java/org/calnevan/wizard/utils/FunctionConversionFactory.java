/*
 * Translates macro steps between the wizard's Function model and the calnevan2 schema MacroPoint
 * objects. The outbound convert picks a helper by the function's string key and casts the function
 * to the model class that key implies. The inbound convert picks a helper by the runtime
 * MacroPoint subtype and resolves port and flag numbers against the lists held by the given node.
 * Every helper builds a fresh target object, copies delay and output number field by field, and
 * translates actions through explicit enum switches. An unrecognised key or subtype is logged as a
 * warning and yields null, so callers must be ready for a null result.
 */
package org.calnevan.wizard.utils;

import static org.calnevan.wizard.api.model.function.DelayFunction.DelayFunctionBuilder.delayFunction;
import static org.calnevan.wizard.api.model.function.RandomDelayFunction.RandomDelayFunctionBuilder.randomDelayFunction;

import java.util.List;

import org.calnevan.jbidibc.core.schema.calnevan2.DirectionType;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionAccessoryNotification;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionCriticalSection;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionDelay;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionFlag;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionInput;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionMacro;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionOutputLight;
import org.calnevan.jbidibc.core.schema.calnevan2.FunctionOutputSwitch;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPoint;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointAccessoryNotification;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointCriticalSection;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointDelay;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointFlag;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointInput;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointMacro;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputAnalog;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputBacklight;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputLight;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputMotor;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputServo;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputSound;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputSwitch;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointOutputSwitchPair;
import org.calnevan.jbidibc.core.schema.calnevan2.MacroPointServoMoveQuery;
import org.calnevan.wizard.api.model.Flag;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.api.model.function.AccessoryOkayFunction;
import org.calnevan.wizard.api.model.function.AnalogPortAction;
import org.calnevan.wizard.api.model.function.BacklightPortAction;
import org.calnevan.wizard.api.model.function.CriticalFunction;
import org.calnevan.wizard.api.model.function.DelayFunction;
import org.calnevan.wizard.api.model.function.FlagFunction;
import org.calnevan.wizard.api.model.function.Function;
import org.calnevan.wizard.api.model.function.InputFunction;
import org.calnevan.wizard.api.model.function.LightPortAction;
import org.calnevan.wizard.api.model.function.MacroFunction;
import org.calnevan.wizard.api.model.function.MotorPortAction;
import org.calnevan.wizard.api.model.function.RandomDelayFunction;
import org.calnevan.wizard.api.model.function.ServoMoveQueryFunction;
import org.calnevan.wizard.api.model.function.ServoPortAction;
import org.calnevan.wizard.api.model.function.SoundPortAction;
import org.calnevan.wizard.api.model.function.SwitchPairPortAction;
import org.calnevan.wizard.api.model.function.SwitchPortAction;
import org.calnevan.wizard.api.utils.PortListUtils;
import org.calnevan.wizard.common.utils.FlagListUtils;
import org.calnevan.wizard.model.ports.AnalogPort;
import org.calnevan.wizard.model.ports.BacklightPort;
import org.calnevan.wizard.model.ports.InputPort;
import org.calnevan.wizard.model.ports.LightPort;
import org.calnevan.wizard.model.ports.MotorPort;
import org.calnevan.wizard.model.ports.ServoPort;
import org.calnevan.wizard.model.ports.SoundPort;
import org.calnevan.wizard.model.ports.SwitchPairPort;
import org.calnevan.wizard.model.ports.SwitchPort;
import org.calnevan.wizard.model.status.AccessoryOkayStatus;
import org.calnevan.wizard.model.status.CalnevanStatus;
import org.calnevan.wizard.model.status.CriticalFunctionStatus;
import org.calnevan.wizard.model.status.FlagStatus;
import org.calnevan.wizard.model.status.InputStatus;
import org.calnevan.wizard.model.status.LightPortStatus;
import org.calnevan.wizard.model.status.MacroStatus;
import org.calnevan.wizard.model.status.MotorPortStatus;
import org.calnevan.wizard.model.status.SwitchPortStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between the wizard's function model and the calnevan2 schema macro points, in both
 * directions. Each convertX/convertMacroPointX pair maps the same enum values both ways, so adding
 * a value on one side needs the matching case on the other. Port references are written as the
 * port's id and read back by port number, so a round trip only finds the same port when those two
 * agree.
 */
public class FunctionConversionFactory {
    /**
     * Static and shared; the class keeps no other state, so one instance can serve any number of
     * conversions in any order.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FunctionConversionFactory.class);

    /**
     * Dispatches on getKey() rather than on the runtime class, so key and concrete class must
     * agree: a function keyed "servo" that is not a ServoPortAction fails with ClassCastException
     * at the cast. Keys are compared case-sensitively, so "switchpair" matches but "switchPair"
     * falls to the default branch.
     */
    public MacroPoint convert(Function<? extends CalnevanStatus> function) {
        // Stays null when no case matches, which is what callers receive for an unknown key.
        MacroPoint macroPoint = null;

        // Logged at info level on every call, so converting a long macro writes one line per step.
        LOGGER.info("Current key: {}", function.getKey());

        // A String switch calls hashCode on the key first, so a null key throws
        // NullPointerException before any case is tried.
        switch (function.getKey()) {
            case "accessoryOkay":
                macroPoint = convertAccessoryAction((AccessoryOkayFunction) function);
                break;
            case "analog":
                macroPoint = convertAnalogPortAction((AnalogPortAction) function);
                break;
            case "backlight":
                macroPoint = convertBacklightPortAction((BacklightPortAction) function);
                break;
            case "critical":
                macroPoint = convertCriticalAction((CriticalFunction) function);
                break;
            case "delay":
                macroPoint = convertDelayAction((DelayFunction) function);
                break;
            case "flag":
                macroPoint = convertFlagAction((FlagFunction) function);
                break;
            case "input":
                macroPoint = convertInputAction((InputFunction) function);
                break;
            case "light":
                macroPoint = convertLightPortAction((LightPortAction) function);
                break;
            case "macro":
                macroPoint = convertMacroAction((MacroFunction) function);
                break;
            case "motor":
                macroPoint = convertMotorPortAction((MotorPortAction) function);
                break;
            case "randomDelay":
                macroPoint = convertRandomDelayAction((RandomDelayFunction) function);
                break;
            case "servo":
                macroPoint = convertServoPortAction((ServoPortAction) function);
                break;
            // This key, not "servo", selects the query conversion; "servo" produces a position
            // command instead.
            case "moveServoQuery":
                macroPoint = convertServoMoveQueryAction((ServoMoveQueryFunction) function);
                break;
            case "sound":
                macroPoint = convertSoundPortAction((SoundPortAction) function);
                break;
            case "switch":
                macroPoint = convertSwitchPortAction((SwitchPortAction) function);
                break;
            case "switchpair":
                macroPoint = convertSwitchPairPortAction((SwitchPairPortAction) function);
                break;
            // No exception is raised here; the warning is the only signal, and the method returns
            // null.
            default:
                LOGGER.warn("Unknown function detected: {}", function);
                break;
        }

        return macroPoint;
    }

    /**
     * Resolves the inverse direction by runtime type. Branches are tested in order and the first
     * instanceof match wins, so if one schema type ever extended another, the subtype's branch
     * would have to come first. The node is dereferenced only inside branches that need port or
     * flag lists; macro, delay and critical-section points never touch it.
     */
    public Function<? extends CalnevanStatus> convert(MacroPoint macroPoint, final NodeInterface node) {
        Function<? extends CalnevanStatus> function = null;

        LOGGER.info("Current macroPoint: {}", macroPoint);

        // instanceof is false for null, so a null macroPoint fails every test, reaches the warning
        // branch and yields null.
        if (macroPoint instanceof MacroPointInput) {
            // Input points and accessory notifications both resolve against node.getInputPorts(),
            // so they see the same ports.
            function = convertInputPoint((MacroPointInput) macroPoint, node.getInputPorts());
        }
        else if (macroPoint instanceof MacroPointMacro) {
            function = convertMacroPointMacro((MacroPointMacro) macroPoint);
        }
        else if (macroPoint instanceof MacroPointFlag) {
            // Flags are looked up in node.getFlags() through FlagListUtils rather than
            // PortListUtils.
            function = convertMacroPointFlag((MacroPointFlag) macroPoint, node.getFlags());
        }
        else if (macroPoint instanceof MacroPointDelay) {
            // Fixed and random delays both arrive as MacroPointDelay; convertMacroPointDelay
            // decides which model type to build.
            function = convertMacroPointDelay((MacroPointDelay) macroPoint);
        }
        else if (macroPoint instanceof MacroPointCriticalSection) {
            function = convertMacroPointCriticalSection((MacroPointCriticalSection) macroPoint);
        }
        else if (macroPoint instanceof MacroPointAccessoryNotification) {
            function =
                convertMacroPointAccessoryNotification(
                    (MacroPointAccessoryNotification) macroPoint, node.getInputPorts());
        }
        else if (macroPoint instanceof MacroPointServoMoveQuery) {
            // Move queries and servo outputs both resolve against getServoPorts(); only the schema
            // type tells them apart.
            function = convertMacroPointServoMoveQuery((MacroPointServoMoveQuery) macroPoint, node.getServoPorts());
        }
        else if (macroPoint instanceof MacroPointOutputServo) {
            function = convertMacroPointOutputServo((MacroPointOutputServo) macroPoint, node.getServoPorts());
        }
        else if (macroPoint instanceof MacroPointOutputSwitch) {
            function = convertMacroPointOutputSwitch((MacroPointOutputSwitch) macroPoint, node.getSwitchPorts());
        }
        else if (macroPoint instanceof MacroPointOutputSwitchPair) {
            function =
                convertMacroPointOutputSwitchPair((MacroPointOutputSwitchPair) macroPoint, node.getSwitchPairPorts());
        }
        else if (macroPoint instanceof MacroPointOutputSound) {
            function = convertMacroPointOutputSound((MacroPointOutputSound) macroPoint, node.getSoundPorts());
        }
        else if (macroPoint instanceof MacroPointOutputMotor) {
            function = convertMacroPointOutputMotor((MacroPointOutputMotor) macroPoint, node.getMotorPorts());
        }
        else if (macroPoint instanceof MacroPointOutputAnalog) {
            function = convertMacroPointOutputAnalog((MacroPointOutputAnalog) macroPoint, node.getAnalogPorts());
        }
        else if (macroPoint instanceof MacroPointOutputLight) {
            function = convertMacroPointOutputLight((MacroPointOutputLight) macroPoint, node.getLightPorts());
        }
        else if (macroPoint instanceof MacroPointOutputBacklight) {
            function =
                convertMacroPointOutputBacklight(
                    (MacroPointOutputBacklight) macroPoint, node.getBacklightPorts());
        }
        else {
            LOGGER.warn("Unhandled macroPoint detected: {}", macroPoint);
        }

        return function;
    }

    /**
     * The action is set first and the input number afterwards regardless of the action, so an
     * unmapped action still yields a point carrying an input number but no function. getInput()
     * must be non-null, or the id lookup throws NullPointerException.
     */
    protected MacroPoint convertInputAction(InputFunction function) {
        MacroPointInput macroPoint = new MacroPointInput();
        // Switching on a null action throws NullPointerException; the default case only catches
        // enum constants that have no mapping here.
        switch (function.getAction()) {
            case QUERY0:
                macroPoint.setFunction(FunctionInput.WAIT_FOR_0);
                break;
            case QUERY1:
                macroPoint.setFunction(FunctionInput.WAIT_FOR_1);
                break;
            default:
                LOGGER.warn("Unknown input action detected: {}", function);
                break;
        }

        // The port's id becomes the schema input number; for example, an InputPort with id 3
        // produces input number 3.
        macroPoint.setInputNumber(function.getInput().getId());

        return macroPoint;
    }

    /**
     * Inverse of convertInputAction: WAIT_FOR_0 and WAIT_FOR_1 become QUERY0 and QUERY1, and the
     * port is found in inputPorts rather than created.
     */
    protected InputFunction convertInputPoint(MacroPointInput macroPoint, List<InputPort> inputPorts) {
        InputFunction function = new InputFunction();
        switch (macroPoint.getFunction()) {
            case WAIT_FOR_0:
                function.setAction(InputStatus.QUERY0);
                break;
            case WAIT_FOR_1:
                function.setAction(InputStatus.QUERY1);
                break;
            default:
                LOGGER.warn("Unknown input action detected: {}", macroPoint);
                break;
        }

        // Whatever findPortByPortNumber returns for this number is stored by setInput as it is.
        InputPort inputPort = PortListUtils.findPortByPortNumber(inputPorts, macroPoint.getInputNumber());

        function.setInput(inputPort);

        return function;
    }

    /**
     * The macro id is copied as a plain number with no lookup, unlike ports and flags, so it is
     * not checked against the node's macros here.
     */
    protected MacroPoint convertMacroAction(MacroFunction function) {
        MacroPointMacro macroPoint = new MacroPointMacro();
        switch (function.getAction()) {
            case START:
                macroPoint.setFunction(FunctionMacro.START);
                break;
            case STOP:
                macroPoint.setFunction(FunctionMacro.STOP);
                break;
            default:
                LOGGER.warn("Unknown macro action detected: {}", function);
                break;
        }
        macroPoint.setMacroNumber(function.getMacroId());
        return macroPoint;
    }

    /**
     * Needs no node or list because the macro number is copied straight back into the macro id;
     * this is why the dispatcher calls it without the node.
     */
    protected MacroFunction convertMacroPointMacro(final MacroPointMacro macroPoint) {
        MacroFunction function = new MacroFunction();
        switch (macroPoint.getFunction()) {
            case START:
                function.setAction(MacroStatus.START);
                break;
            case STOP:
                function.setAction(MacroStatus.STOP);
                break;
            default:
                LOGGER.warn("Unknown macro action detected: {}", macroPoint);
                break;
        }
        function.setMacroId(macroPoint.getMacroNumber());
        return function;
    }

    /**
     * The model's CLEAR corresponds to the schema's RESET; the other three names match. The flag's
     * id becomes the flag number, so getFlag() must be non-null.
     */
    protected MacroPoint convertFlagAction(FlagFunction function) {
        MacroPointFlag macroPoint = new MacroPointFlag();
        switch (function.getAction()) {
            case CLEAR:
                macroPoint.setFunction(FunctionFlag.RESET);
                break;
            case QUERY_0:
                macroPoint.setFunction(FunctionFlag.QUERY_0);
                break;
            case QUERY_1:
                macroPoint.setFunction(FunctionFlag.QUERY_1);
                break;
            case SET:
                macroPoint.setFunction(FunctionFlag.SET);
                break;
            default:
                LOGGER.warn("Unknown flag action detected: {}", function);
                break;
        }
        macroPoint.setFlagNumber(function.getFlag().getId());
        return macroPoint;
    }

    /**
     * Reverse of convertFlagAction: RESET maps back to CLEAR, so a flag step keeps its action over
     * a round trip.
     */
    protected FlagFunction convertMacroPointFlag(MacroPointFlag macroPoint, final List<Flag> flags) {
        FlagFunction function = new FlagFunction();
        switch (macroPoint.getFunction()) {
            case RESET:
                function.setAction(FlagStatus.CLEAR);
                break;
            case QUERY_0:
                function.setAction(FlagStatus.QUERY_0);
                break;
            case QUERY_1:
                function.setAction(FlagStatus.QUERY_1);
                break;
            case SET:
                function.setAction(FlagStatus.SET);
                break;
            default:
                LOGGER.warn("Unknown flag action detected: {}", macroPoint);
                break;
        }

        // Looked up by number among the node's flags and stored as returned.
        Flag flag = FlagListUtils.findFlagByNumber(flags, macroPoint.getFlagNumber());

        function.setFlag(flag);

        return function;
    }

    /**
     * A fixed delay stores getDelay() directly under the FIXED marker.
     */
    protected MacroPoint convertDelayAction(DelayFunction function) {
        MacroPointDelay macroPoint = new MacroPointDelay();
        macroPoint.setFunction(FunctionDelay.FIXED);
        macroPoint.setDelay(function.getDelay());
        return macroPoint;
    }

    /**
     * A random delay writes only getMaximumValue(), into the same delay field a fixed delay uses;
     * the RANDOM marker alone tells the two apart. For example, a random delay with maximum 50
     * becomes a MacroPointDelay with RANDOM and delay 50.
     */
    protected MacroPoint convertRandomDelayAction(RandomDelayFunction function) {
        MacroPointDelay macroPoint = new MacroPointDelay();
        macroPoint.setFunction(FunctionDelay.RANDOM);
        macroPoint.setDelay(function.getMaximumValue());
        return macroPoint;
    }

    /**
     * Only an exact FIXED marker yields a DelayFunction; every other value, including RANDOM and a
     * null function (FIXED.equals(null) is false), builds a RandomDelayFunction. Tracing the
     * example above, RANDOM with delay 50 gives randomDelayFunction().withDelay(50), so the stored
     * maximum comes back through withDelay.
     */
    protected Function<? extends CalnevanStatus> convertMacroPointDelay(MacroPointDelay macroPoint) {
        if (FunctionDelay.FIXED.equals(macroPoint.getFunction())) {
            return delayFunction().withDelay(macroPoint.getDelay()).build();
        }
        else {
            return randomDelayFunction().withDelay(macroPoint.getDelay()).build();
        }
    }

    /**
     * Critical sections carry only BEGIN or END, with no port, number or delay, so nothing else is
     * copied.
     */
    protected MacroPoint convertCriticalAction(CriticalFunction function) {
        MacroPointCriticalSection macroPoint = new MacroPointCriticalSection();
        switch (function.getAction()) {
            case BEGIN:
                macroPoint.setFunction(FunctionCriticalSection.BEGIN);
                break;
            case END:
                macroPoint.setFunction(FunctionCriticalSection.END);
                break;
            default:
                LOGGER.warn("Unknown criticalSection action detected: {}", function);
                break;
        }
        return macroPoint;
    }

    /**
     * Needs no node data, matching the dispatcher's call without a port list.
     */
    protected CriticalFunction convertMacroPointCriticalSection(MacroPointCriticalSection macroPoint) {
        CriticalFunction function = new CriticalFunction();
        switch (macroPoint.getFunction()) {
            case BEGIN:
                function.setAction(CriticalFunctionStatus.BEGIN);
                break;
            case END:
                function.setAction(CriticalFunctionStatus.END);
                break;
            default:
                LOGGER.warn("Unknown criticalSection action detected: {}", macroPoint);
                break;
        }
        return function;
    }

    /**
     * The input number is written only for the two query actions. NO_FEEDBACK maps to plain OKAY
     * and never calls getInput(), so that action works without an input set. The warning logs only
     * the action, not the whole function.
     */
    protected MacroPoint convertAccessoryAction(AccessoryOkayFunction function) {
        MacroPointAccessoryNotification macroPoint = new MacroPointAccessoryNotification();
        switch (function.getAction()) {
            case QUERY0:
                macroPoint.setFunction(FunctionAccessoryNotification.OKAY_IF_INPUT_0);
                // The port id becomes the input number, as in convertInputAction.
                macroPoint.setInputNumber(function.getInput().getId());
                break;
            case QUERY1:
                macroPoint.setFunction(FunctionAccessoryNotification.OKAY_IF_INPUT_1);
                macroPoint.setInputNumber(function.getInput().getId());
                break;
            case NO_FEEDBACK:
                macroPoint.setFunction(FunctionAccessoryNotification.OKAY);
                break;
            default:
                LOGGER.warn("Unknown accessoryOkay action detected: {}", function.getAction());
                break;
        }
        return macroPoint;
    }

    /**
     * Mirrors convertAccessoryAction: the input is resolved only for OKAY_IF_INPUT_0 and
     * OKAY_IF_INPUT_1 and is left unset for plain OKAY.
     */
    protected AccessoryOkayFunction convertMacroPointAccessoryNotification(
        MacroPointAccessoryNotification macroPoint, List<InputPort> inputPorts) {
        AccessoryOkayFunction function = new AccessoryOkayFunction();
        switch (macroPoint.getFunction()) {
            case OKAY_IF_INPUT_0:
                function.setAction(AccessoryOkayStatus.QUERY0);
                function.setInput(PortListUtils.findPortByPortNumber(inputPorts, macroPoint.getInputNumber()));
                break;
            case OKAY_IF_INPUT_1:
                function.setAction(AccessoryOkayStatus.QUERY1);
                function.setInput(PortListUtils.findPortByPortNumber(inputPorts, macroPoint.getInputNumber()));
                break;
            case OKAY:
                function.setAction(AccessoryOkayStatus.NO_FEEDBACK);
                break;
            default:
                break;
        }
        return function;
    }

    /**
     * A move query carries only the servo's output number: no delay, position or action.
     */
    protected MacroPoint convertServoMoveQueryAction(ServoMoveQueryFunction function) {
        MacroPointServoMoveQuery macroPoint = new MacroPointServoMoveQuery();
        macroPoint.setOutputNumber(function.getPort().getId());
        return macroPoint;
    }

    /**
     * Rebuilds only the port, since the query point holds nothing else.
     */
    protected ServoMoveQueryFunction convertMacroPointServoMoveQuery(
        MacroPointServoMoveQuery macroPoint, List<ServoPort> servoPorts) {
        ServoMoveQueryFunction function = new ServoMoveQueryFunction();
        function.setPort(PortListUtils.findPortByPortNumber(servoPorts, macroPoint.getOutputNumber()));
        return function;
    }

    /**
     * Delay, output number and position are copied one to one; the model value becomes the schema
     * position without scaling, so a value of 120 is written as position 120.
     */
    protected MacroPoint convertServoPortAction(ServoPortAction action) {
        MacroPointOutputServo macroPoint = new MacroPointOutputServo();
        macroPoint.setDelay(action.getDelay());
        macroPoint.setOutputNumber(action.getPort().getId());
        macroPoint.setPosition(action.getValue());
        return macroPoint;
    }

    /**
     * Delay and position come back verbatim, and the servo is resolved from servoPorts by output
     * number.
     */
    protected ServoPortAction convertMacroPointOutputServo(
        MacroPointOutputServo macroPoint, List<ServoPort> servoPorts) {
        ServoPortAction action = new ServoPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(servoPorts, macroPoint.getOutputNumber()));
        action.setValue(macroPoint.getPosition());
        return action;
    }

    /**
     * Delay and output number are set before the switch, so an unmapped action still yields a
     * point with both set but no function.
     */
    protected MacroPoint convertSwitchPortAction(SwitchPortAction action) {
        MacroPointOutputSwitch macroPoint = new MacroPointOutputSwitch();
        macroPoint.setDelay(action.getDelay());
        macroPoint.setOutputNumber(action.getPort().getId());

        switch (action.getAction()) {
            case OFF:
                macroPoint.setFunction(FunctionOutputSwitch.OFF);
                break;
            case ON:
                macroPoint.setFunction(FunctionOutputSwitch.ON);
                break;
            default:
                LOGGER.warn("Unknown switchport action detected: {}", action.getAction());
                break;
        }

        return macroPoint;
    }

    /**
     * Inverse of convertSwitchPortAction; ON and OFF map name for name.
     */
    protected SwitchPortAction convertMacroPointOutputSwitch(
        MacroPointOutputSwitch macroPoint, List<SwitchPort> switchPorts) {
        SwitchPortAction action = new SwitchPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(switchPorts, macroPoint.getOutputNumber()));

        switch (macroPoint.getFunction()) {
            case OFF:
                action.setAction(SwitchPortStatus.OFF);
                break;
            case ON:
                action.setAction(SwitchPortStatus.ON);
                break;
            default:
                LOGGER.warn("Unknown switchport action detected: {}", macroPoint);
                break;
        }
        return action;
    }

    /**
     * Switch pairs reuse the FunctionOutputSwitch ON and OFF values of single switch outputs; only
     * the MacroPoint subtype distinguishes the two.
     */
    protected MacroPoint convertSwitchPairPortAction(SwitchPairPortAction action) {
        MacroPointOutputSwitchPair macroPoint = new MacroPointOutputSwitchPair();
        macroPoint.setDelay(action.getDelay());
        macroPoint.setOutputNumber(action.getPort().getId());

        switch (action.getAction()) {
            case OFF:
                macroPoint.setFunction(FunctionOutputSwitch.OFF);
                break;
            case ON:
                macroPoint.setFunction(FunctionOutputSwitch.ON);
                break;
            default:
                LOGGER.warn("Unknown switchPairPort action detected: {}", action.getAction());
                break;
        }

        return macroPoint;
    }

    /**
     * Reads back into SwitchPortStatus, the same status enum single switch ports use.
     */
    protected SwitchPairPortAction convertMacroPointOutputSwitchPair(
        MacroPointOutputSwitchPair macroPoint, List<SwitchPairPort> switchPairPorts) {
        SwitchPairPortAction action = new SwitchPairPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(switchPairPorts, macroPoint.getOutputNumber()));

        switch (macroPoint.getFunction()) {
            case OFF:
                action.setAction(SwitchPortStatus.OFF);
                break;
            case ON:
                action.setAction(SwitchPortStatus.ON);
                break;
            default:
                LOGGER.warn("Unknown switchPairPort action detected: {}", macroPoint);
                break;
        }
        return action;
    }

    /**
     * Ten light actions are mapped, and several names differ between the two sides: UP becomes
     * DIM_UP, NEON becomes NEON_FLICKER and OFF becomes TURN_OFF. A new light action needs a case
     * here and in convertMacroPointOutputLight; without one it is logged and the point is left
     * with no function.
     */
    protected MacroPoint convertLightPortAction(LightPortAction action) {
        MacroPointOutputLight macroPoint = new MacroPointOutputLight();
        macroPoint.setDelay(action.getDelay());
        macroPoint.setOutputNumber(action.getPort().getId());

        switch (action.getAction()) {
            case BLINKA:
                macroPoint.setFunction(FunctionOutputLight.BLINK_A);
                break;
            case BLINKB:
                macroPoint.setFunction(FunctionOutputLight.BLINK_B);
                break;
            case DOUBLEFLASH:
                macroPoint.setFunction(FunctionOutputLight.DOUBLE_FLASH);
                break;
            case DOWN:
                macroPoint.setFunction(FunctionOutputLight.DIM_DOWN);
                break;
            case FLASHA:
                macroPoint.setFunction(FunctionOutputLight.FLASH_A);
                break;
            case FLASHB:
                macroPoint.setFunction(FunctionOutputLight.FLASH_B);
                break;
            case NEON:
                macroPoint.setFunction(FunctionOutputLight.NEON_FLICKER);
                break;
            case OFF:
                macroPoint.setFunction(FunctionOutputLight.TURN_OFF);
                break;
            case ON:
                macroPoint.setFunction(FunctionOutputLight.TURN_ON);
                break;
            case UP:
                macroPoint.setFunction(FunctionOutputLight.DIM_UP);
                break;
            default:
                LOGGER.warn("Unknown lightport action detected: {}", action.getAction());
                break;
        }

        return macroPoint;
    }

    /**
     * Each case is the exact inverse of convertLightPortAction, so a light step comes back with
     * the same action it was written with.
     */
    protected LightPortAction convertMacroPointOutputLight(MacroPointOutputLight macroPoint, List<LightPort> lightPorts) {
        LightPortAction action = new LightPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(lightPorts, macroPoint.getOutputNumber()));

        switch (macroPoint.getFunction()) {
            case BLINK_A:
                action.setAction(LightPortStatus.BLINKA);
                break;
            case BLINK_B:
                action.setAction(LightPortStatus.BLINKB);
                break;
            case DOUBLE_FLASH:
                action.setAction(LightPortStatus.DOUBLEFLASH);
                break;
            case DIM_DOWN:
                action.setAction(LightPortStatus.DOWN);
                break;
            case FLASH_A:
                action.setAction(LightPortStatus.FLASHA);
                break;
            case FLASH_B:
                action.setAction(LightPortStatus.FLASHB);
                break;
            case NEON_FLICKER:
                action.setAction(LightPortStatus.NEON);
                break;
            case TURN_OFF:
                action.setAction(LightPortStatus.OFF);
                break;
            case TURN_ON:
                action.setAction(LightPortStatus.ON);
                break;
            case DIM_UP:
                action.setAction(LightPortStatus.UP);
                break;
            default:
                LOGGER.warn("Unknown lightport action detected: {}", macroPoint);
                break;
        }
        return action;
    }

    /**
     * The model value becomes the schema brightness, copied without conversion.
     */
    protected MacroPoint convertBacklightPortAction(BacklightPortAction action) {
        MacroPointOutputBacklight macroPoint = new MacroPointOutputBacklight();
        macroPoint.setDelay(action.getDelay());
        macroPoint.setOutputNumber(action.getPort().getId());
        macroPoint.setBrightness(action.getValue());
        return macroPoint;
    }

    /**
     * Brightness comes back as the action value; delay and port are restored as for the other
     * outputs.
     */
    protected BacklightPortAction convertMacroPointOutputBacklight(
        MacroPointOutputBacklight macroPoint, List<BacklightPort> backlightPorts) {
        BacklightPortAction action = new BacklightPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(backlightPorts, macroPoint.getOutputNumber()));
        action.setValue(macroPoint.getBrightness());
        return action;
    }

    /**
     * Only delay and output number are written; nothing else from the model goes into the schema
     * point.
     */
    protected MacroPoint convertAnalogPortAction(AnalogPortAction function) {
        MacroPointOutputAnalog macroPoint = new MacroPointOutputAnalog();
        macroPoint.setDelay(function.getDelay());
        macroPoint.setOutputNumber(function.getPort().getId());
        return macroPoint;
    }

    /**
     * Rebuilds only delay and port, which is everything convertAnalogPortAction writes.
     */
    protected AnalogPortAction convertMacroPointOutputAnalog(
        MacroPointOutputAnalog macroPoint, List<AnalogPort> analogPorts) {
        AnalogPortAction action = new AnalogPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(analogPorts, macroPoint.getOutputNumber()));
        return action;
    }

    /**
     * The motor action is stored as the schema direction, FORWARD or BACKWARD, while delay and
     * output number are copied as for the other outputs.
     */
    protected MacroPoint convertMotorPortAction(MotorPortAction function) {
        MacroPointOutputMotor macroPoint = new MacroPointOutputMotor();
        macroPoint.setDelay(function.getDelay());
        macroPoint.setOutputNumber(function.getPort().getId());

        switch (function.getAction()) {
            case FORWARD:
                macroPoint.setDirection(DirectionType.FORWARD);
                break;
            case BACKWARD:
                macroPoint.setDirection(DirectionType.BACKWARD);
                break;
            default:
                LOGGER.warn("Unknown lightport action detected: {}", function.getAction());
                break;
        }

        return macroPoint;
    }

    /**
     * The direction comes back as the motor action; a null direction makes the switch throw
     * NullPointerException.
     */
    protected MotorPortAction convertMacroPointOutputMotor(
        MacroPointOutputMotor macroPoint, List<MotorPort> motorPorts) {
        MotorPortAction action = new MotorPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(motorPorts, macroPoint.getOutputNumber()));

        switch (macroPoint.getDirection()) {
            case FORWARD:
                action.setAction(MotorPortStatus.FORWARD);
                break;
            case BACKWARD:
                action.setAction(MotorPortStatus.BACKWARD);
                break;
            default:
                LOGGER.warn("Unknown lightport action detected: {}", macroPoint);
                break;
        }

        return action;
    }

    /**
     * As with analog outputs, only delay and output number go into the sound point.
     */
    protected MacroPoint convertSoundPortAction(SoundPortAction function) {
        MacroPointOutputSound macroPoint = new MacroPointOutputSound();
        macroPoint.setDelay(function.getDelay());
        macroPoint.setOutputNumber(function.getPort().getId());
        return macroPoint;
    }

    /**
     * Restores delay and port only, mirroring convertSoundPortAction.
     */
    protected SoundPortAction convertMacroPointOutputSound(
        MacroPointOutputSound macroPoint, List<SoundPort> soundPorts) {
        SoundPortAction action = new SoundPortAction();
        action.setDelay(macroPoint.getDelay());
        action.setPort(PortListUtils.findPortByPortNumber(soundPorts, macroPoint.getOutputNumber()));
        return action;
    }
}
