package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.RequestBatchItem;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.session.Connection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the requests of a batching KMIP session: each connection taken by such a session is mapped
 * to it, and while the session's isBatching is set, the requests written on that connection are
 * gathered into one RequestMessage.
 */
final class KMIPBatch {

	private static final Map<Connection, KMIPSession> sessions = new WeakHashMap<Connection, KMIPSession>();

	private static final Map<Connection, RequestMessage> pending = new WeakHashMap<Connection, RequestMessage>();

	private KMIPBatch() {
	}

	static synchronized void addToMap(KMIPSession session, Connection connection) {
		sessions.put(connection, session);
	}

	/**
	 * @return true if the connection belongs to a KMIP session that is batching now
	 */
	static synchronized boolean isBatchingSession(Connection connection) {
		KMIPSession session = sessions.get(connection);
		return session != null && session.isBatching.get();
	}

	/**
	 * Adds the batch items of a request to the message queued on the connection; the first
	 * request's header, with its credential, heads the message.
	 */
	static synchronized void addBatchItem(Connection connection, RequestMessage request) {
		RequestMessage queued = pending.get(connection);
		if (queued == null) {
			pending.put(connection, request);
			return;
		}
		List<RequestBatchItem> items = request.getBatchItems();
		for (RequestBatchItem item : items) {
			queued.addBatchItem(item);
		}
	}

	/**
	 * Takes the messages queued on the session's connections and joins them into one, headed by
	 * the first one's header; null when nothing is queued.
	 */
	static synchronized RequestMessage takeBatch(KMIPSession session) {
		RequestMessage batch = null;
		for (Iterator<Map.Entry<Connection, RequestMessage>> it = pending.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Connection, RequestMessage> queued = it.next();
			if (sessions.get(queued.getKey()) == session) {
				it.remove();
				if (batch == null) {
					batch = queued.getValue();
				} else {
					for (RequestBatchItem item : queued.getValue().getBatchItems()) {
						batch.addBatchItem(item);
					}
				}
			}
		}
		return batch;
	}
}
