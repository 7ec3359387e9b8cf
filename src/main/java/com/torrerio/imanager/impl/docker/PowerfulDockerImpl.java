/*
 * Provides Docker and swarm operations through three routes: plain HTTP requests to a swarm
 * manager's REST endpoints, parsed by executeRequest; docker-java clients built fresh per call by
 * createClient or createLogClient; and netty channels for filtered container listings over TCP or
 * the local Unix socket. Swarm actions such as stack deploy, service scale and image update run as
 * bash command lines exec'd inside a given container, which needs the docker binary under
 * /etc/imanager/docker. Log tails and performance metrics persist across calls through callbacks
 * registered per container ID. The first call for a container starts the stream, and later calls
 * read the collected data.
 */
package com.torrerio.imanager.impl.docker;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.DockerCmdExecFactory;
import com.github.dockerjava.api.command.ExecCreateCmdResponse;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.PullResponseItem;
import com.github.dockerjava.api.model.ResponseItem;
import com.github.dockerjava.api.model.Version;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.command.ExecStartResultCallback;
import com.github.dockerjava.core.command.LogContainerResultCallback;
import com.github.dockerjava.core.command.PullImageResultCallback;
import com.github.dockerjava.netty.ChannelProvider;
import com.github.dockerjava.netty.MediaType;
import com.github.dockerjava.netty.WebTarget;
import com.google.common.collect.Lists;
import com.torrerio.common.base.MessageConveyor;
import com.torrerio.imanager.commontypes.DockerQueryContainerFilter;
import com.torrerio.imanager.commontypes.DockerQueryNodeFilter;
import com.torrerio.imanager.commontypes.DockerQueryServiceFilter;
import com.torrerio.imanager.commontypes.DockerQueryTaskFilter;
import com.torrerio.imanager.commontypes.DockerResponseNode;
import com.torrerio.imanager.commontypes.DockerResponseNodeSpec;
import com.torrerio.imanager.commontypes.DockerResponseService;
import com.torrerio.imanager.commontypes.DockerResponseTask;
import com.torrerio.imanager.commontypes.MetricType;
import com.torrerio.imanager.commontypes.PerformanceItem;
import com.torrerio.imanager.docker.PowerfulDocker;
import com.torrerio.imanager.impl.resource.AppSetMisi18nResource;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DuplexChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;
import io.netty.channel.unix.UnixChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 有关docker的一些高级服务
 * 
 *
 */
public class PowerfulDockerImpl implements PowerfulDocker {
	/**
	 * Formats the localized error texts thrown by pullImage.
	 */
	private static MessageConveyor<AppSetMisi18nResource> messages = new MessageConveyor<>(AppSetMisi18nResource.class);
	private static final String nodesPath = "/nodes";
	private static final String servicesPath = "/services";
	private static final String tasksPath = "/tasks";
	private static final String filtersParam = "filters";
	private static final String httpScheme = "http";
	/**
	 * Prefix of the exception message when the dockerHost scheme is neither tcp nor unix.
	 */
	private static final String noProtocolMessage = "dockerHost No protocol:";
	/**
	 * pullImage does not count a pull error whose message contains this substring as a failure.
	 */
	private static final String closingMarker = "closing";
	private static Logger log = LoggerFactory.getLogger(PowerfulDockerImpl.class);
	private static String eventLoopName = "imgr-netty";
	private static final String tcpScheme = "tcp";
	private static final String unixScheme = "unix";
	/**
	 * Read by createClient each time a client is built, so a new value set through the setter
	 * applies to later calls.
	 */
	private DockerCmdExecFactory execFactory;
	/**
	 * Used only by createLogClient, so followed log streams run on a separate factory from
	 * ordinary commands.
	 */
	private DockerCmdExecFactory logExecFactory;
	/**
	 * Capacity handed to each new ContainerLogCallback created by getContainerLog.
	 */
	private int logNum;
	private static final String dockerCommandPrefix = "/etc/imanager/docker/docker -H ";
	private static final String shellPath = "/bin/bash";

