// Stands in for the protocol library's simulated bus: builds the simulators that a simulation setup file names and
// carries the encoded messages between the host and them. Setup file (YAML):
//   nodes:
//     - address: "0"                 (the node address, "0" is the interface node)
//       uniqueId: "D2000D00680001"   (7 bytes hex; its vendor and product id pick the simulator class)
package org.calnevan.jbidibc.simulation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.RequestFactory;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.messages.utils.ProductUtils;
import org.calnevan.jbidibc.messages.utils.ThreadFactoryBuilder;
import org.calnevan.jbidibc.simulation.annotation.CalnevanVidPid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulationCalnevan implements SimulationCalnevanInterface {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimulationCalnevan.class);

    private final Map<CalnevanVidPid, String> simulatorClasses;

    private final SimulatorRegistry simulatorRegistry = new SimulatorRegistry();

    private final RequestFactory requestFactory = new RequestFactory();

    private ExecutorService busWorker;

    private Consumer<byte[]> receiver;

    /**
     * @param simulatorClasses
     *            the simulator class names by vendor and product id
     */
    public SimulationCalnevan(Map<CalnevanVidPid, String> simulatorClasses) {
        this.simulatorClasses = simulatorClasses;
    }

    /**
     * @param portName
     *            the simulation setup: a file or, if no such file exists, a resource on the class path
     */
    @Override
    public void open(String portName, Consumer<byte[]> receiver) throws IOException {
        LOGGER.info("Open the simulation: {}", portName);
        this.receiver = receiver;
        for (SetupNode setupNode : loadSetup(portName).nodes) {
            long uniqueId = Long.parseLong(setupNode.uniqueId.replace(" ", ""), 16);
            CalnevanVidPid vidPid = CalnevanVidPid.of(Integer.toString(ProductUtils.getVendorId(uniqueId)),
                Integer.toString(ProductUtils.getPid(uniqueId)));
            String className = simulatorClasses.get(vidPid);
            if (className == null) {
                throw new IOException("No simulator available for node " + setupNode.uniqueId + ", " + vidPid);
            }
            byte[] addr = NodeUtils.parseAddress(setupNode.address);
            try {
                SimulatorNode simulator = (SimulatorNode) Class.forName(className)
                    .getConstructor(byte[].class, long.class).newInstance(addr, uniqueId);
                simulatorRegistry.register(NodeUtils.formatAddress(addr), simulator);
            }
            catch (ReflectiveOperationException ex) {
                throw new IOException("Create the simulator failed: " + className, ex);
            }
        }
        busWorker = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("simulationBus-%d").build());
        for (SimulatorNode simulator : simulatorRegistry.getSimulators()) {
            simulator.start(simulatorRegistry, message -> this.receiver.accept(message.getContent()));
        }
    }

    private SimulationSetup loadSetup(String portName) throws IOException {
        File file = new File(portName);
        try (InputStream in = file.isFile() ? new FileInputStream(file) : getClass().getResourceAsStream(portName)) {
            if (in == null) {
                throw new IOException("Simulation setup not found: " + portName);
            }
            return new ObjectMapper(new YAMLFactory()).readValue(in, SimulationSetup.class);
        }
    }

    @Override
    public boolean isOpened() {
        return busWorker != null;
    }

    /**
     * Hands each message to the simulator of its address, one after the other on the bus thread.
     */
    @Override
    public void send(byte[] content) {
        busWorker.submit(() -> {
            try {
                for (CalnevanMessageInterface message : requestFactory.create(content)) {
                    SimulatorNode simulator = simulatorRegistry.getSimulator(NodeUtils.formatAddress(message.getAddr()));
                    if (simulator != null) {
                        simulator.processRequest(message);
                    }
                    else {
                        LOGGER.warn("No simulator for the message: {}", message);
                    }
                }
            }
            catch (ProtocolException | RuntimeException ex) {
                LOGGER.warn("Process the message failed.", ex);
            }
        });
    }

    @Override
    public void close() {
        LOGGER.info("Close the simulation.");
        simulatorRegistry.getSimulators().forEach(SimulatorNode::stop);
        if (busWorker != null) {
            busWorker.shutdownNow();
            busWorker = null;
        }
    }

    @Override
    public SimulatorRegistry getSimulatorRegistry() {
        return simulatorRegistry;
    }

    static final class SimulationSetup {
        public List<SetupNode> nodes = new ArrayList<>();
    }

    static final class SetupNode {
        public String address;

        public String uniqueId;
    }
}
