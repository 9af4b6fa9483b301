/*
 * Enforces a minimum gap between sends of one message type to one target. recordSend stores the
 * send time under a key built from type and target. getRemainingCooldown finds that key and
 * returns the seconds still to wait before the next send.
 */
package sh.lilith.lilithchat.ratelimit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import sh.lilith.lilithchat.im.storage.MsgStorageKey;

public class MessageCooldownManager {

	private static class InstanceHolder {
		private final static MessageCooldownManager INSTANCE = new MessageCooldownManager();
	}
	
	public static final MessageCooldownManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * 消息发送的时间记录器
	 * 
	 * key : 消息key
	 * value : 上次发送消息的时间戳
	 */
	private Map<MsgStorageKey, Long> lastSendTimes = new HashMap<MsgStorageKey, Long>();

	/**
	 * 消息发送的时间间隔 单位s
	 */
	public static long intervalSeconds = 0;

	/**
	 * Scans the keys for a matching type and target. It returns 0 when none matches or the gap has
	 * passed. With intervalSeconds 10 and a send 3.5 s ago, the whole seconds are 3, so it returns
	 * 7.
	 */
	public long getRemainingCooldown(long targetId, int msgType) {
		Set<MsgStorageKey> keySet = lastSendTimes.keySet();
		Iterator<MsgStorageKey> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			MsgStorageKey key = iterator.next();
			if (key.msgType == msgType && key.targetId == targetId) {
				long lastSend = lastSendTimes.get(key);
				// Whole seconds since the last send, rounded down. This assumes sendTime is in
				// epoch milliseconds.
				long currentInterval = (System.currentTimeMillis() - lastSend) / 1000;
				if (currentInterval >= intervalSeconds) {
					return 0;
				} else {
					return intervalSeconds - currentInterval;
				}
			}
		}
		return 0;
	}

	/**
	 * Replaces any earlier time for the same type and target. The caller supplies sendTime, which
	 * must be in milliseconds for the cooldown math.
	 */
	public void recordSend(long sendTime, long targetId, int msgType) {
		MsgStorageKey key = MsgStorageKey.create(msgType, targetId);
		lastSendTimes.put(key, sendTime);
	}
}