	public void setLogNum(int logNum) {
		this.logNum = logNum;
	}

	public void setDockerCmdExecFactory(DockerCmdExecFactory dockerCmdExecFactory) {
		this.execFactory = dockerCmdExecFactory;
	}

	public void setLogDockerCmdExecFactory(DockerCmdExecFactory logDockerCmdExecFactory) {
		this.logExecFactory = logDockerCmdExecFactory;
	}

	private int getLogNum() {
		return logNum;
	}

	@Override
	public List<DockerResponseNode> getNodes(String managerIP, int managerPort) {
		// If the URI cannot be built, get stays null, the exception is only logged, and
		// executeRequest receives null.
		HttpGet get = null;
		try {
			get = new HttpGet(new URIBuilder().setScheme(httpScheme).setHost(managerIP).setPort(managerPort)
					.setPath(nodesPath).build());
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return executeRequest(get, DockerResponseNode.class);
	}

	@Override
	public List<DockerResponseNode> getNodes(String managerIP, int managerPort, DockerQueryNodeFilter nodeFilter) {
		HttpGet get = null;
		try {
			// The filter object is serialized to JSON and sent as the single "filters" query
			// parameter, e.g. /nodes?filters={...}.
			get = new HttpGet(new URIBuilder().setScheme(httpScheme).setHost(managerIP).setPort(managerPort)
					.setPath(nodesPath)
					.setParameters(new BasicNameValuePair(filtersParam, JSON.toJSONString(nodeFilter))).build());
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return executeRequest(get, DockerResponseNode.class);
	}

	@Override
	public List<DockerResponseTask> getTasks(String managerIP, int managerPort) {
		HttpGet get = null;
		try {
			get = new HttpGet(new URIBuilder().setScheme(httpScheme).setHost(managerIP).setPort(managerPort)
					.setPath(tasksPath).build());
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return executeRequest(get, DockerResponseTask.class);
	}

	@Override
	public List<DockerResponseTask> getTasks(String managerIP, int managerPort, DockerQueryTaskFilter taskFilter) {
		HttpGet get = null;
		try {
			get = new HttpGet(new URIBuilder().setScheme(httpScheme).setHost(managerIP).setPort(managerPort)
					.setPath(tasksPath)
					.setParameters(new BasicNameValuePair(filtersParam, JSON.toJSONString(taskFilter))).build());
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return executeRequest(get, DockerResponseTask.class);
	}

	@Override
	public List<DockerResponseService> getServices(String managerIP, int managerPort) {
		HttpGet get = null;
		try {
			get = new HttpGet(new URIBuilder().setScheme(httpScheme).setHost(managerIP).setPort(managerPort)
					.setPath(servicesPath).build());
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return executeRequest(get, DockerResponseService.class);
	}

	@Override
	public List<DockerResponseService> getServices(String managerIP, int managerPort,
			DockerQueryServiceFilter serviceFilter) {
		HttpGet get = null;
		try {
			get = new HttpGet(new URIBuilder().setScheme(httpScheme).setHost(managerIP).setPort(managerPort)
					.setPath(servicesPath)
					.setParameters(new BasicNameValuePair(filtersParam, JSON.toJSONString(serviceFilter))).build());
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return executeRequest(get, DockerResponseService.class);
	}

	/**
	 * Builds a new HTTP client for each request. Any status other than 200 throws
	 * IllegalStateException with the response body as its message. Protocol and IO errors are
	 * rewrapped as IllegalStateException. On success the body is parsed as a JSON array of the
	 * given type.
	 */
	private static <T> List<T> executeRequest(HttpRequestBase request, Class<T> type) {
		CloseableHttpClient client = HttpClientBuilder.create().build();
		HttpResponse response = null;
		List<T> list = Lists.newArrayList();
		try {
			response = client.execute(request);
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
				throw new IllegalStateException(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
			}
			// A null type means the caller only needs the status check, as in updateNodeLabels, so
			// the body is ignored and an empty list is returned.
			if (type != null) {
				list.addAll(JSON.parseArray(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8), type));
			}
		} catch (ClientProtocolException e1) {
			log.debug(e1.getMessage(), e1);
			throw new IllegalStateException(e1.getMessage(), e1);
		} catch (IOException e2) {
			log.debug(e2.getMessage(), e2);
			throw new IllegalStateException(e2.getMessage(), e2);
		} finally {
			// closeQuietly tolerates a null response, which happens when execute threw before
			// assigning it.
			HttpClientUtils.closeQuietly(response);
		}
		return list;
	}

	@Override
	public Version getVersion(String ip, int port) {
		return this.createClient(
				this.buildUrl(PowerfulDockerImpl.tcpScheme, ip, port))
					.versionCmd()
					.exec();
	}

	@Override
	public boolean updateNodeLabels(String managerIP, int managerPort, String nodeID, int index,
			DockerResponseNodeSpec spec) {
		HttpPost post = null;
		try {
			// The Docker node update endpoint takes the node object's current version as the
			// "version" query parameter, supplied here by index.
			post = new HttpPost(new URIBuilder().setScheme(httpScheme).setHost(managerIP).setPort(managerPort)
					.setPath(nodesPath + "/" + nodeID + "/update")
					.setParameters(new BasicNameValuePair("version", String.valueOf(index))).build());
			post.setEntity(new StringEntity(JSON.toJSONString(spec), StandardCharsets.UTF_8));
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		executeRequest(post, null);
		// Always returns true when executeRequest returns, because failures surface as
		// IllegalStateException instead.
		return true;
	}

	@Override
	public void uploadComposeFile(String imgrContainerID, String dockerHost, InputStream input, String appSetName) {
		// Each app set gets its own directory, and the file name is fixed so that
		// deployComposeFileToSwarmMode can cd there and reference docker-compose.yml.
		this.uploadFile(imgrContainerID, dockerHost, input, "/etc/imanager/imanager_config/appSet/multi-node/" + appSetName,
				"docker-compose.yml");
	}
	
	@Override
	public void uploadFile(String containerID, String dockerHost, InputStream input, String dirPath, String targetFileName) {
		// The directory is created first because the archive copy needs an existing destination
		// path. If the exec is interrupted, the flag is restored and the upload still proceeds.
		try {
			this.execInContainer(containerID, dockerHost, new String[] { "mkdir", "-p", dirPath });
		} catch (InterruptedException e) {
			log.warn(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
		// The copy-archive API takes a tar stream, so the input is wrapped in a single-entry tar
		// built in memory.
		try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream(); 
				TarArchiveOutputStream tarStream = new TarArchiveOutputStream(byteStream)) {
			TarArchiveEntry entry = new TarArchiveEntry(targetFileName);
			// The tar header size comes from available(), so the input must report its full
			// remaining length, as a ByteArrayInputStream does.
			entry.setSize(input.available());
			tarStream.putArchiveEntry(entry);
			IOUtils.copy(input, tarStream);
			tarStream.closeArchiveEntry();
			// finish writes the tar trailer before the bytes are taken; the archive would be
			// incomplete otherwise.
			tarStream.finish();
			try (InputStream tarInput = new ByteArrayInputStream(byteStream.toByteArray())) {
				this.createClient(dockerHost)
					.copyArchiveToContainerCmd(containerID)
					.withRemotePath(dirPath)
					.withTarInputStream(tarInput)
					.withContainerId(containerID)
					.exec();
			}
		} catch (IOException e) {
			// IO failures are only logged, and the caller gets no signal.
			log.debug(e.getMessage(), e);
		}
	}
	
	/**
	 * Creates an exec running as root with stdout attached, starts it with a TTY and without
	 * detaching, and blocks until it ends. Output goes to System.out and System.err. Any exception
	 * while starting or waiting is logged at debug level and not rethrown.
	 */
	private void execInContainer(String containerID, String dockerHost, String[] command) throws InterruptedException {
		DockerClient client = this.createClient(dockerHost);
		ExecCreateCmdResponse response = client.execCreateCmd(containerID)
				.withAttachStdout(true)
				.withCmd(command)
				.withUser("root")
				.exec();
		try {
			client.execStartCmd(response.getId())
			  .withDetach(false)
			  .withTty(true)
			  .exec(new ExecStartResultCallback(System.out, System.err))
			  .awaitCompletion();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
	}

	@Override
	public void deployComposeFileToSwarmMode(String imgrContainerID, String dockerHost, String managerIP, int managerPort, String appSetName) {
		StringBuilder builder = new StringBuilder("cd /etc/imanager/imanager_config/appSet/multi-node/").append(shellQuote(appSetName)).append(" && ")
				.append(dockerCommandPrefix).append(this.buildUrl(tcpScheme, managerIP, managerPort))
				.append(" stack deploy --compose-file docker-compose.yml ").append(shellQuote(appSetName));
		try {
			// Running the line through bash -c lets the cd and the && chain apply to the docker
			// command.
			this.execInContainer(imgrContainerID, dockerHost, new String[] { shellPath, "-c", builder.toString() });
		} catch (InterruptedException e) {
			log.warn(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public List<Container> getAllContainer(String dockerHost) {
		List<Container> list = Lists.newArrayList();
		try {
			// The URI scheme chooses the route: tcp goes to listContainersAt with this host, unix
			// goes to the local socket, and any other scheme throws.
			URI uri = new URI(dockerHost);
			switch (uri.getScheme()) {
			case tcpScheme:
				list.addAll(this.listContainersAt(dockerHost, null));
				break;
			case unixScheme:
				list.addAll(this.listUnixContainers(null));
				break;
			default:
				throw new IllegalStateException(noProtocolMessage + dockerHost);
			}
		} catch (URISyntaxException e) {
			// A malformed dockerHost is only logged, and an empty list is returned.
			log.debug(e.getMessage(), e);
		}
		return list;
	}

	@Override
	public List<Container> getAllContainer(String dockerHost, DockerQueryContainerFilter containerFilter) {
		List<Container> list = Lists.newArrayList();
		try {
			URI uri = new URI(dockerHost);
			switch (uri.getScheme()) {
			case tcpScheme:
				list.addAll(this.listContainersAt(dockerHost, containerFilter));
				break;
			case unixScheme:
				list.addAll(this.listUnixContainers(containerFilter));
				break;
			default:
				throw new IllegalStateException(noProtocolMessage + dockerHost);
			}
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * Without a filter, the docker-java list uses showAll, so stopped containers are included.
	 * With a filter, a raw GET /containers/json is sent over netty with no "all" parameter, so the
	 * daemon's default of listing only running containers applies.
	 */
	private List<Container> listContainersAt(String dockerHost, DockerQueryContainerFilter filter) {
		List<Container> list = Lists.newArrayList();
		if (filter == null) {
			list.addAll(this.createClient(dockerHost).listContainersCmd().withShowAll(true).exec());
		} else {
			try {
				URI uri = new URI(dockerHost);
				list.addAll(new WebTarget(this.createTcpChannelProvider(uri.getHost(), uri.getPort()))
						.path("/containers/json")
						.queryParam(filtersParam, JSON.toJSONString(filter))
						.request()
						.accept(MediaType.APPLICATION_JSON)
						.get(new TypeReference<List<Container>>() {}));
			} catch (URISyntaxException e) {
				log.warn(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}
		}
		return list;
	}

	private List<Container> listUnixContainers(DockerQueryContainerFilter filter) {
		List<Container> list = Lists.newArrayList();
		// Always uses /var/run/docker.sock, whatever dockerHost named. Even without a filter, no
		// "all" parameter is sent.
		WebTarget target = new WebTarget(this.createUnixChannelProvider()).path("/containers/json");
		if (filter != null) {
			target.queryParam(filtersParam, JSON.toJSONString(filter));
		}
		list.addAll(target.request()
						.accept(MediaType.APPLICATION_JSON)
						.get(new TypeReference<List<Container>>() {}));
		return list;
	}

	@SuppressWarnings("resource")
	private ChannelProvider createUnixChannelProvider() {
		// Each call opens a new connection with its own event loop group. The group shuts down
		// when the channel closes, or at once if the connect is interrupted, in which case null is
		// returned.
		return () -> {
			Bootstrap bootstrap = new Bootstrap();
			ChannelFactory<EpollDomainSocketChannel> channelFactory = () -> {
				return new EpollDomainSocketChannel();
			};
			// A thread count of 0 makes netty use its default number of event loop threads.
			EpollEventLoopGroup group = new EpollEventLoopGroup(0, new DefaultThreadFactory(eventLoopName));
			bootstrap.group(group).channelFactory(channelFactory)
				.handler(new ChannelInitializer<UnixChannel>() {
					@Override
					protected void initChannel(UnixChannel ch) throws Exception {
						// Adds the HTTP codec so requests and responses are encoded and decoded as
						// HTTP over the domain socket.
						ch.pipeline().addLast(new HttpClientCodec());
					}
				});
			try {
				DuplexChannel channel = (DuplexChannel) bootstrap.connect(new DomainSocketAddress("/var/run/docker.sock"))
						.sync().channel();
				// Ties the event loop group's lifetime to the channel so no threads remain after
				// the connection closes.
				channel.closeFuture().addListener(future -> group.shutdownGracefully());
				return channel;
			} catch (InterruptedException e) {
				group.shutdownGracefully();
				log.warn(e.getMessage(), e);
				Thread.currentThread().interrupt();
				return null;
			}
		};
	}

	@SuppressWarnings("resource")
	private ChannelProvider createTcpChannelProvider(String host, int port) {
		return () -> {
			Bootstrap bootstrap = new Bootstrap();
			// Same lifecycle as the Unix provider, but it connects a NIO socket to the given host
			// and port.
			NioEventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory(eventLoopName));
			ChannelFactory<NioSocketChannel> channelFactory = () -> {
				return new NioSocketChannel();
			};
			bootstrap.group(group).channelFactory(channelFactory)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						ch.pipeline().addLast(new HttpClientCodec());
					}
				});
			try {
				DuplexChannel channel = (DuplexChannel) bootstrap.connect(host, port)
						.sync().channel();
				channel.closeFuture().addListener(future -> group.shutdownGracefully());
				return channel;
			} catch (InterruptedException e) {
				group.shutdownGracefully();
				log.warn(e.getMessage(), e);
				Thread.currentThread().interrupt();
				return null;
			}
		};
	}

	@SuppressWarnings("resource")
	@Override
	public List<String> getContainerLog(String containerID, String ip, int port, int line) {
		List<String> list = Lists.newArrayList();
		synchronized (this) {
			if (LogCallbackManager.containsKey(containerID)) {
				// ContainerLogCallback.close is empty, so leaving this block does not stop the
				// stream or clear its lines.
				try (ContainerLogCallback callback = LogCallbackManager.getCallback(containerID)) {
					list = callback.getTail(line);
				}
			} else {
				InspectContainerResponse response = this.createLogClient(this.buildUrl(tcpScheme, ip, port))
						.inspectContainerCmd(containerID)
						.exec();
				if (response != null && response.getState().getRunning()) {
					try (ContainerLogCallback logCallback = new ContainerLogCallback(this.getLogNum())) {
						this.createLogClient(this.buildUrl(tcpScheme, ip, port))
								.logContainerCmd(containerID)
								.withStdErr(true)
								.withStdOut(true)
								.withFollowStream(true)
								.withTailAll()
								.exec(logCallback);
						// Registered only after exec has started the stream, so later calls read
						// from this callback.
						LogCallbackManager.addCallback(containerID, logCallback);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Keeps the most recent log lines of a container.
	 */
	static class ContainerLogCallback extends LogContainerResultCallback {

		public ContainerLogCallback(int capacity) {
			this.capacity = capacity;
		}

		/**
		 * Filled by onNext on the stream thread and read by getTail on caller threads, so both
		 * lock on this list.
		 */
		private List<String> lines = Lists.newArrayList();

		private int capacity;

		/**
		 * The oldest entry is dropped only when the size already exceeds capacity, before the new
		 * entry is added. With capacity 2 the sizes go 1, 2, 3 and then stay at 3. Each entry is
		 * one frame's payload decoded as UTF-8.
		 */
		@Override
		public void onNext(Frame item) {
			synchronized (lines) {
				if (lines.size() > this.capacity) {
					lines.remove(0);
				}
				try {
					lines.add(new String(item.getPayload(), Charset.forName("UTF-8")));
				} catch (Exception e) {
					log.warn(e.getMessage(), e);
				}
			}
		}

		/**
		 * Stream errors are only logged, and lines collected so far remain readable.
		 */
		public void onError(Throwable throwable) {
			log.debug(throwable.getMessage(), throwable);
		}

		/**
		 * Left empty so that the try-with-resources blocks in getContainerLog keep the stream
		 * following.
		 */
		@Override
		public void close() {
		}

		/**
		 * Returns a copy of the newest `tail` entries. With 5 entries and tail 3, start is 2 and
		 * entries 2 to 4 are returned. With tail 10, start is -5, clamped to 0, so all 5 are
		 * returned.
		 */
		public List<String> getTail(int tail) {
			synchronized (lines) {
				if (CollectionUtils.isEmpty(lines)) {
					return Lists.newArrayList();
				}
				int start = lines.size() - tail;
				return Lists.newArrayList(lines.subList(start > 0 ? start : 0, lines.size()));
			}
		}
	}

	@Override
	public void scaleService(String imgrContainerID, String dockerHost, String managerIP, int managerPort,
			String serviceName, int scaleNum) {
		StringBuilder builder = new StringBuilder()
				.append(dockerCommandPrefix).append(this.buildUrl(tcpScheme, managerIP, managerPort))
				.append(" service scale ").append(serviceName).append("=").append(scaleNum);
		try {
			this.execInContainer(imgrContainerID, dockerHost, new String[] { shellPath, "-c", builder.toString() });
		} catch (InterruptedException e) {
			log.warn(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void redeployThroughScale(String imgrContainerID, String dockerHost, 
			String managerIP, int managerPort,String serviceName, int scaleNum) {
		// Scaling to 0 and then back forces every task to be recreated. Each exec waits for
		// completion, so the second scale starts only after the first ends.
		this.scaleService(imgrContainerID, dockerHost, managerIP, managerPort, serviceName, 0);
		this.scaleService(imgrContainerID, dockerHost, managerIP, managerPort, serviceName, scaleNum);
	}

	@Override
	public void redeployThroughRemoveContainer(String ip, int port, String containerID) {
		// withForce lets a running container be removed without stopping it first.
		this.createClient(this.buildUrl(tcpScheme, ip, port))
				.removeContainerCmd(containerID)
				.withForce(true)
				.exec();
	}

	@Override
	public void removeStack(String imgrContainerID, String dockerHost, String managerIP, 
			int managerPort, String appSetName) {
		// Runs "stack rm" with the app set name appended to the manager URL.
		StringBuilder builder = new StringBuilder()
				.append(dockerCommandPrefix).append(this.buildUrl(tcpScheme, managerIP, managerPort))
				.append(" stack rm ").append(appSetName);
		try {
			this.execInContainer(imgrContainerID, dockerHost, new String[] { shellPath, "-c", builder.toString() });
		} catch (InterruptedException e) {
			log.warn(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A registered container gets its metric read from the stored stats callback into item.value.
	 * On the first call for a container, a stats stream is started with a callback sized by its
	 * cpuset core count, the callback is registered, and null is returned. Exceptions are logged,
	 * and an item with no value set is returned.
	 */
	@Override
	public PerformanceItem queryRealTimePerformance(String dockerHost, String containerID, MetricType type, long period) {

		DockerClient client = this.createClient(dockerHost);
		PerformanceItem item = new PerformanceItem();
		try {
			synchronized (this) {
				if (DockerPerformanceManager.containsKey(containerID)) {
					try (DockerImpl.StatsCallback statsCallback = DockerPerformanceManager.getCallback(containerID)) {
						item.value = statsCallback.getMetric(type);
					}
				} else {
					// The core count is 0 when no cpuset is set or the inspect fails, since
					// getCpusetCores then returns an empty list.
					List<Integer> list = this.getCpusetCores(dockerHost, containerID);
					try (DockerImpl.StatsCallback statsCallback = new DockerImpl.StatsCallback(list.size())) {
						client.statsCmd(containerID).exec(statsCallback);
						DockerPerformanceManager.addCallback(containerID, statsCallback);
						return null;
					}
				}
			}
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
		return item;
	}

	/**
	 * Short timeouts (2 s to connect or lease, 1 s socket read) make probing a non-manager fail
	 * quickly. A 200 from /nodes is taken to mean the host is a swarm manager. IO errors propagate
	 * to the caller.
	 */
	@Override
	public boolean verifySwarmMode(String ip, int port) throws IOException, URISyntaxException {
		HttpResponse response = null;
		try {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(2000)
					.setConnectionRequestTimeout(2000)
					.setSocketTimeout(1000).build();
			HttpGet get = new HttpGet(new URIBuilder().setScheme(httpScheme).setHost(ip).setPort(port).setPath(nodesPath).build());
			get.setConfig(config);
			response = HttpClientBuilder.create().build().execute(get);
			return HttpStatus.SC_OK == response.getStatusLine().getStatusCode();
		} finally {
			if (response != null) {
				// The entity is consumed before closing so the connection is fully released.
				EntityUtils.consumeQuietly(response.getEntity());
				HttpClientUtils.closeQuietly(response);
			}
		}
	}

	/**
	 * Splits the cpuset string on commas and trims each part, e.g. "0,2, 3" gives [0, 2, 3]. Any
	 * exception, including a null cpuset or a part that is not an integer, is logged, and the list
	 * is returned as built up to that point.
	 */
	private List<Integer> getCpusetCores(String dockerHost, String containerID) {
		DockerClient client = this.createClient(dockerHost);
		List<Integer> list = Lists.newArrayList();
		try {
			String cpus = client.inspectContainerCmd(containerID)
			.exec()
			.getHostConfig()
			.getCpusetCpus();
			String[] coreArray = StringUtils.split(cpus, ",");
			for (String cpuId : coreArray) {
				if (StringUtils.isNotBlank(cpuId)) {
					list.add(Integer.valueOf(StringUtils.trim(cpuId)));
				}
			}
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * Builds a new docker-java client on each call for the given host, using the shared
	 * execFactory.
	 */
	private DockerClient createClient(String dockerHost) {
		return DockerClientBuilder.getInstance(
				DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(dockerHost).build())
				.withDockerCmdExecFactory(this.execFactory)
				.build();
	}

	private DockerClient createLogClient(String dockerHost) {
		return DockerClientBuilder.getInstance(
				DefaultDockerClientConfig.createDefaultConfigBuilder().withDockerHost(dockerHost).build())
				.withDockerCmdExecFactory(this.logExecFactory)
				.build();
	}

	/**
	 * Wraps the value in single quotes and replaces each embedded quote with '\'' so the shell
	 * sees one literal word, e.g. it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + StringUtils.replace(value, "'", "'\\''") + "'";
	}

	/**
	 * Returns an empty string if the URI cannot be built, and the error is only logged.
	 */
	private String buildUrl(String scheme, String host, int port) {
		String url = "";
		try {
			url = new URIBuilder().setScheme(scheme).setHost(host).setPort(port).build().toString();
		} catch (URISyntaxException e) {
			log.debug(e.getMessage(), e);
		}
		return url;
	}

	/**
	 * Waits up to timeOut seconds for the pull. A timeout, or an error detail in the stream that
	 * lacks "closing", throws IllegalStateException naming ip:port. In the catch, a
	 * RuntimeException caused by SocketTimeoutException throws the network-delay message. Any
	 * other exception lacking "closing", including the exceptions thrown above, is rethrown with
	 * the generic message. Otherwise true is returned.
	 */
	@Override
	public boolean pullImage(String ip, int port, String imageName, long timeOut) {
		DockerClient client = this.createClient(this.buildUrl(PowerfulDockerImpl.tcpScheme, ip, port));
		String address = ip + ":" + port;
		try (PullErrorCallback pullErrorCallback = new PullErrorCallback()) {
			// The cast works because exec returns the same callback instance it was given.
			if (!((PullErrorCallback) client.pullImageCmd(imageName).exec(pullErrorCallback))
				.awaitCompletion(timeOut, TimeUnit.SECONDS)) {
				throw new IllegalStateException(messages.format(AppSetMisi18nResource.PULL_IMAGE_ERROR_MSG, address));
			}
			if (pullErrorCallback.errorMessage != null
					&& !StringUtils.contains(pullErrorCallback.errorMessage, closingMarker)) {
				throw new IllegalStateException(messages.format(AppSetMisi18nResource.PULL_IMAGE_ERROR_MSG, address));
			}
		} catch (Exception e) {
			if (e instanceof RuntimeException && e.getCause() instanceof SocketTimeoutException) {
				throw new IllegalStateException(messages.format(AppSetMisi18nResource.PULL_IMAGE_ERROR_NETWORK_DELAY));
			}
			if (!StringUtils.contains(e.getMessage(), closingMarker)) {
				throw new IllegalStateException(messages.format(AppSetMisi18nResource.PULL_IMAGE_ERROR_MSG, address));
			}
		}
		return true;
	}

	/**
	 * Records the error detail carried by pull progress items while keeping the parent class's
	 * handling of each item.
	 */
	static class PullErrorCallback extends PullImageResultCallback {

		/**
		 * Null until an item with an error detail arrives; each later error overwrites it.
		 */
		public String errorMessage;

		@Override
		public void onNext(PullResponseItem item) {
			if(item != null) {
				ResponseItem.ErrorDetail errorDetail = item.getErrorDetail();
				if(errorDetail != null) {
					this.errorMessage = errorDetail.getMessage();
				}
			}
			super.onNext(item);
		}
	}

	@Override
	public void updateServiceImage(String imgrContainerID, String dockerHost,
			String managerIP, int managerPort, String serviceName, String image) {
		// Builds e.g. "... service update --force --image 'repo/app:2' 'web'". The --force flag
		// makes Docker update the service even when the image is unchanged.
		StringBuilder builder = new StringBuilder()
				.append(dockerCommandPrefix).append(this.buildUrl(tcpScheme, managerIP, managerPort))
				.append(" service update --force --image ").append(shellQuote(image)).append(" ").append(shellQuote(serviceName));
		try {
			this.execInContainer(imgrContainerID, dockerHost, new String[] { shellPath, "-c", builder.toString() });
		} catch (InterruptedException e) {
			log.warn(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public InspectContainerResponse inspectContainer(String dockerHost, String containerID) {
		// Throws whatever docker-java raises for an unknown container, with no handling here.
		return this.createClient(dockerHost).inspectContainerCmd(containerID).exec();
	}
}
