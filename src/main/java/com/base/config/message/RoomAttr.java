/*
 * Holds a room's attributes as 21 optional fields, each paired with one bit in fieldFlags that
 * records whether it has been set, and converts them to and from a ProtoBuffer. Each setter stores
 * a value and raises its bit; reset clears all bits and restores defaults; mergeFrom and the copy
 * constructor copy only the fields whose bits are raised in another instance. writeTo emits a
 * count byte, the flags as a long, a 4-byte length, then only the present fields in a fixed order.
 * readFrom walks the same order, reading a field only when its bit is present, and skips any
 * trailing bytes the length declares.
 */
package com.base.config.message;

import com.base.surface.Codable;
import com.base.surface.ProtoBuffer;

/**
 * The bit for each field is 1 shifted by its switch index in readFrom, from roomId at bit 0 (value
 * 1) to guard at bit 20 (value 1048576). A new field needs a setter bit, a case in readFrom, a
 * branch in writeTo and a line in mergeFrom and the copy constructor, all at the same index.
 */
public class RoomAttr extends Codable {
    private int roomId;

    public int getRoomId() {
        return this.roomId;
    }

    /**
     * Like every setter below, this stores the value and raises the field's bit, so writeTo writes
     * the field and mergeFrom copies it even when the value equals the default. No single bit can
     * be cleared; only reset and readFrom replace the whole mask.
     */
    public void setRoomId(int roomId) {
        this.roomId = roomId;
        this.fieldFlags |= 1;
    }

    private int level;

    public void setLevel(int level) {
        this.level = level;
        this.fieldFlags |= 2;
    }

    private String roomName = "";

    public void setRoomName(String roomName) {
        this.roomName = roomName;
        this.fieldFlags |= 4;
    }

    public String getRoomName() {
        return this.roomName;
    }

    private int meetingMode;

    public void setMeetingMode(int meetingMode) {
        this.meetingMode = meetingMode;
        this.fieldFlags |= 8;
    }

    public int getMeetingMode() {
        return this.meetingMode;
    }

    private int lockState;

    public void setLockState(int lockState) {
        this.lockState = lockState;
        this.fieldFlags |= 16;
    }

    public int getLockState() {
        return this.lockState;
    }

    private String passwordFlag = "";

    public void setPasswordFlag(String passwordFlag) {
        this.passwordFlag = passwordFlag;
        this.fieldFlags |= 32;
    }

    public String getPasswordFlag() {
        return this.passwordFlag;
    }

    private String notice = "";

    public void setNotice(String notice) {
        this.notice = notice;
        this.fieldFlags |= 64;
    }

