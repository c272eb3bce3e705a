package com.norravo.session;

import com.base.config.PacketHeader;
import com.base.surface.ProtoBuffer;
import com.base.surface.Unsigned;
import com.ralsaren.callback.ConfMediaCodec;
import com.norravo.session.video.VideoPipeline;

/**
 * Channel that sends a fixed-layout status packet per event and parses incoming video packets,
 * passing their payload to the pipeline returned by owner.getVideoPipeline().
 */
public class MediaChannel extends BaseChannel {
	long notReadySince = System.currentTimeMillis();

	int seq = -1;

	int rseq = -1;

	short mWidth = 0;
	short mHeight = 0;

	int index = -1;

	public MediaChannel(ConfMediaCodec connection, long id, byte type, byte channelNumber,
			MediaManager owner) {
		super(connection, id, type, channelNumber, owner);

		// Checked only when assertions are enabled: this channel expects type to be 1.
		assert 1 == type;
	}

	@Override
	public int handleEvent(short priority) {
		// The fields written below take 4 + 8 + 8 + 2 + 2 + 2 = 26 bytes, well inside 128.
		byte[] data = new byte[128];
		ProtoBuffer out = new ProtoBuffer(data, data.length, false);
		out.writeInt(this.connection.getRoomId());
		out.writeLong(this.key);
		out.writeLong(this.connection.getSelfId());
		out.writeShort(priority);
		// seq and rseq are cut to 16 bits, so their starting value of -1 goes out as 0xFFFF.
		out.writeShort((short) this.seq);
		out.writeShort((short) this.rseq);

		this.connection.sendOnChannel('\0', (short) 0, (short) 3002, data, out.getPosition(), true);

		return 0;
	}

	@Override
	public int handleData(byte[] data, int size) {
		if (null == data || size < 0 || size > data.length)
			return 0;

		ProtoBuffer in = new ProtoBuffer(data, size, true);

		// The leading int and long are read past and not used.
		in.readInt();
		in.readLong();

		PacketHeader header = new PacketHeader();
		header.messageType = in.readByte();
		header.keyFrame = in.readBoolean();
		header.frameNumber = in.readShort();
		header.timestamp = in.readInt();

		// A header running past size drops the packet.
		if (in.getPosition() > size)
			return 0;

		// Read as unsigned so the 16-bit counter compares with rseq + 1 cut to 16 bits (0 to 65535).
		int counter = Unsigned.unsignedShort((short) header.frameNumber);

		// When keyFrame is set, width and height are read from the packet. Other packets inherit
		// the last pair seen.
		if (header.keyFrame) {
			header.width = in.readShort();
			header.height = in.readShort();

			if (in.getPosition() > size)
				return 0;

			// size changed: remove the decoder and create it again
			if (this.mWidth != 0 && this.mHeight != 0 && (this.mWidth != header.width || this.mHeight != header.height)) {
				this.owner.removeDecoder(this.key);
				this.owner.createDecoder(this.key);
			}
			
			this.mWidth = header.width;
			this.mHeight = header.height;
			
			this.seq = counter;
		} else {
			header.width = this.mWidth;
			header.height = this.mHeight;

		}

		// non-key frames are only passed on when they follow the previous one; 0 follows 65535
		if ((!header.keyFrame) && (((this.rseq + 1) & 0xFFFF) != counter))
			return 0;

		int offset = in.getPosition();

		// rseq advances only for packets that get this far. Starting at -1, a non-key frame is
		// accepted before any key frame only if its sequence is 0.
		this.rseq = counter;

		VideoPipeline pipeline = this.owner.getVideoPipeline();

		if (null != pipeline) {
			// The payload is everything after the header, copied into its own array.
			int payloadSize = size - offset;

			byte[] payload = new byte[payloadSize];

			System.arraycopy(data, offset, payload, 0, payloadSize);

			pipeline.decodeData(payload, payloadSize, this.index, this.key, header);
		}

		return 0;
	}

	@Override
	public void close() {
	}

	@Override
	public void setReady(boolean ready) {
		// notReadySince is 0 while ready; otherwise it holds the time the channel became not ready.
		this.notReadySince = (ready ? 0L : System.currentTimeMillis());
	}

	@Override
	public void open() {
	}

	@Override
	public void release() {
	}
}
