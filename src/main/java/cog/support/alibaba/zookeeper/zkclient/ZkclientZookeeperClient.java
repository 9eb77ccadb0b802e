/*
 * Implements ZookeeperClient on zkclient's ZkClient for one connection URL. The constructor
 * connects and subscribes a state handler that stores the latest KeeperState and turns
 * disconnects, reconnects and new sessions into StateListener constants for all registered
 * listeners. Each ChildListener is wrapped once per path in an IZkChildListener and kept in a
 * nested map, so that removeChildListener() unsubscribes the same wrapper object. isConnected()
 * reads the stored state.
 */
package cog.support.alibaba.zookeeper.zkclient;

import cog.support.alibaba.zookeeper.ChildListener;
import cog.support.alibaba.zookeeper.StateListener;
import cog.support.alibaba.zookeeper.ZookeeperClient;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkStateListener;
import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.exception.ZkNoNodeException;
import org.I0Itec.zkclient.exception.ZkNodeExistsException;
import org.apache.zookeeper.Watcher.Event.KeeperState;

/**
 * 基于zkclient的zookeeper客户端
 */
public class ZkclientZookeeperClient implements ZookeeperClient {

	private final String url;

	private final ZkClient client;

	// 当前连接状态
	private volatile KeeperState state = KeeperState.SyncConnected;

	/**
	 * Copy-on-write lets stateChanged() iterate a snapshot while listeners are added or removed
	 * from other threads.
	 */
	private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<StateListener>();

	// 每个目录下，ChildListener对应的zkclient监听
	private final ConcurrentMap<String, ConcurrentMap<ChildListener, IZkChildListener>> childListeners = new ConcurrentHashMap<String, ConcurrentMap<ChildListener, IZkChildListener>>();

	public ZkclientZookeeperClient(String url) {
		this.url = url;
		// Session and connection timeouts are 30 s each.
		client = new ZkClient(url, 30000, 30000);
		client.subscribeStateChanges(new IZkStateListener() {
			public void handleStateChanged(KeeperState state) {
				// Every state is stored, so isConnected() turns false on states such as Expired,
				// though only Disconnected and SyncConnected notify listeners.
				ZkclientZookeeperClient.this.state = state;
				if (state == KeeperState.Disconnected) {
					stateChanged(StateListener.DISCONNECTED);
				} else if (state == KeeperState.SyncConnected) {
					stateChanged(StateListener.CONNECTED);
				}
			}

			public void handleNewSession() {
				// A new session means ephemeral nodes of the previous session are gone, which
				// listeners learn through RECONNECTED.
				stateChanged(StateListener.RECONNECTED);
			}

			public void handleSessionEstablishmentError(Throwable error) {
			}
		});
	}

	private void stateChanged(int state) {
		for (StateListener listener : stateListeners) {
			listener.stateChanged(state);
		}
	}

	public void create(String path, boolean ephemeral) {
		if (!ephemeral) {
			// With createParents true, missing parents are created and an existing node is
			// accepted.
			client.createPersistent(path, true);
			return;
		}
		// For "/a/b/c", i is 4 and "/a/b" is made persistent first; for "/c", i is 0 and no parent
		// is created.
		int i = path.lastIndexOf('/');
		if (i > 0) {
			client.createPersistent(path.substring(0, i), true);
		}
		try {
			// An existing node is left as it is, even if another session owns it.
			client.createEphemeral(path);
		} catch (ZkNodeExistsException e) {
		}
	}

	public void delete(String path) {
		client.delete(path);
	}

	public List<String> getChildren(String path) {
		try {
			return client.getChildren(path);
		} catch (ZkNoNodeException e) {
			// Only a missing node maps to null; other zkclient errors propagate.
			return null;
		}
	}

	public List<String> addChildListener(String path, final ChildListener listener) {
		// putIfAbsent followed by get makes concurrent callers share one inner map per path.
		childListeners.putIfAbsent(path, new ConcurrentHashMap<ChildListener, IZkChildListener>());
		ConcurrentMap<ChildListener, IZkChildListener> listeners = childListeners.get(path);
		// Adding the same listener twice reuses the first wrapper, so a single removal
		// unsubscribes it; the call returns zkclient's current child list.
		listeners.putIfAbsent(listener, new IZkChildListener() {
			public void handleChildChange(String parentPath, List<String> children) {
				listener.childChanged(parentPath, children);
			}
		});
		return client.subscribeChildChanges(path, listeners.get(listener));
	}

	public void removeChildListener(String path, ChildListener listener) {
		ConcurrentMap<ChildListener, IZkChildListener> listeners = childListeners.get(path);
		// An unknown path or listener makes this a no-op; the inner map stays even when it becomes
		// empty.
		IZkChildListener zkListener = listeners == null ? null : listeners.remove(listener);
		if (zkListener != null) {
			client.unsubscribeChildChanges(path, zkListener);
		}
	}

	public void addStateListener(StateListener listener) {
		stateListeners.add(listener);
	}

	public void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	public boolean isConnected() {
		// The initial value is SyncConnected, so this returns true until a different state event
		// arrives.
		return state == KeeperState.SyncConnected;
	}

	public void close() {
		client.close();
	}

	public String getUrl() {
		return url;
	}

}
