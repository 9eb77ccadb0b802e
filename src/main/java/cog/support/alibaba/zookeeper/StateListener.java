package cog.support.alibaba.zookeeper;

/**
 * {@link ZookeeperClient} state listener
 * 
 *
 */
public interface StateListener {

	/**
	 * These are the values passed to stateChanged as its connected argument.
	 */
	int DISCONNECTED = 0;

	int CONNECTED = 1;

	int RECONNECTED = 2;

	/**
	 * 状态变化回调
	 * 
	 * @param connected
	 */
	void stateChanged(int connected);

}
