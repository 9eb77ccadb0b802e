package cog.support.alibaba.zookeeper.zkclient;

public class ZkclientZookeeperClient {

}
