/*
 * Edits the cluster, controllable and reporters elements of a server configuration XML on one
 * node, then restarts that node's product. run reads the file through the client, rewrites it in
 * memory with the DOM and uploads it back to the same directory. It then stops and starts the
 * product and polls the HTTP address until it answers. Timeline and step-context reports are
 * optional, and each is skipped when its target or ids are unset. Progress is reported at 40, 60,
 * 80 and 90 after the upload, stop, start and wait.
 */
package com.torrerio.icloud.impl;

import com.google.common.base.Preconditions;
import com.torrerio.icloud.api.Timeline;
import com.torrerio.icloud.api.TransactionContext;
import com.torrerio.icloud.api.VmManagementClient;
import com.torrerio.icloud.commontypes.LocaleMessage;
import com.torrerio.icloud.commontypes.ServerSetting;
import com.torrerio.icloud.impl.resource.ComponentsImplMessage;
import com.torrerio.imanager.impl.resource.ComponentsImplResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes the cluster part of a {@link ServerSetting} into the iServer system configuration
 * (&lt;iServer&gt;/webapps/iserver/WEB-INF/iserver-system.xml) of one node through its {@link VmManagementClient},
 * then restarts the node and waits until the iServer address answers again. Null parts of the setting are left as
 * they are; {@code reporterSettings} replaces the configured reporters.
 */
public class UpdateIServerTask {

	private static final String CONFIG_DIR = "webapps/iserver/WEB-INF";
	private static final String CONFIG_FILE = "iserver-system.xml";
	private static final String SERVER = "server";
	private static final String CLUSTER = "cluster";
	private static final String CONTROLLABLE = "controllable";
	private static final String REPORTERS = "reporters";
	private static final String ENABLED = "enabled";
	private static final String USE_LOCAL = "useLocal";
	/**
	 * The restarted server gets up to ten minutes, polled every five seconds, and each probe gets
	 * five seconds to connect and five to read.
	 */
	private static final long STARTUP_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
	private static final long POLL_INTERVAL = TimeUnit.SECONDS.toMillis(5);
	private static final int HTTP_TIMEOUT = 5000;

	private final ServerSetting serverSetting;
	private String ip;
	private String uuid;
	private String address;
	private String stepContentId;
	private long[] timelineIds;
	private TransactionContext context;
	private VmManagementClient client;
	private Timeline timeline;
	/**
	 * Default install root; the config directory is this path with any trailing slash removed,
	 * plus webapps/iserver/WEB-INF.
	 */
	private String iServerPath = "/etc/icloud/SuperMapiServer";

	public UpdateIServerTask(ServerSetting serverSetting) {
		this.serverSetting = serverSetting;
	}

	public UpdateIServerTask ip(String value) {
		this.ip = value;
		return this;
	}

	public UpdateIServerTask uuid(String value) {
		this.uuid = value;
		return this;
	}

	public UpdateIServerTask address(String value) {
		this.address = value;
		return this;
	}

	public UpdateIServerTask context(TransactionContext value) {
		this.context = value;
		return this;
	}

	public UpdateIServerTask client(VmManagementClient value) {
		this.client = value;
		return this;
	}

	public UpdateIServerTask stepContentId(String value) {
		this.stepContentId = value;
		return this;
	}

	public UpdateIServerTask setTimelineId(long[] value) {
		this.timelineIds = value == null ? null : value.clone();
		return this;
	}

	public void setTimeline(Timeline timeline) {
		this.timeline = timeline;
	}

	public void setiServerPath(String iServerPath) {
		this.iServerPath = iServerPath;
	}

	public void run() throws IOException, InterruptedException {
		Preconditions.checkState(serverSetting != null, "server setting is not set.");
		Preconditions.checkState(client != null, "VmManagementClient is not set.");
		// Example: "/opt/srv/" becomes "/opt/srv/webapps/iserver/WEB-INF"; removeEnd keeps the
		// join to a single slash.
		String configDir = StringUtils.removeEnd(iServerPath, "/") + "/" + CONFIG_DIR;
		// A missing directory is reported to the timelines and the step before the exception, so
		// the failure is visible even though nothing on the node was changed.
		if (!client.isDirExists(uuid, configDir)) {
			report(ComponentsImplMessage.create(ComponentsImplResource.UPDATE_SERVER_TASK_TIMELINE_DIR_ABSENT, configDir));
			throw new FileNotFoundException("Expected object [" + configDir + "] is absent");
		}
		// The file is rewritten before the node is stopped, so a parse or write error leaves the
		// running server untouched.
		byte[] config = updateConfig(read(configDir + "/" + CONFIG_FILE));
		client.upload(uuid, configDir, CONFIG_FILE, new ByteArrayInputStream(config));
		progress(40f);

		report(ComponentsImplMessage.create(ComponentsImplResource.UPDATE_SERVER_TASK_TIMELINE_STOP, ip));
		client.stop(uuid);
		progress(60f);

		report(ComponentsImplMessage.create(ComponentsImplResource.UPDATE_SERVER_TASK_TIMELINE_START, ip));
		client.start(uuid);
		progress(80f);

		waitUntilAvailable();
		progress(90f);
	}

