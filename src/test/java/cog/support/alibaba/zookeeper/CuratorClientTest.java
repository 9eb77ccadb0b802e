/*
 * Runs CuratorClient against an in-process ZooKeeper TestingServer that is started once and shared
 * by every test. Each test gets a new client bound to the namespace "test". Each test writes under
 * its own top-level path so leftover nodes from other tests do not collide. The tests call the
 * static CuratorClient.stop() to end sessions, then open a new client to check which nodes
 * survived: ephemeral nodes should be gone and persistent ones kept.
 */
package cog.support.alibaba.zookeeper;

import static org.junit.Assert.*;

import java.util.*;

import org.apache.curator.test.TestingServer;
import org.junit.*;

public class CuratorClientTest {

	/**
	 * Shared across tests and closed only after the last one, so nodes stay on the server between
	 * tests.
	 */
	private static TestingServer server;

	private CuratorClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestingServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		CuratorClient.stop();
		server.close();
	}

	@Before
	public void connect() {
		// Paths given to this client resolve under /test, as the null-namespace client checks
		// below.
		client = new CuratorClient(server.getConnectString(), "test");
	}

	/**
	 * Wraps a value under key "v" so it can be stored and read back as a Map.
	 */
	private static HashMap<String, Object> map(Object value) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("v", value);
		return map;
	}

	@Test
	public void storesAndReadsBackInsideNamespace() {
		client.createOrReplacePersistent("/store/a/b/one", map(1));
		client.createOrReplacePersistent("/store/a/b/empty", null);
		assertEquals(1, client.getObject("/store/a/b/one", Map.class).get("v"));
		assertEquals(new HashSet<String>(Arrays.asList("one", "empty")),
				new HashSet<String>(client.getChildren("/store/a/b")));
		// Two children exist but only one entry is expected, so the node stored with null data is
		// left out of the data list while getChildren still lists it.
		List<Map> data = client.getChildrenData("/store/a/b", Map.class);
		assertEquals(1, data.size());
		assertEquals(1, data.get(0).get("v"));
		assertTrue(new CuratorClient(server.getConnectString(), null).exists("/test/store/a/b/one"));
		// Missing paths are expected to yield null rather than throw.
		assertNull(client.getObject("/store/missing", Map.class));
		assertNull(client.getChildren("/store/missing"));
	}

	@Test
	public void replaceRecreatesAndUpdateChangesInPlace() throws Exception {
		client.createOrReplacePersistent("/replace/node", map("old"));
		// Replacing turns the node ephemeral, which is why it is gone after stop below.
		client.createOrReplaceEphemeral("/replace/node", map("new"));
		assertEquals("new", client.getObject("/replace/node", Map.class).get("v"));
		CuratorClient.stop();
		assertFalse(new CuratorClient(server.getConnectString(), "test").exists("/replace/node"));

		client = new CuratorClient(server.getConnectString(), "test");
		client.createOrUpdatePersistent("/update/node", map("old"));
		client.createOrUpdateEphemeral("/update/node", map("new"));
		// A null update is expected to keep the previous data, and the node stays persistent after
		// stop, so update changes data without changing the creation mode.
		client.createOrUpdatePersistent("/update/node", null);
		assertEquals("new", client.getObject("/update/node", Map.class).get("v"));
		CuratorClient.stop();
		assertTrue(new CuratorClient(server.getConnectString(), "test").exists("/update/node"));
	}

	@Test
	public void updateEphemeralSequentialAddsChildren() {
		client.createOrUpdateEphemeralSequential("/seq/item", map(1));
		client.createOrUpdateEphemeralSequential("/seq/item", map(2));
		List<String> children = client.getChildren("/seq");
		assertEquals(2, children.size());
		assertEquals(2, client.getChildrenData("/seq", Map.class).size());
		for (String child : children) {
			// ZooKeeper appends a 10-digit counter to sequential node names.
			assertTrue(child.matches("item\\d{10}"));
		}
	}

	@Test
	public void existsAndDeletes() {
		client.createOrReplacePersistent("/del/p", map(1));
		client.createOrReplaceEphemeral("/del/e", map(1));
		client.createOrReplacePersistent("/del/x", map(1));
		assertTrue(client.exists("/del/p"));
		client.deletePersistent("/del/p");
		client.deleteEphemeral("/del/e");
		client.ifExistsThenDelete("/del/x");
		// Deleting a missing path must not throw.
		client.ifExistsThenDelete("/del/missing");
		// The parent still exists, so an empty list is expected rather than null.
		assertEquals(Collections.emptyList(), client.getChildren("/del"));
		assertFalse(client.exists("/del/p"));
	}

	@Test
	public void ephemeralNodesGoAwayOnStop() {
		client.createOrReplaceEphemeral("/stop/e", map(1));
		client.createOrReplacePersistent("/stop/p", map(1));
		CuratorClient.stop();
		CuratorClient after = new CuratorClient(server.getConnectString(), "test");
		assertFalse(after.exists("/stop/e"));
		assertTrue(after.exists("/stop/p"));
	}
}