    private int maxMembers;

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
        this.fieldFlags |= 128;
    }

    public int getMaxMembers() {
        return this.maxMembers;
    }

    private int memberCount;

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
        this.fieldFlags |= 256;
    }

    public int getMemberCount() {
        return this.memberCount;
    }

    /**
     * Encoded as 8 bytes by writeTo, unlike the 4-byte int fields, which is why the length example
     * in writeTo adds 8 for it.
     */
    private long timestamp;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        this.fieldFlags |= 512;
    }

    private long expireTime;

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
        this.fieldFlags |= 1024;
    }

    public long getExpireTime() {
        return this.expireTime;
    }

    private int capacity;

    public void setCapacity(int capacity) {
        this.capacity = capacity;
        this.fieldFlags |= 2048;
    }

    private int videoQueryGate;

    public void setVideoQueryGate(int videoQueryGate) {
        this.videoQueryGate = videoQueryGate;
        this.fieldFlags |= 4096;
    }

    public int getVideoQueryGate() {
        return this.videoQueryGate;
    }

    private int chatGate;

    public void setChatGate(int chatGate) {
        this.chatGate = chatGate;
        this.fieldFlags |= 8192;
    }

    public int getChatGate() {
        return this.chatGate;
    }

    private int recordGate;

    public void setRecordGate(int recordGate) {
        this.recordGate = recordGate;
        this.fieldFlags |= 16384;
    }

    public int getRecordGate() {
        return this.recordGate;
    }

    private int whiteboardGate;

    public void setWhiteboardGate(int whiteboardGate) {
        this.whiteboardGate = whiteboardGate;
        this.fieldFlags |= 32768;
    }

    public int getWhiteboardGate() {
        return this.whiteboardGate;
    }

    private int screenGate;

    public void setScreenGate(int screenGate) {
        this.screenGate = screenGate;
        this.fieldFlags |= 65536;
    }

    public int getScreenGate() {
        return this.screenGate;
    }

    private int mediaGate;

    public void setMediaGate(int mediaGate) {
        this.mediaGate = mediaGate;
        this.fieldFlags |= 131072;
    }

    public int getMediaGate() {
        return this.mediaGate;
    }

    private int syncGate;

    public void setSyncGate(int syncGate) {
        this.syncGate = syncGate;
        this.fieldFlags |= 262144;
    }

    public int getSyncGate() {
        return this.syncGate;
    }

    private int extra;

    public void setExtra(int extra) {
        this.extra = extra;
        this.fieldFlags |= 524288;
    }

    private int guard;

    public void setGuard(int guard) {
        this.guard = guard;
        this.fieldFlags |= 1048576;
    }

    /**
     * Presence bits for the 21 fields. Only bits 0 to 20 are ever set: the setters use only those
     * bits, and readFrom masks off the rest.
     */
    private long fieldFlags;

    /**
     * Clears every presence bit and restores the defaults. A field whose bit is clear still holds
     * its default, which is -1 for roomId and 3 for screenGate and mediaGate rather than zero.
     */
    public void reset() {
        this.fieldFlags = 0;
        this.roomId = -1;
        this.level = 0;
        this.roomName = "";
        this.meetingMode = 0;
        this.lockState = 0;
        this.passwordFlag = "";
        this.notice = "";
        this.maxMembers = 0;
        this.memberCount = 0;
        this.timestamp = 0;
        this.expireTime = 0;
        this.capacity = 0;
        this.videoQueryGate = 0;
        this.chatGate = 0;
        this.recordGate = 0;
        this.whiteboardGate = 0;
        this.screenGate = 3;
        this.mediaGate = 3;
        this.syncGate = 0;
        this.extra = 0;
        this.guard = 0;
    }

    /**
     * Tests the given mask against fieldFlags and returns true only when none of its bits are
     * present; with a multi-bit mask such as 3, it returns false if either roomId or level has
     * been set.
     */
    public final boolean isUnset(long flag) {
        return ((this.fieldFlags & flag) == 0);
    }

    /**
     * Overlays the fields present in o onto this instance through the setters, so their bits are
     * raised here too; fields absent in o keep this instance's values and bits, and no bit is ever
     * cleared. Returns this for chaining; o must not be null. Example: this has roomId 5 and o has
     * only level 2 present, so the result has roomId 5 and level 2 with bits 1 and 2 set.
     */
    public RoomAttr mergeFrom(RoomAttr o) {
        if (!o.isUnset(1)) {
            setRoomId(o.roomId);
        }
        if (!o.isUnset(2)) {
            setLevel(o.level);
        }

        if (!o.isUnset(4)) {
            setRoomName(o.roomName);
        }

        if (!o.isUnset(8)) {
            setMeetingMode(o.meetingMode);
        }

        if (!o.isUnset(16)) {
            setLockState(o.lockState);
        }

        if (!o.isUnset(32)) {
            setPasswordFlag(o.passwordFlag);
        }

        if (!o.isUnset(64)) {
            setNotice(o.notice);
        }

        if (!o.isUnset(128)) {
            setMaxMembers(o.maxMembers);
        }

        if (!o.isUnset(256)) {
            setMemberCount(o.memberCount);
        }

        if (!o.isUnset(512)) {
            setTimestamp(o.timestamp);
        }

        if (!o.isUnset(1024)) {
            setExpireTime(o.expireTime);
        }

        if (!o.isUnset(2048)) {
            setCapacity(o.capacity);
        }

        if (!o.isUnset(4096)) {
            setVideoQueryGate(o.videoQueryGate);
        }

        if (!o.isUnset(8192)) {
            setChatGate(o.chatGate);
        }

        if (!o.isUnset(16384)) {
            setRecordGate(o.recordGate);
        }

        if (!o.isUnset(32768)) {
            setWhiteboardGate(o.whiteboardGate);
        }

        if (!o.isUnset(65536)) {
            setScreenGate(o.screenGate);
        }

        if (!o.isUnset(131072)) {
            setMediaGate(o.mediaGate);
        }

        if (!o.isUnset(262144)) {
            setSyncGate(o.syncGate);
        }

        if (!o.isUnset(524288)) {
            setExtra(o.extra);
        }

        if (!o.isUnset(1048576)) {
            setGuard(o.guard);
        }

        return this;
    }

    @Override
    public void readFrom(ProtoBuffer buffer) {
        // Read as a signed byte, so a count of 0 or any negative value skips the loop and leaves
        // every field untouched; the bytes the length covers are then skipped by the final seek.
        byte fieldCount = buffer.readByte(); //字段个数
        final int MAX_FIELD_COUNT = 21;
        long flags = buffer.readLong();

        // pos is taken before the length is read, so the span measured later includes the 4 length
        // bytes, the same way writeTo measures.
        int pos = buffer.getPosition();
        int realLength = buffer.readInt();
        // The decoded flags replace the previous mask outright instead of being ORed in, so bits
        // raised before decoding are dropped even though their field values stay.
        this.fieldFlags = flags & ((1L << 21) - 1);

        // Clamping keeps the loop inside the 21 known cases; for example, a count byte of 25
        // becomes 21, and any extra bytes inside the declared length are left to the final seek.
        if (fieldCount > MAX_FIELD_COUNT) {
            fieldCount = MAX_FIELD_COUNT;
        }

        // The case order must match the write order in writeTo. A field whose bit is clear takes
        // no bytes and keeps its current value, because this method does not call reset.
        for (int idx = 0; idx < fieldCount; ++idx) {
            // Indexes at or above fieldCount are never visited, so with a count of 3 only roomId,
            // level and roomName can be read; bytes of later present fields stay inside the
            // declared length and are skipped by the seek.
            switch (idx) {
                case 0:
                    if ((this.fieldFlags & 1) > 0){
                        this.roomId = buffer.readInt();
                    }
                    break;
                case 1:
                    if ((this.fieldFlags & 2) > 0) {
                        this.level = buffer.readInt();
                    }
                    break;
                case 2:
                    if ((this.fieldFlags & 4) > 0) {
                        // Uses the same false argument that writeTo passes to writeString, keeping
                        // the read and write sides symmetric in how many bytes a string takes.
                        this.roomName = buffer.readString(false);
                    }
                    break;
                case 3:
                    if ((this.fieldFlags & 8) > 0) {
                        this.meetingMode = buffer.readInt();
                    }
                    break;
                case 4:
                    if ((this.fieldFlags & 16) > 0) {
                        this.lockState = buffer.readInt();
                    }
                    break;
                case 5:
                    if ((this.fieldFlags & 32) > 0) {
                        this.passwordFlag = buffer.readString(false);
                    }
                    break;
                case 6:
                    if ((this.fieldFlags & 64) > 0) {
                        this.notice = buffer.readString(false);
                    }
                    break;
                case 7:
                    if ((this.fieldFlags & 128) > 0) {
                        this.maxMembers = buffer.readInt();
                    }
                    break;
                case 8:
                    if ((this.fieldFlags & 256) > 0) {
                        this.memberCount = buffer.readInt();
                    }
                    break;
                case 9:
                    if ((this.fieldFlags & 512) > 0) {
                        // timestamp and expireTime are the only 8-byte fields; reading either with
                        // readInt would shift every later field by 4 bytes.
                        this.timestamp = buffer.readLong();
                    }
                    break;
                case 10:
                    if ((this.fieldFlags & 1024) > 0) {
                        this.expireTime = buffer.readLong();
                    }
                    break;
                case 11:
                    if ((this.fieldFlags & 2048) > 0) {
                        this.capacity = buffer.readInt();
                    }
                    break;
                case 12:
                    if ((this.fieldFlags & 4096) > 0) {
                        this.videoQueryGate = buffer.readInt();
                    }
                    break;
                case 13:
                    if ((this.fieldFlags & 8192) > 0) {
                        this.chatGate = buffer.readInt();
                    }
                    break;
                case 14:
                    if ((this.fieldFlags & 16384) > 0) {
                        this.recordGate = buffer.readInt();
                    }
                    break;
                case 15:
                    if ((this.fieldFlags & 32768) > 0) {
                        this.whiteboardGate = buffer.readInt();
                    }
                    break;
                case 16:
                    if ((this.fieldFlags & 65536) > 0) {
                        this.screenGate = buffer.readInt();
                    }
                    break;
                case 17:
                    if ((this.fieldFlags & 131072) > 0) {
                        this.mediaGate = buffer.readInt();
                    }
                    break;
                case 18:
                    if ((this.fieldFlags & 262144) > 0) {
                        this.syncGate = buffer.readInt();
                    }
                    break;
                case 19:
                    if ((this.fieldFlags & 524288) > 0) {
                        this.extra = buffer.readInt();
                    }
                    break;
                case 20:
                    if ((this.fieldFlags & 1048576) > 0) {
                        this.guard = buffer.readInt();
                    }
                    break;
            }
        }

        // realLength counts the 4-byte length itself plus the field bytes, and so does the span
        // measured from pos. That makes leave the number of unread trailing bytes. Example: with
        // only roomId present, realLength is 8, reading the length and roomId consumes 8, and leave is
        // 0.
        int leave = realLength - (buffer.getPosition() - pos);
        // A negative leave means the fields read ran past the declared length; the message ends up
        // in the IndexOutOfBoundsException that leaves this method, and the buffer stays where
        // reading stopped.
        if (leave < 0) {
            try {
                String errMsg = new String("RoomAttr unserialize Error");
                throw new Exception(errMsg);
            } catch (Exception e) {
                throw new IndexOutOfBoundsException(e.getMessage());
            }
        } else {
            // Example: realLength 12 with only roomId present consumes 8, leave is 4, and the seek
            // moves past those 4 bytes so the next record starts at the right place.
            buffer.seek(leave + buffer.getPosition());
        }
    }

    @Override
    public final void writeTo(ProtoBuffer buffer) {
        // The count is always 21, so a reader with the same 21 cases visits every index.
        final byte MAX_FIELD_COUNT = 21;
        byte fieldCount = MAX_FIELD_COUNT; //字段个数

        // Header layout is one count byte, then the 8-byte mask, then a 4-byte length; readFrom
        // consumes them in exactly this order.
        buffer.writeByte(fieldCount);
        buffer.writeLong(this.fieldFlags);

        // pos marks where the length placeholder begins; the zero written next is overwritten once
        // the field bytes are known, so it must take 4 bytes like the final value.
        int pos = buffer.getPosition();
        buffer.writeInt(0); //对应32位int类型

        // Fields are written in bit order, 1 through 1048576, and only when their bit is set, so
        // an absent field takes no bytes.
        if ((this.fieldFlags & 1) > 0) {
            buffer.writeInt(this.roomId);
        }
        if ((this.fieldFlags & 2) > 0) {
            buffer.writeInt(this.level);
        }
        if ((this.fieldFlags & 4) > 0) {
            buffer.writeString(this.roomName, false);
        }
        if ((this.fieldFlags & 8) > 0) {
            buffer.writeInt(this.meetingMode);
        }
        if ((this.fieldFlags & 16) > 0) {
            buffer.writeInt(this.lockState);
        }
        if ((this.fieldFlags & 32) > 0) {
            buffer.writeString(this.passwordFlag, false);
        }
        if ((this.fieldFlags & 64) > 0) {
            buffer.writeString(this.notice, false);
        }
        if ((this.fieldFlags & 128) > 0) {
            buffer.writeInt(this.maxMembers);
        }
        if ((this.fieldFlags & 256) > 0) {
            buffer.writeInt(this.memberCount);
        }
        if ((this.fieldFlags & 512) > 0) {
            buffer.writeLong(this.timestamp);
        }
        if ((this.fieldFlags & 1024) > 0) {
            buffer.writeLong(this.expireTime);
        }
        if ((this.fieldFlags & 2048) > 0) {
            buffer.writeInt(this.capacity);
        }
        if ((this.fieldFlags & 4096) > 0) {
            buffer.writeInt(this.videoQueryGate);
        }
        if ((this.fieldFlags & 8192) > 0) {
            buffer.writeInt(this.chatGate);
        }
        if ((this.fieldFlags & 16384) > 0) {
            buffer.writeInt(this.recordGate);
        }
        if ((this.fieldFlags & 32768) > 0) {
            buffer.writeInt(this.whiteboardGate);
        }
        if ((this.fieldFlags & 65536) > 0) {
            buffer.writeInt(this.screenGate);
        }
        if ((this.fieldFlags & 131072) > 0) {
            buffer.writeInt(this.mediaGate);
        }
        if ((this.fieldFlags & 262144) > 0) {
            buffer.writeInt(this.syncGate);
        }
        if ((this.fieldFlags & 524288) > 0) {
            buffer.writeInt(this.extra);
        }
        if ((this.fieldFlags & 1048576) > 0) {
            buffer.writeInt(this.guard);
        }

        int newPos = buffer.getPosition();
        // Measured from pos, so the 4 placeholder bytes are included, which readFrom relies on
        // when it subtracts its own span.
        int realLength = newPos - pos;
        // The length includes the 4 placeholder bytes. For example, roomId and timestamp present
        // gives 4 + 4 + 8 = 16.
        ProtoBuffer.putInt(buffer.getBuffer(), pos, realLength);
    }

    /**
     * reset leaves no bits set, so a new instance writes only the header and a length of 4 with no
     * field bytes.
     */
    public RoomAttr() {
        this.reset();
    }

    /**
     * Calls reset first, so fields absent in o get this class's defaults (roomId -1, screenGate and
     * mediaGate 3) instead of o's values. Only the present fields and their bits are copied. o must
     * not be null.
     */
    public RoomAttr(RoomAttr o) {
        this.reset();

        // Same per-bit copying as mergeFrom, but applied on top of a fresh reset rather than onto
        // existing values.
        if (!o.isUnset(1)) {
            setRoomId(o.roomId);
        }
        if (!o.isUnset(2)) {
            setLevel(o.level);
        }

        if (!o.isUnset(4)) {
            setRoomName(o.roomName);
        }
        if (!o.isUnset(8)) {
            setMeetingMode(o.meetingMode);
        }
        if (!o.isUnset(16)) {
            setLockState(o.lockState);
        }

        if (!o.isUnset(32)) {
            setPasswordFlag(o.passwordFlag);
        }
        if (!o.isUnset(64)) {
            setNotice(o.notice);
        }
        if (!o.isUnset(128)) {
            setMaxMembers(o.maxMembers);
        }

        if (!o.isUnset(256)) {
            setMemberCount(o.memberCount);
        }
        if (!o.isUnset(512)) {
            setTimestamp(o.timestamp);
        }
        if (!o.isUnset(1024)) {
            setExpireTime(o.expireTime);
        }
        
        if (!o.isUnset(2048)) {
            setCapacity(o.capacity);
        }
        if (!o.isUnset(4096)) {
            setVideoQueryGate(o.videoQueryGate);
        }
        if (!o.isUnset(8192)) {
            setChatGate(o.chatGate);
        }

        if (!o.isUnset(16384)) {
            setRecordGate(o.recordGate);
        }
        if (!o.isUnset(32768)) {
            setWhiteboardGate(o.whiteboardGate);
        }
        if (!o.isUnset(65536)) {
            setScreenGate(o.screenGate);
        }

        if (!o.isUnset(131072)) {
            setMediaGate(o.mediaGate);
        }
        if (!o.isUnset(262144)) {
            setSyncGate(o.syncGate);
        }
        if (!o.isUnset(524288)) {
            setExtra(o.extra);
        }
        if (!o.isUnset(1048576)) {
            setGuard(o.guard);
        }
    }
}
