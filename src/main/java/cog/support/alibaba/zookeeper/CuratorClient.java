/*
 * Wraps a started Curator client, bound to one connection string and namespace, that stores values
 * in nodes as UTF-8 JSON. The constructor builds and starts the client and records it in a static
 * list, so the static stop() can close every client created so far. All create variants go through
 * the private create(), which first makes missing parent nodes persistent. Then, by insertType, it
 * either deletes and recreates the node or overwrites its data. Reads go through getObject(),
 * which checks existence and parses the JSON into the requested class, and getChildrenData()
 * applies it to each child. Read and delete failures are logged and become null, false or a no-op,
 * while write failures throw IllegalStateException.
 */
package cog.support.alibaba.zookeeper;

import cog.support.util.common.StringKit;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorClient {

	// 使用基础日志进行实现
	private static Logger logger = LoggerFactory.getLogger(CuratorClient.class);

	/**
	 * Shared by all instances: each constructor call appends its client, and stop() walks this
	 * list.
	 */
	private static List<CuratorFramework> clientList = new ArrayList<CuratorFramework>();

	// zookeeper客户端
	private CuratorFramework client;

	// zookeeper服务端
	private String connectionString;

	// zookeeper中的业务命名空间
	private String namespace;

	// 初始化
	public CuratorClient(String connectionString, String namespace) {
		// Both fields must be set before init(), which reads them to build the client.
		this.namespace = namespace;
		this.connectionString = connectionString;
		this.init();
	}

	// 初始化
	private void init() {
		// Session and connection timeouts are 30 s, with up to 3 retries one second apart; the
		// namespace makes every path below relative to it.
		client = CuratorFrameworkFactory.builder().connectString(connectionString).sessionTimeoutMs(30000)
				.retryPolicy(new RetryNTimes(3, 1000)).connectionTimeoutMs(30000).namespace(namespace).build();
		// Curator rejects operations on a client that has not been started, so this runs before
		// the constructor returns.
		client.start();
		clientList.add(client);
	}

	/**
	 * 统一断开所有客户端的连接
	 */
	public static void stop() {
		if (clientList.size() > 0) {
			for (CuratorFramework cli : clientList) {
				// A failing close is ignored so the remaining clients in the list still get
				// closed.
				try {
					cli.close();
				} catch (Exception e) {
				}
			}
			logger.info("断开zookeeper连接!");
		}
	}

	/**
	 * 查询子节点
	 * 
	 * @param path
	 * @return
	 */
	public List<String> getChildren(String path) {
		try {
			return client.getChildren().forPath(path);
		} catch (Exception e) {
			logger.info("获取子节点时，出现异常，异常信息:{}", e.getMessage());
			// Any failure, including a missing parent path, yields null, so callers must check for
			// null as getChildrenData() does.
			return null;
		}
	}

	/**
	 * 持久化节点，存在即替换,手动删除
	 * 
	 * @param path
	 *            节点路径
	 * @param data
	 *            节点数据
	 */
	public void createOrReplacePersistent(String path, Serializable data) {
		// insertType 1 means replace: an existing node is deleted and created again with the given
		// mode and data.
		create(path, 1, data, CreateMode.PERSISTENT);
	}

	/**
	 * 删除持久化节点
	 * 
	 * @param path
	 *            节点路径
	 */
	public void deletePersistent(String path) {
		delete(path);
	}

	/**
	 * 删除临时节点
	 * 
	 * @param path
	 *            节点路径
	 */
	public void deleteEphemeral(String path) {
		delete(path);
	}

	/**
	 * 创建临时节点，存在即替换
	 * 
	 * @param path
	 *            节点路径
	 * @param data
	 *            节点数据
	 */
	public void createOrReplaceEphemeral(String path, Serializable data) {
		create(path, 1, data, CreateMode.EPHEMERAL);
	}

	/**
	 * 创建持久化节点，节点存在更新操作，手动删除
	 * 
	 * @param path
	 *            节点路径
	 * @param data
	 *            节点数据
	 */
	public void createOrUpdatePersistent(String path, Serializable data) {
		// insertType 2 means update: an existing node keeps its mode and only its data is
		// overwritten.
		create(path, 2, data, CreateMode.PERSISTENT);
	}

	/**
	 * 创建临时节点，节点存在更新操作
	 * 
	 * @param path
	 *            节点路径
	 * @param data
	 *            节点数据
	 */
	public void createOrUpdateEphemeral(String path, Serializable data) {
		create(path, 2, data, CreateMode.EPHEMERAL);
	}

	/**
	 * 创建累加的临时节点，节点存在更新操作
	 * 
	 * @param path
	 *            节点路径
	 * @param data
	 *            节点数据
	 */
	public void createOrUpdateEphemeralSequential(String path, Serializable data) {
		create(path, 2, data, CreateMode.EPHEMERAL_SEQUENTIAL);
	}

	/**
	 * 节点创建修改操作
	 * 
	 * @param path
	 *            节点路径
	 * @param insertType
	 *            插入方式
	 * @param data
	 *            数据
	 * @param mode
	 *            类型
	 */
	private void create(String path, int insertType, Serializable data, CreateMode mode) {
		// Any error is thrown as an IllegalStateException, so callers know the node was not written.
		try {
			// 首先创建前置节点
			createByPath(path);

			// 再创建真实的节点
			if (exists(path)) {
				// Replacing recreates the node, so an existing ephemeral node becomes owned by
				// this client's session.
				if (insertType == 1) {
					// Delete and create are separate calls, so other clients can briefly see the
					// node missing.
					client.delete().forPath(path);
					client.create().withMode(mode).forPath(path, toByteArray(data));
				} else {
					// Updating with null data leaves the node's current bytes unchanged.
					if (data != null) {
						client.setData().forPath(path, toByteArray(data));
					}
				}
			} else {
				client.create().withMode(mode).forPath(path, toByteArray(data));
			}
		} catch (Exception e) {
			// The path is included so the caller can tell which write failed; the node may be left
			// unwritten.
			throw new IllegalStateException("创建节点时，出现异常，路径信息" + path, e);
		}
	}

	/**
	 * 创建逐层数据
	 * 
	 * @param pathString
	 *            路径
	 */
	private void createByPath(String pathString) {
		// pathFull grows one segment per loop; splitting "/a/b/c" gives "", "a", "b", "c", and the
		// loop stops before "c", creating "/a" then "/a/b".
		StringBuilder pathFull = new StringBuilder("");
		String[] pathItems = pathString.split("/");

		for (int i = 0; i < pathItems.length - 1; i++) {
			// Segments skipped here add nothing to pathFull.
			if (!StringKit.isNotEmpty(pathItems[i])) {
				continue;
			}
			String path = pathFull.append("/").append(pathItems[i]).toString();
			if (!exists(path)) {
				try {
					// Parents are persistent because ZooKeeper does not allow children under
					// ephemeral nodes; a failure is only logged, leaving the later create in
					// create() to fail and throw.
					client.create().withMode(CreateMode.PERSISTENT).forPath(path, null);
				} catch (Exception e) {
					logger.info("创建前置节点出现异常，路径信息{}，前置节点{}，异常信息:{}",
							new Object[] { pathString, pathFull.toString(), e.getMessage() });
				}
			}
		}
	}

	/**
	 * 删除目录
	 * 
	 * @param path
	 */
	private void delete(String path) {
		try {
			// ZooKeeper refuses to delete a missing node or one with children; both cases end in
			// the log only.
			client.delete().forPath(path);
		} catch (Exception e) {
			logger.info("删除节点出现异常，异常信息:{}", e.getMessage());
		}
	}

	/**
	 * 存在即删除
	 *
	 * @param path
	 *            节点路径
	 */
	public void ifExistsThenDelete(String path) {
		try {
			// The check and the delete are separate, so a node removed in between causes an
			// exception that is only logged.
			if (exists(path)) {
				client.delete().forPath(path);
			}
		} catch (Exception e) {
			logger.info("存在就删除的操作出现异常，异常信息:{}", e.getMessage());
		}
	}

	/**
	 * 是否存在目录
	 * 
	 * @param path
	 * @return
	 */
	public boolean exists(String path) {
		try {
			// checkExists returns the node's Stat, or null when the node is absent.
			return client.checkExists().forPath(path) != null;
		} catch (Exception e) {
			logger.info("存在就删除的操作出现异常，异常信息:{}", e.getMessage());
			// Errors are reported as absence, so create() may go on to create and then throw.
			return false;
		}
	}

	/**
	 * 获取所有的子节点信息
	 *
	 * @param path
	 * @param eClass
	 * @param <E>
	 * @return
	 */
	public <E> List<E> getChildrenData(String path, Class<E> eClass) {

		List<E> returnList = new ArrayList<E>();

		// Child names are relative, so each is joined to the parent path before reading.
		List<String> pathList = getChildren(path);

		if (pathList != null) {
			for (String p : pathList) {
				E object = getObject(path + "/" + p, eClass);
				// Children whose data is missing, empty or unreadable are dropped, so the list may
				// be shorter than the child count, but it is never null.
				if (object != null) {
					returnList.add(object);
				}
			}
		}

		return returnList;
	}

	/**
	 * 获取对象信息
	 * 
	 * @param path
	 *            路径
	 * @param eClass
	 *            对象类型
	 * @return
	 */
	public <E> E getObject(String path, Class<E> eClass) {
		try {
			// A node removed between this check and getData ends in the catch and returns null.
			if (!exists(path)) {
				return null;
			}
			byte[] data = client.getData().forPath(path);
			return toObject(data, eClass);
		} catch (Exception e) {
			logger.info("获取节点数据，出现异常，异常信息:{}", e.getMessage());
			return null;
		}
	}

	/**
	 * 对象转化成字节
	 * 
	 * @param obj
	 * @return
	 */
	private byte[] toByteArray(Object obj) throws UnsupportedEncodingException {
		if (obj == null)
			return null;
		// A null object stores no bytes; otherwise fastjson serializes it to JSON before UTF-8
		// encoding.
		String json = JSONObject.toJSONString(obj);
		return json.getBytes("utf-8");
	}

	/**
	 * 字节转化成对象
	 * 
	 * @param bytes
	 * @return
	 */
	private <T> T toObject(byte[] bytes, Class<T> tClass) throws UnsupportedEncodingException {
		if (bytes == null)
			return null;
		String json = new String(bytes, "utf-8");
		// Nodes without data, such as parents made by createByPath(), come back as null here.
		if (StringKit.isEmpty(json)) {
			return null;
		}
		return JSONObject.parseObject(json, tClass);
	}

	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * The client was built with the earlier value, so changing this field does not reconnect it.
	 */
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * The running client keeps the namespace it was built with; only this field changes.
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

}
