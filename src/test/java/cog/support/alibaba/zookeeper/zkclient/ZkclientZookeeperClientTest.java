/*
 * Tests ZkclientZookeeperClient against a fresh TestingServer and client for each test, both
 * closed afterwards. Listener callbacks run on another thread, so events are collected in blocking
 * queues and read with poll timeouts. The tests cover child-watch registration and removal,
 * connection-state callbacks across a server stop and restart, and ephemeral nodes vanishing when
 * the client closes.
 */
package cog.support.alibaba.zookeeper.zkclient;

import static org.junit.Assert.*;

import cog.support.alibaba.zookeeper.ChildListener;
import cog.support.alibaba.zookeeper.StateListener;

import java.util.*;
import java.util.concurrent.*;

import org.apache.curator.test.TestingServer;
import org.junit.*;

public class ZkclientZookeeperClientTest {

	private TestingServer server;

	private ZkclientZookeeperClient client;

	@Before
	public void start() throws Exception {
		server = new TestingServer();
		client = new ZkclientZookeeperClient(server.getConnectString());
	}

	@After
	public void stop() throws Exception {
		client.close();
		server.close();
	}

	@Test
	public void childListenerFollowsChildrenUntilRemoved() throws Exception {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ChildListener listener = new ChildListener() {
			public void childChanged(String path, List<String> children) {
				// The TreeSet sorts the children so the compared string does not depend on server
				// order.
				events.add(path + " " + new TreeSet<String>(children));
			}
		};
		// The parent /watched is not created beforehand, so create is expected to add missing
		// parents.
		client.create("/watched/a", false);
		assertEquals(Arrays.asList("a"), client.addChildListener("/watched", listener));
		client.addChildListener("/watched", listener);
		client.create("/watched/b", true);
		assertEquals("/watched [a, b]", events.poll(10, TimeUnit.SECONDS));
		client.removeChildListener("/watched", listener);
		client.delete("/watched/b");
		// The second delete of an already-removed node must not throw.
		client.delete("/watched/b");
		assertEquals(Arrays.asList("a"), client.getChildren("/watched"));
		assertNull(client.getChildren("/missing"));
		// The listener was removed before the delete, so no event is expected.
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void stateListenerFollowsServer() throws Exception {
		final BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
		client.addStateListener(new StateListener() {
			public void stateChanged(int connected) {
				states.add(connected);
			}
		});
		assertTrue(client.isConnected());
		server.stop();
		assertEquals(StateListener.DISCONNECTED, (int) states.poll(10, TimeUnit.SECONDS));
		assertFalse(client.isConnected());
		server.restart();
		// A longer wait is allowed because reconnecting after a restart takes longer than noticing
		// the loss.
		assertEquals(StateListener.CONNECTED, (int) states.poll(20, TimeUnit.SECONDS));
		assertTrue(client.isConnected());
	}

	@Test
	public void ephemeralNodeGoesAwayOnClose() {
		client.create("/nodes/e", true);
		// Creating an existing ephemeral node again must not throw.
		client.create("/nodes/e", true);
		client.create("/nodes/p", false);
		client.close();
		client = new ZkclientZookeeperClient(server.getConnectString());
		// Only the persistent node remains after the earlier session closed.
		assertEquals(Arrays.asList("p"), client.getChildren("/nodes"));
	}
}