	/**
	 * Copies the whole stream into memory in 8 KB chunks and closes it in all cases; a null stream
	 * from the client becomes FileNotFoundException with the path.
	 */
	private byte[] read(String path) throws IOException {
		InputStream input = client.get(uuid, path);
		if (input == null) {
			throw new FileNotFoundException(path);
		}
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			return output.toByteArray();
		} finally {
			input.close();
		}
	}

	/**
	 * Each setting part is optional, and a null part leaves its elements as they are. child
	 * creates missing elements, so setting cluster values on a file without a cluster element
	 * appends cluster, enabled and useLocal under server.
	 */
	private byte[] updateConfig(byte[] content) throws IOException {
		Document document = parse(content);
		Element server = findServer(document);
		if (serverSetting.clusterSetting != null) {
			Element cluster = child(server, CLUSTER);
			setText(child(cluster, ENABLED), serverSetting.clusterSetting.enabled);
			setText(child(cluster, USE_LOCAL), serverSetting.clusterSetting.useLocal);
		}
		if (serverSetting.controllableSetting != null) {
			setText(child(child(server, CONTROLLABLE), ENABLED), serverSetting.controllableSetting.enabled);
		}
		// When reporter settings are present, every child node of reporters is removed, including
		// whitespace text and comments.
		if (serverSetting.reporterSettings != null) {
			Element reporters = child(server, REPORTERS);
			while (reporters.getFirstChild() != null) {
				reporters.removeChild(reporters.getFirstChild());
			}
		}
		return serialize(document);
	}

	/**
	 * Secure processing is on and external entities and external DTD loading are off, so the parse
	 * reads only the given bytes. Parser-configuration and syntax errors become IOException naming
	 * the file.
	 */
	private static Document parse(byte[] content) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(content));
			document.setXmlStandalone(true);
			return document;
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("invalid " + CONFIG_FILE + ": " + e.getMessage(), e);
		}
	}

	private static byte[] serialize(Document document) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(output));
			return output.toByteArray();
		} catch (TransformerException e) {
			throw new IOException("cannot write " + CONFIG_FILE + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Uses the root when its tag is server; otherwise the first server element anywhere below it
	 * in document order; otherwise a server child newly created under the root.
	 */
	private static Element findServer(Document document) {
		Element root = document.getDocumentElement();
		if (SERVER.equals(root.getTagName())) {
			return root;
		}
		NodeList servers = root.getElementsByTagName(SERVER);
		return servers.getLength() > 0 ? (Element) servers.item(0) : child(root, SERVER);
	}

	/**
	 * Returns the first direct element child with that tag name, skipping text and comment nodes.
	 * When none exists it creates and appends one, so callers never get null.
	 */
	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	private static void setText(Element element, boolean value) {
		element.setTextContent(String.valueOf(value));
	}

	/**
	 * A blank address skips the wait. Otherwise the loop probes, then sleeps five seconds, until a
	 * probe succeeds; the deadline is checked only after a failed probe, so the last probe can
	 * begin just past ten minutes.
	 */
	private void waitUntilAvailable() throws IOException, InterruptedException {
		if (StringUtils.isBlank(address)) {
			return;
		}
		long deadline = System.currentTimeMillis() + STARTUP_TIMEOUT;
		while (!isAvailable(address)) {
			if (System.currentTimeMillis() > deadline) {
				throw new IOException("iServer " + address + " did not start within "
						+ TimeUnit.MILLISECONDS.toMinutes(STARTUP_TIMEOUT) + " minutes");
			}
			Thread.sleep(POLL_INTERVAL);
		}
	}

	/**
	 * Any HTTP status from 1 to 399 counts as up, so redirects pass and 4xx or 5xx answers do not.
	 * Connection errors and timeouts count as down, and the connection is disconnected every time.
	 */
	private static boolean isAvailable(String address) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(HTTP_TIMEOUT);
			connection.setReadTimeout(HTTP_TIMEOUT);
			int code = connection.getResponseCode();
			return code > 0 && code < 400;
		} catch (IOException e) {
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends the message to the timelines and to the step message, each only when its target is
	 * set; either, both or neither may be.
	 */
	private void report(LocaleMessage<? extends Enum<?>> message) {
		if (timeline != null && timelineIds != null) {
			timeline.insert(timelineIds, message);
		}
		if (context != null && stepContentId != null) {
			context.message(stepContentId, message);
		}
	}

	private void progress(float value) {
		if (context != null && stepContentId != null) {
			context.progress(stepContentId, value);
		}
	}
}
