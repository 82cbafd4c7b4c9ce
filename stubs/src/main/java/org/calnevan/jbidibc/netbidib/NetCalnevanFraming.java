// Stands in for the protocol library's netCalnevan framing on TCP: the stream carries the encoded messages one after
// the other, each starting with its length byte (the encoding of CalnevanMessage); the stream is cut at the length
// bytes and each piece is decoded by the CalnevanRequestFactory into the message class of its type.
package org.calnevan.jbidibc.netbidib;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageCodec;

import java.util.List;

import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;

public final class NetCalnevanFraming {

    /**
     * The length byte and at most 255 bytes that follow it.
     */
    private static final int MAX_FRAME_LENGTH = 256;

    private NetCalnevanFraming() {
    }

    /**
     * Adds the framing to the pipeline: the handlers after it read and write {@link CalnevanMessageInterface}s.
     */
    public static void initPipeline(ChannelPipeline pipeline) {
        pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 1));
        pipeline.addLast("messageCodec", new MessageCodec());
    }

    private static final class MessageCodec extends MessageToMessageCodec<ByteBuf, CalnevanMessageInterface> {

        private final CalnevanRequestFactory requestFactory = new CalnevanRequestFactory();

        @Override
        protected void encode(ChannelHandlerContext ctx, CalnevanMessageInterface message, List<Object> out) {
            out.add(Unpooled.wrappedBuffer(message.getContent()));
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf frame, List<Object> out) {
            try {
                out.addAll(requestFactory.create(ByteBufUtil.getBytes(frame)));
            }
            catch (ProtocolException ex) {
                throw new DecoderException(ex);
            }
        }
    }
}
