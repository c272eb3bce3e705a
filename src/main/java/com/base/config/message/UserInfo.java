/*
 * Decodes and encodes a user record with 11 optional fields through ProtoBuffer: a count byte, an
 * 8-byte presence mask, a 4-byte length that counts itself, then only the fields whose bits are
 * present. readFrom fills fields from a buffer and replaces the mask, writeTo emits the current
 * values under that mask, and the getters expose six of the decoded values. An instance fresh from
 * the constructor has a zero mask, so writeTo on it emits a length of 4 and no field bytes.
 */
package com.base.config.message;

import com.base.surface.Codable;
import com.base.surface.ProtoBuffer;

/**
 * User record in the same layout as RoomAttr, with 11 fields. Bit n (1 << n) belongs to the field
 * at switch index n, which differs from the declaration order below: idLow is bit 0 and sessionId
 * is bit 10.
 */
public class UserInfo extends Codable {
    private String nickname;
    private String displayName;
    private String password;
    private int idLow;
    private int idHigh;
    private int level;
    private int accountState;
    private long createTime;
    private long coins;
    private String token;
    private long sessionId;
    /**
     * Presence bits. No method here sets them except decoding in readFrom.
     */
    private long flags;

    /**
     * reset leaves every string empty and the mask zero, so the getters return empty strings
     * rather than null before any decode.
     */
    public UserInfo() {
        this.reset();
    }

	public int getIdLow() {
		return this.idLow;
    }

    public int getIdHigh() {
        return this.idHigh;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getLevel() {
        return this.level;
    }

    public int getAccountState() {
        return this.accountState;
    }

    /**
     * Unlike RoomAttr, every default here is zero or an empty string.
     */
    public void reset() {
        
        this.flags = 0;
        this.idLow = 0;
        this.idHigh = 0;
        this.nickname = "";
        this.displayName = "";
        this.level = 0;
        this.password = "";
        this.accountState = 0;
        this.createTime = 0;
        this.coins = 0;
        this.token = "";
        this.sessionId = 0;
    }

	/**
	 * Returns true only when none of the given bits are present; isUnset(3) is false once either
	 * idLow or idHigh has been decoded.
	 */
	public final boolean isUnset(long flag) {
        return ((this.flags & flag) == 0);
    }

	@Override
    public void readFrom(ProtoBuffer buffer) {
        // Signed byte: zero or a negative value skips the loop, and values above 11 are clamped
        // below so only the 11 known cases run.
        byte fieldCount = buffer.readByte(); //字段个数

        final int MAX_FIELD_COUNT = 11;

        long flags = buffer.readLong();

        int pos = buffer.getPosition();
        int realLength = buffer.readInt();
        // Masking with (1L << 11) - 1, which is 2047, drops bits 11 and up; the result replaces
        // the old mask rather than adding to it.
        this.flags = flags & ((1L << MAX_FIELD_COUNT) - 1);

        if (fieldCount > MAX_FIELD_COUNT) {
            fieldCount = MAX_FIELD_COUNT;
        }

        // Case order must match the write order in writeTo. A field whose bit is clear reads no
        // bytes and keeps its current value.
        for (int idx = 0; idx < fieldCount; ++idx) {

            // createTime, coins and sessionId are read as 8-byte longs and the rest as 4-byte ints
            // or strings; each case must mirror writeTo exactly or every later field is misread.
            switch (idx) {
                case 0:
                    if ((this.flags & 1) > 0){
                        this.idLow = buffer.readInt();
                    }
                    break;
                
                case 1:
                    if ((this.flags & 2) > 0) {
                        this.idHigh = buffer.readInt();
                    }
                    break;

                case 2:
                    if ((this.flags & 4) > 0) {
                        this.nickname = buffer.readString(false);
                    }
                    break;

                case 3:
                    if ((this.flags & 8) > 0) {
                        this.displayName = buffer.readString(false);
                    }
                    break;

                case 4:
                    if ((this.flags & 16) > 0) {
                        this.level = buffer.readInt();
                    }
                    break;

                case 5:
                    if ((this.flags & 32) > 0) {
                        this.password = buffer.readString(false);
                    }
                    break;

                case 6:
                    if ((this.flags & 64) > 0) {
                        this.accountState = buffer.readInt();
                    }
                    break;

                case 7:
                    if ((this.flags & 128) > 0) {
                        this.createTime = buffer.readLong();
                    }
                    break;
                
                case 8:
                    if ((this.flags & 256) > 0) {
                        this.coins = buffer.readLong();
                    }
                    break;

                case 9:
                    if ((this.flags & 512) > 0) {
                        this.token = buffer.readString(false);
                    }
                    break;

                case 10:
                    if ((this.flags & 1024) > 0) {
                        this.sessionId = buffer.readLong();
                    }
                    break;
            }
        }

        // realLength includes its own 4 bytes, so with only idLow present a length of 8 gives
        // leave 0. Any positive remainder is skipped by the seek, and a negative value throws
        // IndexOutOfBoundsException.
        int leave = realLength - (buffer.getPosition() - pos);

        if (leave < 0) {
            try {
                String errMsg = new String("UserInfo unserialize Error");
                throw new Exception(errMsg);
            } catch (Exception e) {
                throw new IndexOutOfBoundsException(e.getMessage());
            }
        } else {
            buffer.seek(leave + buffer.getPosition());
        }
    }

	@Override
    public final void writeTo(ProtoBuffer buffer) {
        // Always 11, matching the cases readFrom knows.
        byte fieldCount = 11;

        buffer.writeByte(fieldCount);
        buffer.writeLong(this.flags);

        int pos = buffer.getPosition();
        // Placeholder for the length, patched at pos after the fields are written.
        buffer.writeInt(0); 

        if ((this.flags & 1) > 0) {
            buffer.writeInt(this.idLow);
        }

        if ((this.flags & 2) > 0) {
            buffer.writeInt(this.idHigh);
        }

        if ((this.flags & 4) > 0) {
            buffer.writeString(this.nickname, false);
        }
        if ((this.flags & 8) > 0) {
            buffer.writeString(this.displayName, false);
        }

        if ((this.flags & 16) > 0) {
            buffer.writeInt(this.level);
        }
        if ((this.flags & 32) > 0) {
            buffer.writeString(this.password, false);
        }

        if ((this.flags & 64) > 0){
            buffer.writeInt(this.accountState);
        }
        if ((this.flags & 128) > 0) {
            buffer.writeLong(this.createTime);
        }

        if ((this.flags & 256) > 0) {
            buffer.writeLong(this.coins);
        }
        if ((this.flags & 512) > 0) {
            buffer.writeString(this.token, false);
        }
        if ((this.flags & 1024) > 0) {
            buffer.writeLong(this.sessionId);
        }

        int newPos = buffer.getPosition();
        int realLength = newPos - pos;
        // The length covers the placeholder too. For example, idLow and createTime present gives
        // 4 + 4 + 8 = 16.
        ProtoBuffer.putInt(buffer.getBuffer(), pos, realLength);
    }
}
