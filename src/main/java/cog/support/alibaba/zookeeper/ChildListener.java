/*
 * Callback that receives a watched path and its current child node names.
 */
package cog.support.alibaba.zookeeper;

import java.util.List;

/**
 * 监听子目录的变化
 * 
 *
 */
public interface ChildListener {

    void childChanged(String path, List<String> children);

}
