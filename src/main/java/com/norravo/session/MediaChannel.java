package com.norravo.session;

import com.base.config.PacketHeader;
import com.base.surface.ProtoBuffer;
import com.base.surface.Unsigned;
import com.ralsaren.callback.ConfMediaCodec;
import com.norravo.session.video.VideoPipeline;

/**
 * Channel that sends a fixed-layout status packet per event and parses incoming video packets,
 * passing their payload to the pipeline returned by owner.getAudioEngine().
 */
public class MediaChannel extends BaseChannel {
	static final boolean assertionsDisabled = (!(MediaChannel.class.desiredAssertionStatus()));

	long oid = System.currentTimeMillis();

	int seq = -1;

	int rseq = -1;

	short mWidth = 0;
	short mHeight = 0;

	int index = -1;

	public MediaChannel(ConfMediaCodec paramMediaCodec, long paramLong, byte paramByte1, byte paramByte2,
			MediaManager paramMediaManager) {
		super(paramMediaCodec, paramLong, paramByte1, paramByte2, paramMediaManager);

		// Checked only when assertions are enabled: this channel expects paramByte1 to be 1.
		if (!assertionsDisabled && 1 != paramByte1)
			throw new AssertionError();
	}

	@Override
	public int handleEvent(short paramShort) {
		// The fields written below take 4 + 8 + 8 + 2 + 2 + 2 = 26 bytes, well inside 128.
		byte[] arrayOfByte = new byte[128];
		ProtoBuffer localProtoBuffer = new ProtoBuffer(arrayOfByte, arrayOfByte.length, false);
		localProtoBuffer.writeInt(this.connection.getRoomId());
		localProtoBuffer.writeLong(this.key);
		localProtoBuffer.writeLong(this.connection.getTimestamp());
		localProtoBuffer.writeShort(paramShort);
		// seq and rseq are cut to 16 bits, so their starting value of -1 goes out as 0xFFFF.
		localProtoBuffer.writeShort((short) this.seq);
		localProtoBuffer.writeShort((short) this.rseq);

		this.connection.encodeFrame('\0', (short) 0, (short) 3002, arrayOfByte, localProtoBuffer.getPosition(), true);

		return 0;
	}

	@Override
	public int handleData(byte[] paramArrayOfByte, int paramInt) {
		if (null == paramArrayOfByte || paramInt < 0 || paramInt > paramArrayOfByte.length)
			return 0;

		ProtoBuffer localProtoBuffer = new ProtoBuffer(paramArrayOfByte, paramInt, true);

		// The leading int and long are read past and not used.
		localProtoBuffer.readInt();
		localProtoBuffer.readLong();

		PacketHeader localFrameHeader = new PacketHeader();
		long l = localProtoBuffer.getPosition();
		localFrameHeader.messageType = ((byte) localProtoBuffer.readByte());
		localFrameHeader.compressed = ((boolean) localProtoBuffer.readBoolean());
		localFrameHeader.bodyLength = ((short) localProtoBuffer.readShort());
		localFrameHeader.sequence = ((int) localProtoBuffer.readInt());

		// A header running past paramInt drops the packet.
		if (localProtoBuffer.getPosition() > paramInt)
			return 0;

		// Read as unsigned so the 16-bit counter compares with rseq + 1 cut to 16 bits (0 to 65535).
		int m = Unsigned.unsignedShort((short) localFrameHeader.bodyLength);

		// When compressed is set, checksum and flags carry width and height. Other packets inherit
		// the last pair seen.
		if (localFrameHeader.compressed) {
			localFrameHeader.checksum = ((short) localProtoBuffer.readShort());
			localFrameHeader.flags = ((short) localProtoBuffer.readShort());

			if (localProtoBuffer.getPosition() > paramInt)
				return 0;

			// size changed: leave and join again
			if (this.mWidth != 0 && this.mHeight != 0 && (this.mWidth != localFrameHeader.checksum || this.mHeight != localFrameHeader.flags)) {
				this.owner.leaveMeeting(this.key);
				this.owner.joinMeeting(this.key);
			}
			
			this.mWidth = localFrameHeader.checksum;
			this.mHeight = localFrameHeader.flags;
			
			this.seq = m;
		} else {
			localFrameHeader.checksum = this.mWidth;
			localFrameHeader.flags = this.mHeight;

		}

		// non-key frames are only passed on when they follow the previous one; 0 follows 65535
		if ((!localFrameHeader.compressed) && (((this.rseq + 1) & 0xFFFF) != m))
			return 0;

		int n = localProtoBuffer.getPosition();

		// rseq advances only for packets that get this far. Starting at -1, a non-key frame is
		// accepted before any key frame only if its sequence is 0.
		this.rseq = m;

		VideoPipeline localVideoPipeline = this.owner.getAudioEngine();

		if (null != localVideoPipeline) {
			// The payload is everything after the header, copied into its own array.
			int kk = paramInt - n;

			byte[] arrayOfByte = new byte[kk];

			System.arraycopy(paramArrayOfByte, n, arrayOfByte, 0, kk);

			localVideoPipeline.decodeData(arrayOfByte, kk, this.index, this.key, localFrameHeader);
		}

		return 0;
	}

	@Override
	public void close() {
	}

	@Override
	public void setReady(boolean paramBoolean) {
		// oid is 0 while ready; otherwise it holds the time the channel became not ready.
		this.oid = (paramBoolean ? 0L : System.currentTimeMillis());
	}

	@Override
	public void open() {
	}

	@Override
	public void release() {
	}
}
