/*
 * Demo that takes a ZooKeeper address as its only argument. It first stores, updates, reads and
 * deletes map objects with CuratorClient under the namespace "example". It then uses
 * ZkclientZookeeperClient to print connection-state changes and the child events of a watched
 * node.
 */
package cog.support.alibaba.zookeeper;

import cog.support.alibaba.zookeeper.zkclient.ZkclientZookeeperClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 示例：参数为zookeeper地址，如 localhost:2181
 */
public class Example {

	public static void main(String[] args) throws Exception {
		CuratorClient curator = new CuratorClient(args[0], "example");
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("name", "tom");
		user.put("age", 20);
		curator.createOrReplacePersistent("/users/tom", user);
		HashMap<String, Object> other = new HashMap<String, Object>();
		other.put("name", "amy");
		curator.createOrReplacePersistent("/users/amy", other);
		System.out.println("stored: " + curator.getChildren("/users"));
		user.put("age", 21);
		curator.createOrUpdatePersistent("/users/tom", user);
		System.out.println("getObject /users/tom: " + curator.getObject("/users/tom", Map.class));
		System.out.println("getChildrenData /users: " + curator.getChildrenData("/users", Map.class));
		curator.deletePersistent("/users/tom");
		curator.ifExistsThenDelete("/users/amy");
		System.out.println("after delete: " + curator.getChildren("/users"));

		ZkclientZookeeperClient zk = new ZkclientZookeeperClient(args[0]);
		zk.addStateListener(new StateListener() {
			public void stateChanged(int connected) {
				System.out.println("state: " + connected);
			}
		});
		zk.create("/example/watched", false);
		// The call returns the current children, printed here, and later child changes arrive
		// through the listener.
		System.out.println("addChildListener: " + zk.addChildListener("/example/watched", new ChildListener() {
			public void childChanged(String path, List<String> children) {
				System.out.println("children of " + path + ": " + children);
			}
		}));
		zk.create("/example/watched/child", true);
		// Listener events arrive asynchronously, so the pause lets them print before the next
		// change and before the clients close.
		Thread.sleep(500);
		zk.delete("/example/watched/child");
		Thread.sleep(500);
		System.out.println("isConnected: " + zk.isConnected() + ", url: " + zk.getUrl());
		zk.close();
		// stop is static and is called after the zkclient client is closed.
		CuratorClient.stop();
	}

}
