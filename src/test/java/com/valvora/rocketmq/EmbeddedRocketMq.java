/*
 * Starts a real RocketMQ name server and broker inside the current JVM for tests and the example,
 * both on the loopback address. start() launches the name server on port 9876, then a broker on
 * port 10911 that registers with it. The broker keeps its data under target/rocketmq-store, which
 * is cleared on every start. start() blocks until the broker's registration is visible, so callers
 * can send as soon as it returns. context() builds a Spring container aimed at the same address.
 * Call start() before sending or consuming, and shutdown() at the end, which stops the broker and
 * then the name server.
 */
package com.valvora.rocketmq;

import java.io.File;
import java.util.Properties;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Description: 测试和示例用的RocketMQ服务，在本进程内启动真实的name server和broker，客户端经本机回环地址连接
 */
public class EmbeddedRocketMq {

    /**
     * Address the broker registers with and the Spring context hands to clients; its port must
     * match the listen port set on the name server's Netty config.
     */
    public static final String NAMESRV_ADDRESS = "127.0.0.1:9876";

    /**
     * Assigned only in start(), so shutdown() needs start() to have run first.
     */
    private NamesrvController namesrvController;

    private BrokerController brokerController;

    /**
     * 启动name server和broker，等到name server上有TBW102的路由再返回
     */
    public void start() throws Exception {
        //broker启动类会设置此版本号，缺少时broker以版本0注册，name server会丢弃它的topic
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));

        NettyServerConfig namesrvNettyConfig = new NettyServerConfig();
        // Must stay equal to the port in NAMESRV_ADDRESS, or neither the broker nor the clients
        // will find the name server.
        namesrvNettyConfig.setListenPort(9876);
        namesrvController = new NamesrvController(new NamesrvConfig(), namesrvNettyConfig);
        namesrvController.initialize();
        namesrvController.start();

        // Deleting the directory first means each run starts without messages or state left over
        // from an earlier run.
        File storeDir = new File("target/rocketmq-store");
        UtilAll.deleteFile(storeDir);
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr(NAMESRV_ADDRESS);
        // The broker advertises the loopback address, so clients in this process reach it on
        // 127.0.0.1.
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerNettyConfig = new NettyServerConfig();
        brokerNettyConfig.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(storeDir.getAbsolutePath());
        // The commit log path is set on its own, so it is pointed inside storeDir as well, keeping
        // everything under the directory that is wiped.
        storeConfig.setStorePathCommitLog(new File(storeDir, "commitlog").getAbsolutePath());
        brokerController = new BrokerController(brokerConfig, brokerNettyConfig, new NettyClientConfig(), storeConfig);
        brokerController.initialize();
        brokerController.start();

        // Polls every 100 ms for up to 30 s; the route for the auto-create topic appears only once
        // the broker's registration has reached the name server. For example, a 2.5 s registration
        // gives about 25 sleeps before returning, while anything over 30 s throws.
        long deadline = System.currentTimeMillis() + 30000;
        while (namesrvController.getRouteInfoManager().pickupTopicRouteData(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("broker未注册到name server");
            }
            Thread.sleep(100);
        }
    }

    public BrokerController getBrokerController() {
        return brokerController;
    }

    public void shutdown() {
        brokerController.shutdown();
        namesrvController.shutdown();
    }

    /**
     * 调用方的Spring容器：扫描com.valvora.rocketmq，配置name server地址和默认group
     * @param groupName 默认group
     * @return 已refresh的容器
     */
    public static AnnotationConfigApplicationContext context(String groupName) {
        // Added first among the property sources, so these two keys take precedence over any other
        // source that defines them.
        Properties properties = new Properties();
        properties.setProperty("rocket.mq.server.address", NAMESRV_ADDRESS);
        properties.setProperty("rocket.mq.group.name.default", groupName);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("rocketmq", properties));
        context.scan("com.valvora.rocketmq");
        context.refresh();
        return context;
    }
}
