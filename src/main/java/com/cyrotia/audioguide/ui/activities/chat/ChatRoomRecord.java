/*
 * Holds one chat room's listing data in mutable public fields with accessors: room and owner
 * identity, last message details, a timestamp, a key string, a read flag and an avatar url.
 * Records are identified by roomId alone.
 */
package com.cyrotia.audioguide.ui.activities.chat;

public final class ChatRoomRecord {
	public String roomId;
	public String roomName;
	public String ownerId;
	public String ownerName;
	public String lastMessage;
	public Long timestamp;
	public String cipherKey;
	/**
	 * Stored as text; markAsRead writes "true", and no setter writes any other value.
	 */
	public String readFlag;
	public String lastMessageText;
	public String lastSenderId;
	public String avatarUrl;

	public final String getRoomId() {
		return roomId;
	}

	public final String getRoomName() {
		return roomName;
	}

	public final String getOwnerId() {
		return ownerId;
	}

	public final String getOwnerName() {
		return ownerName;
	}

	public final String getLastMessage() {
		return lastMessage;
	}

	public final Long getTimestamp() {
		return timestamp;
	}

	public final String getCipherKey() {
		return cipherKey;
	}

	public final String getReadFlag() {
		return readFlag;
	}

	public final String getLastMessageText() {
		return lastMessageText;
	}

	public final String getLastSenderId() {
		return lastSenderId;
	}

	public final void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public final void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public final void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public final void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public final void markAsRead() {
		this.readFlag = "true";
	}

	public final void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public final void setCipherKey(String cipherKey) {
		this.cipherKey = cipherKey;
	}

	public final void setLastMessageText(String lastMessageText) {
		this.lastMessageText = lastMessageText;
	}

	public final void setLastSenderId(String lastSenderId) {
		this.lastSenderId = lastSenderId;
	}

	@Override
	public final boolean equals(Object obj) {
		// Only roomId is compared, so two records for room "a" with different names or timestamps
		// are equal. This record's roomId must be non-null for the call to succeed.
		if (obj instanceof ChatRoomRecord) {
			return this.roomId.equals(((ChatRoomRecord) obj).roomId);
		}

		return false;
	}

	@Override
	public final int hashCode() {
		// A null roomId hashes to 0, and equal roomIds give equal hashes, which matches equals.
		return roomId == null ? 0 : roomId.hashCode();
	}

	public final void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
