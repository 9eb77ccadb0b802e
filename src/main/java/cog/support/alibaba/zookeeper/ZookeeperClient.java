package cog.support.alibaba.zookeeper;

import java.util.List;

/**
 * 
 * zookeeper客户端操作接口
 *
 */
public interface ZookeeperClient {

	/**
	 * 创建节点
	 * 
	 * @param path
	 *            目录
	 * @param ephemeral
	 *            是否临时目录，如果为true，超过session超时，会自动删除
	 */
	void create(String path, boolean ephemeral);

	/**
	 * 删除目录
	 * 
	 * @param path
	 *            目录
	 */
	void delete(String path);

	/**
	 * 查询子节点
	 * 
	 * @param path
	 * @return
	 */
	List<String> getChildren(String path);

	/**
	 * 增加监听子节点目录
	 * 
	 * @param path
	 * @param listener
	 * @return
	 */
	List<String> addChildListener(String path, ChildListener listener);

	/**
	 * 删除监听子节点目录
	 * 
	 * @param path
	 * @param listener
	 */
	void removeChildListener(String path, ChildListener listener);

	/**
	 * 增加状态变化监听
	 * 
	 * @param listener
	 */
	void addStateListener(StateListener listener);

	/**
	 * 删除状态变化监听
	 * 
	 * @param listener
	 */
	void removeStateListener(StateListener listener);

	/**
	 * 是否连上zk
	 * 
	 * @return
	 */
	boolean isConnected();

	/**
	 * 关闭zk
	 */
	void close();

	/**
	 * 获取zk的url
	 * 
	 * @return
	 */
	String getUrl();

}
