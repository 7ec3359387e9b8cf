/*
 * Wraps a docker-java client to control containers and turns the Docker stats stream into CPU,
 * memory and network figures for each container. init must run first: it builds two clients over
 * the shared exec factory, one for commands and one for stats streams. On the first request for a
 * container, queryRealTimePerformance starts a stream and stores its StatsCallback in
 * DockerPerformanceManager. Later requests read the figures that the callback derives in onNext
 * from successive samples. Rates and CPU use come from differences between consecutive samples, so
 * each needs two samples before it moves from its initial value.
 */
package com.torrerio.imanager.impl.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Statistics;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.async.ResultCallbackTemplate;
import com.github.dockerjava.jaxrs.DockerCmdExecFactoryImpl;
import com.google.common.collect.Lists;
import com.torrerio.imanager.commontypes.DockerConfig;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;
import com.torrerio.imanager.docker.Docker;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerImpl implements Docker {

	/**
	 * Bytes per mebibyte, used to turn byte deltas into the megabit figures below.
	 */
	private static final long MEGABYTE = 1024L * 1024;
	private DockerConfig dockerConfig;
	private DockerCmdExecFactoryImpl dockerCmdExecFactory;
	private DockerClient dockerClient;
	private DockerClient statsClient;
	private static Logger logger = LoggerFactory.getLogger(DockerImpl.class);

	public void setDockerConfig(DockerConfig dockerConfig) {
		this.dockerConfig = dockerConfig;
	}

	public void setDockerCmdExecFactory(DockerCmdExecFactoryImpl dockerCmdExecFactory) {
		this.dockerCmdExecFactory = dockerCmdExecFactory;
	}

	@Override
	public void init() {
		// With a blank IP both clients stay null, so every other method needs init to have passed
		// this check first.
		if (StringUtils.isBlank(dockerConfig.getDockerIP())) {
			return;
		}

		// The connection limits are set on the factory before the builder takes it, so both
		// clients built below share them.
		dockerCmdExecFactory.withMaxTotalConnections(dockerConfig.getMaxTotalConnections())
				.withMaxPerRouteConnections(dockerConfig.getMaxPerRouteConnections());

		DockerClientBuilder builder = DockerClientBuilder
				.getInstance(new DefaultDockerClientConfig.Builder().withDockerHost(dockerConfig.getDockerHost())
						.withApiVersion(dockerConfig.getVersion()).withDockerTlsVerify(false))
				.withDockerCmdExecFactory(dockerCmdExecFactory);

		// Both clients come from one builder: dockerClient serves commands and inspection, and
		// statsClient carries the stats streams.
		this.dockerClient = builder.build();
		this.statsClient = builder.build();
	}

	@Override
	public boolean stopContainer(String id) {
		// A failure in exec propagates as an exception, so true is returned only by calls that do
		// not throw; the same holds for the start, restart and volume methods.
		dockerClient.stopContainerCmd(id).exec();
		return true;
	}

	@Override
	public boolean restartContainer(String id) {
		dockerClient.restartContainerCmd(id).exec();
		return true;
	}

	@Override
	public boolean startContainer(String id) {
		dockerClient.startContainerCmd(id).exec();
		return true;
	}

	@Override
	public boolean removeVolume(String volumeName) {
		dockerClient.removeVolumeCmd(volumeName).exec();
		return true;
	}

	@Override
	public String getDockerIP() {
		return this.dockerConfig.getDockerIP();
	}

	@Override
	public PerformanceItem queryRealTimePerformance(String uuid, MetricType type, long period) {
		PerformanceItem item = new PerformanceItem();
		try {
			// The lock makes check-then-register atomic for this instance, so two concurrent first
			// requests do not open two streams; the registry itself is static and shared by all
			// instances.
			synchronized (this) {
				if (!DockerPerformanceManager.containsKey(uuid)) {
					// An empty CPU list, as when the cpuset is unset or inspection fails, leaves
					// cpuCount at 1 in the callback.
					List<Integer> list = getCpuIds(uuid);
					// Leaving this try block calls StatsCallback.close, which is empty, so the
					// stream keeps running and the registered callback keeps receiving samples.
					try (StatsCallback statsCallback = new StatsCallback(list.size())) {
						this.statsClient.statsCmd(uuid).exec(statsCallback);
						DockerPerformanceManager.addCallback(uuid, statsCallback);
					}
					// 先返回null，直到对应容器的性能数据收集核心对象创建好了，再返回数据
					return null;
				} 
				// The same empty close applies here. If any step throws, the stack trace is
				// printed and the item returns with its default value.
				try (StatsCallback callback = DockerPerformanceManager.getCallback(uuid)) {
					item.value = callback.getMetric(type);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Reads the container's cpuset string and parses its comma-separated entries: "0, 2" gives [0,
	 * 2]. A null cpuset, or an entry that is not a plain integer such as a range, throws; the
	 * exception is logged and the list keeps whatever was parsed before it.
	 */
	private List<Integer> getCpuIds(String id) {
		List<Integer> list = Lists.newArrayList();
		try {
			InspectContainerResponse response = dockerClient.inspectContainerCmd(id).exec();
			HostConfig hostConfig = response.getHostConfig();
			String cpuSetCpus = hostConfig.getCpusetCpus();
			for (String item : StringUtils.split(cpuSetCpus, ",")) {
				if (StringUtils.isNotBlank(item)) {
					list.add(Integer.valueOf(StringUtils.trim(item)));
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return list;
	}

	static class StatsCallback extends ResultCallbackTemplate<StatsCallback, Statistics> {

		/** 默认为1，因为有可能获取不到对应的CPU总核数，造成除0造成的数值不准 */
		private int cpuCount = 1;
		private Double lastTotalCpuUsage = null;
		private Double lastNetworkTx = null;
		private Double lastNetworkRx = null;
		/** Cpu使用率 */
		private Float cpuPercent = null;
		/** 内存使用率 */
		private float ramPercent = 0f;
		/** 上行速率 Mb/s */
		private float networkOutputRate = 0f;
		/** 下行速率 Mb/s */
		private float networkInputRate = 0f;

		/**
		 * Counts of 0 or 1 keep the default of 1, so the CPU formula never divides by zero.
		 */
		public StatsCallback(int cpuCount) {
			if (cpuCount > 1) {
				this.cpuCount = cpuCount;
			}
		}

		/**
		 * Any type that is not CPU, RAM or NETWORK_OUTPUT, null included, gets the input rate. CPU
		 * returns null until two CPU samples have arrived.
		 */
		public Float getMetric(MetricType type) {
			if (MetricType.CPU.equals(type)) {
				return cpuPercent;
			}
			if (MetricType.RAM.equals(type)) {
				return ramPercent;
			}
			if (MetricType.NETWORK_OUTPUT.equals(type)) {
				return networkOutputRate;
			}
			return networkInputRate;
		}

		/**
		 * Keys match without regard to case; a missing key gives an empty string, which findDouble
		 * turns into 0.
		 */
		private String findValue(Map<String, Object> dataMap, String key) {
			for (Map.Entry<String, Object> item : dataMap.entrySet()) {
				if (key.equalsIgnoreCase(item.getKey())) {
					return item.getValue().toString();
				}
			}
			return "";
		}

		private double findDouble(Map<String, Object> dataMap, String key) {
			String value = findValue(dataMap, key);
			if (StringUtils.isNotBlank(value)) {
				return Double.valueOf(value);
			}
			return 0;
		}

		@Override
		public void onError(Throwable throwable) {
		}

		/**
		 * Left empty so that try-with-resources in queryRealTimePerformance does not end the
		 * stream; onComplete calls the template's close directly instead.
		 */
		@Override
		public void close() {
		}

		@Override
		public void onComplete() {
			try {
				super.close();
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
			}
		}

		/**
		 * The first sample only stores a baseline. After that, the change in total_usage is
		 * divided by the core count and by 1.0E7: a delta of 1.0E9 on 2 cores gives 1.0E9 / 2 /
		 * 1.0E7 = 50.
		 */
		private void updateCpuUsage(Map<String, Object> dataMap) {
			for (Map.Entry<String, Object> item : dataMap.entrySet()) {
				if (!"cpu_usage".equalsIgnoreCase(item.getKey())) {
					continue;
				}
				Map<String, Object> cpuUsage = (Map<String, Object>) item.getValue();
				double totalCpuUsage = findDouble(cpuUsage, "total_usage");
				if (this.lastTotalCpuUsage == null) {
					this.lastTotalCpuUsage = totalCpuUsage;
				} else {
					double consumeCpuTime = totalCpuUsage - this.lastTotalCpuUsage;
					this.lastTotalCpuUsage = totalCpuUsage;
					// 两次采样间的CPU时间差（纳秒）按核数平均后缩放为使用率
					this.cpuPercent = (float) (consumeCpuTime / cpuCount / 1.0E7f);
				}
				break;
			}
		}

		/**
		 * limit starts at 1 so that a missing limit key cannot cause division by zero. For
		 * example, usage 268435456 with limit 1073741824 gives 25.
		 */
		private void updateMemoryUsage(Map<String, Object> dataMap) {
			double use = 0;
			double limit = 1;
			for (Map.Entry<String, Object> item : dataMap.entrySet()) {
				String key = item.getKey();
				if ("usage".equalsIgnoreCase(key)) {
					use = Double.valueOf(item.getValue().toString());
					continue;
				} else if ("limit".equalsIgnoreCase(key)) {
					limit = Double.valueOf(item.getValue().toString());
				}
			}
			this.ramPercent = (float) (use / limit * 100);
		}

		/**
		 * Byte counters are summed over every interface in the map, then compared with the
		 * previous sample. A tx delta of 262144 bytes gives 262144 / 1048576 * 8 = 2.0. Each
		 * direction keeps its own baseline, so its first sample leaves its rate at 0.
		 */
		private void updateNetworkUsage(Map<String, Object> dataMap) {
			double tx = 0;
			double rx = 0;
			for (Map.Entry<String, Object> item : dataMap.entrySet()) {
				Map<String, Object> value = (Map<String, Object>) item.getValue();
				tx += findDouble(value, "tx_bytes");
				rx += findDouble(value, "rx_bytes");
			}
			if (this.lastNetworkTx == null) {
				this.lastNetworkTx = tx;
			} else {
				double bytes = tx - this.lastNetworkTx;
				this.lastNetworkTx = tx;
				// 提取bytes/s并转换为Mb/s
				double temp = bytes / MEGABYTE * 8;
				this.networkOutputRate = (float) temp;
			}

			if (this.lastNetworkRx == null) {
				this.lastNetworkRx = rx;
			} else {
				double bytes = rx - this.lastNetworkRx;
				this.lastNetworkRx = rx;
				// 提取bytes/s并转换为Mb/s
				double temp = bytes / MEGABYTE * 8;
				this.networkInputRate = (float) temp;
			}
		}

		@Override
		public void onNext(Statistics statistics) {
			processStatistics(statistics);
		}

		/**
		 * Each section updates only when the sample contains it. Any parsing exception is logged
		 * here rather than thrown out of onNext.
		 */
		public void processStatistics(Statistics stats) {
			try {
				if (stats == null) {
					return;
				}
				Map<String, Object> cpuStats = stats.getCpuStats();
				if (cpuStats != null) {
					updateCpuUsage(cpuStats);
				}
				Map<String, Object> memoryStats = stats.getMemoryStats();
				if (memoryStats != null) {
					updateMemoryUsage(memoryStats);
				}
				Map<String, Object> networks = stats.getNetworks();
				if (networks != null) {
					updateNetworkUsage(networks);
				}
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public List<Container> getAllContainer() {
		// withShowAll(true) includes stopped containers as well as running ones.
		return dockerClient.listContainersCmd().withShowAll(true).exec();
	}
}
