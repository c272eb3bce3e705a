/*
 * Holds one conference record together with a presence mask, where each setter stores its value
 * and marks that field present. writeTo emits a field count, the mask as a long, a length slot and
 * the present fields in bit order, then patches the length. readFrom reads the same layout, reads
 * no more field slots than it knows, and uses the length to skip whatever it did not consume.
 */
package com.base.config.message;

import com.base.surface.Codable;
import com.base.surface.ProtoBuffer;

/**
 * Conference record that serializes only fields whose bit is set in fieldMask. Bit i belongs to
 * the i-th field in declaration order, from memberId at bit 0 to mode at bit 14.
 */
public class ConferenceInfo extends Codable {
	private long memberId;
	private long clientId;
	private String accountName;
	private String displayName;
	private byte type;
	private int capacity;
	private int permissions;
	private int state;
	private String topic;
	private int cameraMask;
	private int flags;
	private int accessFlags;
	private int maxAttendees;
	private int uptimeMs;
	private byte mode;
	public ConferenceInfo()
	{
		reset();
	}
	/**
	 * Starts from reset so that absent fields keep their defaults and the mask starts empty. Each
	 * present field is copied through its setter, which sets the same bit again, so the copy ends
	 * with the same mask as the source.
	 */
	public ConferenceInfo(ConferenceInfo other)
	{
		reset();
		if (!other.isFieldMissing(0x01))
			setMemberId(other.memberId);
		if (!other.isFieldMissing(0x02))
			setClientId(other.clientId);
		if (!other.isFieldMissing(0x04))
			setAccountName(other.accountName);
		if (!other.isFieldMissing(0x08))
			setDisplayName(other.displayName);
		if (!other.isFieldMissing(0x10))
			setType(other.type);
		if (!other.isFieldMissing(0x20))
			setCapacity(other.capacity);
		if (!other.isFieldMissing(0x40))
			setPermissions(other.permissions);
		if (!other.isFieldMissing(0x0080))
			setState(other.state);
		if (!other.isFieldMissing(0x0100))
			setTopic(other.topic);
		if (!other.isFieldMissing(0x0200))
			setCameraMask(other.cameraMask);
		if (!other.isFieldMissing(0x0400))
			setFlags(other.flags);
		if (!other.isFieldMissing(0x0800))
			setAccessFlags(other.accessFlags);
		if (!other.isFieldMissing(0x1000))
			setMaxAttendees(other.maxAttendees);
		if (!other.isFieldMissing(0x2000))
			setUptimeMs(other.uptimeMs);
		if (!other.isFieldMissing(0x4000))
			setMode(other.mode);
	}
	public long getMemberId() {
		return memberId;
	}

	public void setType(byte type) {
		this.type = type;
		fieldMask |= (1 << 4);
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
		fieldMask |= (1 << 5);
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
		fieldMask |= (1 << 0);
	}
	@Override
	public final void writeTo(ProtoBuffer ar) {
		// Writes FIELD_COUNT, 15, as the number of field slots. The mask goes out as a full long,
		// though only bits 0 to 14 can ever be set.
		ar.writeByte((byte) FIELD_COUNT);
		ar.writeLong(fieldMask);
		int lengthPostion = ar.getPosition();
		// length placeholder, patched once all present fields are written
		ar.writeInt(0);
		if ((fieldMask & (1 << 0)) > 0)
			ar.writeLong(memberId);
		if ((fieldMask & (1 << 1)) > 0)
			ar.writeLong(clientId);
		if ((fieldMask & (1 << 2)) > 0)
			ar.writeString(accountName, false);
		if ((fieldMask & (1 << 3)) > 0)
			ar.writeString(displayName, false);
		if ((fieldMask & (1 << 4)) > 0)
			ar.writeByte(type);
		if ((fieldMask & (1 << 5)) > 0)
			ar.writeInt(capacity);
		if ((fieldMask & (1 << 6)) > 0)
			ar.writeInt(permissions);
		if ((fieldMask & (1 << 7)) > 0)
			ar.writeInt(state);
		if ((fieldMask & (1 << 8)) > 0)
			ar.writeString(topic, false);
		if ((fieldMask & (1 << 9)) > 0)
			ar.writeInt(cameraMask);
		if ((fieldMask & (1 << 10)) > 0)
			ar.writeInt(flags);
		if ((fieldMask & (1 << 11)) > 0)
			ar.writeInt(accessFlags);
		if ((fieldMask & (1 << 12)) > 0)
			ar.writeInt(maxAttendees);
		if ((fieldMask & (1 << 13)) > 0)
			ar.writeInt(uptimeMs);
		if ((fieldMask & (1 << 14)) > 0)
			ar.writeByte(mode);
		// The stored length includes the slot itself: with only memberId present it is 4 + 8 =
		// 12.
		int lastPosition = ar.getPosition();
		ProtoBuffer.putInt(ar.getBuffer(), lengthPostion, lastPosition
				- lengthPostion);
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
		fieldMask |= (1 << 2);
	}

