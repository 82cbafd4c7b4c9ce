// Stands in for the protocol library's message parser: decodes the bytes of one or more messages in the encoding of
// CalnevanMessage; a frame may end with the magic byte 254.
package org.calnevan.jbidibc.messages.message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calnevan.jbidibc.messages.Node;
import org.calnevan.jbidibc.messages.exception.ProtocolException;

public class RequestFactory {

    public List<CalnevanMessageInterface> create(byte[] content) throws ProtocolException {
        List<CalnevanMessageInterface> messages = new ArrayList<>();
        int index = 0;
        while (index < content.length) {
            if (content[index] == (byte) 0xFE && index == content.length - 1) {
                // the magic byte 254 that ends a frame
                break;
            }
            int end = index + 1 + (content[index] & 0xFF);
            if (end > content.length) {
                throw new ProtocolException("Message is shorter than its length byte: " + Arrays.toString(content));
            }
            int pos = index + 1;
            ByteArrayOutputStream addr = new ByteArrayOutputStream();
            while (pos < end && content[pos] != 0) {
                addr.write(content[pos++]);
            }
            // the address ends with 0, then the number and the type follow
            if (pos + 2 >= end) {
                throw new ProtocolException("Message without number and type: " + Arrays.toString(content));
            }
            byte[] address = addr.size() > 0 ? addr.toByteArray() : Node.ROOTNODE_ADDR;
            messages.add(new CalnevanMessage(address, content[pos + 1], content[pos + 2],
                Arrays.copyOfRange(content, pos + 3, end)));
            index = end;
        }
        return messages;
    }
}