	public String getAccountName() {
		return this.accountName;
	}
	public void setMode(byte mode) {
		this.mode = mode;
		fieldMask |= (1 << 14);
	}
	public void setPermissions(int permissions) {
		this.permissions = permissions;
		fieldMask |= (1 << 6);
	}
	public void setClientId(long clientId) {
		this.clientId = clientId;
		fieldMask |= (1 << 1);
	}
	@Override
	public void readFrom(ProtoBuffer ar) {
		byte fieldCount = ar.readByte();
		long mask = ar.readLong();
		// startPosition marks the length slot itself, so the bytes counted as consumed below
		// include its 4 bytes, matching how writeTo measures the length.
		int startPosition = ar.getPosition();
		int length = ar.readInt();
		// Keeps only bits 0 to 14, so mask bits for fields this class does not define are never
		// set here and never reach writeTo.
		fieldMask = (mask & 0x7FFFL);
		// Reads at most 15 slots. With a sender count of 17, n is 15 and the two extra fields are
		// skipped by length. With a count of 10, slots 10 to 14 are not read even if their mask
		// bits stay set. A negative count gives no iterations. reset is not called, so any field
		// left unread keeps its earlier value.
		for (int i = 0, n = fieldCount > FIELD_COUNT ? FIELD_COUNT : fieldCount; i < n; ++i)
		{
			switch (i)
			{
				case 0:
					if ((fieldMask & (1 << 0)) > 0)
						memberId = ar.readLong();
					break;
				case 1:
					if ((fieldMask & (1 << 1)) > 0)
						clientId = ar.readLong();
					break;
				case 2:
					if ((fieldMask & (1 << 2)) > 0)
						accountName = ar.readString(false);
					break;
				case 3:
					if ((fieldMask & (1 << 3)) > 0)
						displayName = ar.readString(false);
					break;
				case 4:
					if ((fieldMask & (1 << 4)) > 0)
						type = ar.readByte();
					break;
				case 5:
					if ((fieldMask & (1 << 5)) > 0)
						capacity = ar.readInt();
					break;
				case 6:
					if ((fieldMask & (1 << 6)) > 0)
						permissions = ar.readInt();
					break;
				case 7:
					if ((fieldMask & (1 << 7)) > 0)
						state = ar.readInt();
					break;
				case 8:
					if ((fieldMask & (1 << 8)) > 0)
						topic = ar.readString(false);
					break;
				case 9:
					if ((fieldMask & (1 << 9)) > 0)
						cameraMask = ar.readInt();
					break;
				case 10:
					if ((fieldMask & (1 << 10)) > 0)
						flags = ar.readInt();
					break;
				case 11:
					if ((fieldMask & (1 << 11)) > 0)
						accessFlags = ar.readInt();
					break;
				case 12:
					if ((fieldMask & (1 << 12)) > 0)
						maxAttendees = ar.readInt();
					break;
				case 13:
					if ((fieldMask & (1 << 13)) > 0)
						uptimeMs = ar.readInt();
					break;
				case 14:
					if ((fieldMask & (1 << 14)) > 0)
						mode = ar.readByte();
					break;
			}
		}
		// skip the bytes of fields this version does not read
		int actualLen = length - (ar.getPosition() - startPosition);
		// A negative remainder means the reads ran past the declared length. A length of 12 with
		// memberId and clientId present consumes 4 + 8 + 8 = 20, giving -8, and this surfaces as
		// an IndexOutOfBoundsException.
		if (actualLen < 0) {
			try {
				throw new Exception(new String("Attender unserialize Error"));
			} catch (Exception e) {
				throw new IndexOutOfBoundsException(e.getMessage());
			}
		}
		if (actualLen > 0)
			ar.seek(ar.getPosition() + actualLen);

	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		fieldMask |= (1 << 3);
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setState(int state) {
		this.state = state;
		fieldMask |= (1 << 7);
	}

	public void setTopic(String topic) {
		this.topic = topic;
		fieldMask |= (1 << 8);
	}

	/**
	 * Number of fields this class knows, matching bits 0 to 14 and the 0x7FFF mask in readFrom.
	 */
	private static final int FIELD_COUNT = 15;
	private long fieldMask;

	/**
	 * Takes a mask value, not a bit index: isFieldMissing(0x100) tests topic, which is bit 8.
	 */
	public final boolean isFieldMissing(long flag) {
		return (fieldMask & flag) == 0;
	}
	public int getCapacity() {
		return this.capacity;
	}
	
	public void setCameraMask(int cameraMask) {
		this.cameraMask = cameraMask;
		fieldMask |= (1 << 9);
	}
	public int getCameraMask() {
		return this.cameraMask;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
		fieldMask |= (1 << 10);
	}
	public int getAccessFlags() {
		return this.accessFlags;
	}
	
	/**
	 * Marks flags present even when the bit was already set, so the next writeTo sends flags.
	 */
	public void addFlags(int flag)
	{
		this.flags |= flag;
		fieldMask |= (1 << 10);
	}
	/**
	 * Clears the mask and every value, with strings going back to empty text rather than null.
	 * Until a setter runs again, writeTo emits only the count, the mask and the length.
	 */
	public void reset()
	{
		fieldMask = 0;
		memberId = 0;
		clientId = 0;
		accountName = "";
		displayName = "";
		type = 0;
		capacity = 0;
		permissions = 0;
		state = 0;
		topic = "";
		cameraMask = 0;
		flags = 0;
		accessFlags = 0;
		maxAttendees = 0;
		uptimeMs = 0;
		mode = 0;
	}
	/**
	 * Clearing a bit still marks flags present, so flags that drop to 0 are still sent.
	 */
	public void removeFlags(int flag) {
		this.flags &= ~flag;
		fieldMask |= (1 << 10);
	}
	public boolean hasFlag(int flag) {
		return (this.flags & flag) > 0;
	}
	public void setAccessFlags(int accessFlags) {
		this.accessFlags = accessFlags;
		fieldMask |= (1 << 11);
	}
	/**
	 * Like addFlags, marks accessFlags present even when no bit changes.
	 */
	public void addAccessFlags(int flag)
	{
		this.accessFlags |= flag;
		fieldMask |= (1 << 11);
	}
	public void removeAccessFlags(int flag) {
		this.accessFlags &= ~flag;
		fieldMask |= (1 << 11);
	}
	public boolean hasAccessFlag(int flag) {
		return (this.accessFlags & flag) > 0;
	}
	public void setMaxAttendees(int maxAttendees) {
		this.maxAttendees = maxAttendees;
		fieldMask |= (1 << 12);
	}
	public void setUptimeMs(int uptimeMs) {
		this.uptimeMs = uptimeMs;
		fieldMask |= (1 << 13);
	}
}
