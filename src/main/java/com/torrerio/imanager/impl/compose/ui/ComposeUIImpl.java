/*
 * Client for a remote compose service over HTTP. Each operation builds a GET, POST, PUT or DELETE
 * against one of the configured endpoint URLs and, where a body is needed, sends a
 * ComposeUIRequest serialized to JSON with fastjson. The URLs, the shared CloseableHttpClient and
 * the DockerConfig are all injected through setters, and none is checked for null before use.
 * Mutating calls go through executeRequest and yield a boolean. Query methods parse the response
 * body into typed objects or a JSONObject, and return an empty list or null on a non-200 status or
 * an I/O error. Every response is closed in a finally block.
 */
package com.torrerio.imanager.impl.compose.ui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.torrerio.imanager.commontypes.ComposeUIAppSetDetail;
import com.torrerio.imanager.commontypes.ComposeUIContainerDetail;
import com.torrerio.imanager.commontypes.ComposeUIRequest;
import com.torrerio.imanager.commontypes.DockerConfig;
import com.torrerio.imanager.compose.ui.ComposeUI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jersey.repackaged.com.google.common.collect.Lists;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class ComposeUIImpl implements ComposeUI {

	/**
	 * Endpoint posted to by create. Unlike the other POST endpoints, its body carries name, yml
	 * and an optional env rather than an id.
	 */
	private String createUrl;

	private String upUrl;

	private String startUrl;

	private String stopUrl;

	private String downUrl;

	private String removeUrl;

	/**
	 * Shared base for three calls: GET with /project for app set details, GET with
	 * /project/service for one container, and PUT with no suffix for update.
	 */
	private String projectDetailUrl;

	private String restartUrl;

	private String scaleUrl;

	private String dockerSocketUrl;

	private String logOfContainerUrl;

	private String ymlUrl;

	/**
	 * Shared by every call and not closed here; only each response is closed.
	 */
	private CloseableHttpClient httpClient;

	/**
	 * Read only by setDockerSocker, as the fallback host when the caller passes a blank one.
	 */
	private DockerConfig dockerConfig;

	public void setCreateUrl(String createUrl) {
		this.createUrl = createUrl;
	}

	public void setUpUrl(String upUrl) {
		this.upUrl = upUrl;
	}

	public void setStartUrl(String startUrl) {
		this.startUrl = startUrl;
	}

	public void setStopUrl(String stopUrl) {
		this.stopUrl = stopUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public void setRemoveUrl(String removeUrl) {
		this.removeUrl = removeUrl;
	}

	public void setProjectDetailUrl(String projectDetailUrl) {
		this.projectDetailUrl = projectDetailUrl;
	}

	public void setClient(CloseableHttpClient client) {
		this.httpClient = client;
	}

	public void setRestartUrl(String restartUrl) {
		this.restartUrl = restartUrl;
	}

	public void setScaleUrl(String scaleUrl) {
		this.scaleUrl = scaleUrl;
	}

	public void setDockerSocketUrl(String dockerSocketUrl) {
		this.dockerSocketUrl = dockerSocketUrl;
	}

	public void setLogOfContainerUrl(String logOfContainerUrl) {
		this.logOfContainerUrl = logOfContainerUrl;
	}

	public void setYmlUrl(String ymlUrl) {
		this.ymlUrl = ymlUrl;
	}

	public void setDockerConfig(DockerConfig dockerConfig) {
		this.dockerConfig = dockerConfig;
	}

	/**
	 * Posts name and yml. The env field is set only when env is non-empty, so null and an empty
	 * string both leave it unset.
	 */
	@Override
	public boolean create(String projectName, String yml, String env) {
		HttpPost httpPost = new HttpPost(createUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setName(projectName);
		request.setYml(yml);
		if (StringUtils.isNotEmpty(env)) {
			request.setEnv(env);
		}
		httpPost.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPost);
	}

	/**
	 * Identifies the project through the id field rather than name, as start, stop, down and
	 * restart also do.
	 */
	@Override
	public boolean up(String projectName) {
		HttpPost httpPost = new HttpPost(upUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setId(projectName);
		httpPost.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPost);
	}

	@Override
	public boolean start(String projectName) {
		HttpPost httpPost = new HttpPost(startUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setId(projectName);
		httpPost.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPost);
	}

	@Override
	public boolean stop(String projectName) {
		HttpPost httpPost = new HttpPost(stopUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setId(projectName);
		httpPost.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPost);
	}

	@Override
	public boolean down(String projectName) {
		HttpPost httpPost = new HttpPost(downUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setId(projectName);
		httpPost.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPost);
	}

	/**
	 * Sends no body; the project name is appended as a path segment. For example, removeUrl R and
	 * name web give R/web. The name is not encoded, so it must already be a valid path segment.
	 */
	@Override
	public boolean remove(String projectName) {
		HttpDelete httpDelete = new HttpDelete(removeUrl + "/" + projectName);
		return executeRequest(httpDelete);
	}

	/**
	 * Returns true only for status 200. Any other status reads the body as UTF-8 and throws
	 * IllegalStateException with that text as its message; this is not caught here and reaches the
	 * caller. ClientProtocolException and IOException are printed and yield false.
	 * ClientProtocolException extends IOException, so its catch must stay first to compile. The
	 * finally block closes the response even when the exception is thrown.
	 */
	private boolean executeRequest(HttpRequestBase httpRequest) {
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpRequest);
			if (HttpStatus.SC_OK != (httpResponse.getStatusLine()).getStatusCode()) {
				String errorMsg = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				throw new IllegalStateException(errorMsg);
			}
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
		}
		return false;
	}

	/**
	 * Reads the containers array from the project JSON and maps each element to
	 * ComposeUIAppSetDetail. The array is re-serialized with WriteMapNullValue so that keys
	 * holding null survive into the typed parse. A non-200 status or an I/O error leaves the
	 * initial empty list as the result.
	 */
	@Override
	public List<ComposeUIAppSetDetail> getAppSetDetails(String projectName) {
		List<ComposeUIAppSetDetail> list = Lists.newArrayList();
		String url = projectDetailUrl + "/" + projectName;
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpGet);
			if (HttpStatus.SC_OK == (httpResponse.getStatusLine()).getStatusCode()) {
				JSONObject obj = JSON.parseObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
				JSONArray arr = obj.getJSONArray("containers");
				String arrayStr = JSON.toJSONString(arr, SerializerFeature.WriteMapNullValue);
				list = JSON.parseArray(arrayStr, ComposeUIAppSetDetail.class);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
		}
		return list;
	}

	@Override
	public boolean restart(String projectName) {
		HttpPost httpPost = new HttpPost(restartUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setId(projectName);
		httpPost.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPost);
	}

	/**
	 * Uses PUT on the bare projectDetailUrl with the name in the id field, unlike the GET calls,
	 * which put it in the path.
	 */
	@Override
	public boolean update(String projectName) {
		HttpPut httpPut = new HttpPut(projectDetailUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setId(projectName);
		httpPut.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPut);
	}

	/**
	 * Returns null, not an empty object, when the status is not 200 or the request fails, so
	 * callers must check the result.
	 */
	@Override
	public ComposeUIContainerDetail getContainerDetail(String projectName, String serviceName) {
		ComposeUIContainerDetail containerDetail = null;
		String url = projectDetailUrl + "/" + projectName + "/" + serviceName;
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpGet);
			if (HttpStatus.SC_OK == (httpResponse.getStatusLine()).getStatusCode()) {
				String content = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
				containerDetail = JSON.parseObject(content, ComposeUIContainerDetail.class);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
		}
		return containerDetail;
	}

	/**
	 * Fills project, service and num instead of id. num is sent as given, with no range check
	 * here.
	 */
	@Override
	public boolean scaleContainer(String projectName, String serviceName, int num) {
		HttpPut httpPut = new HttpPut(scaleUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		request.setProject(projectName);
		request.setService(serviceName);
		request.setNum(num);
		httpPut.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPut);
	}

	/**
	 * A non-blank host passed in wins. A blank or null one falls back to dockerConfig, but only
	 * when both its IP and port are non-blank; getDockerHost() is then sent as the id. Otherwise
	 * false is returned without any request being made.
	 */
	@Override
	public boolean setDockerSocker(String dockerSocketHost) {
		HttpPost httpPost = new HttpPost(dockerSocketUrl);
		ComposeUIRequest request = new ComposeUIRequest();
		if (StringUtils.isBlank(dockerSocketHost)) {
			if (StringUtils.isNotBlank(dockerConfig.getDockerIP()) && StringUtils.isNotBlank(dockerConfig.getDockerPort())) {
				request.setId(dockerConfig.getDockerHost());
			} else {
				return false;
			}
		} else {
			request.setId(dockerSocketHost);
		}
		httpPost.setEntity(new StringEntity(JSON.toJSONString(request), StandardCharsets.UTF_8));
		return executeRequest(httpPost);
	}

	/**
	 * Builds logOfContainerUrl/project/service/tail. For example, project p, service web and tail
	 * 100 give .../p/web/100. Returns the whole parsed body, or null on a non-200 status or an
	 * error.
	 */
	@Override
	public JSONObject logOfContainer(String projectName, String serviceName, int tail) {
		JSONObject obj = null;
		String url = logOfContainerUrl + "/" + projectName + "/" + serviceName + "/" + tail;
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpGet);
			if (HttpStatus.SC_OK == (httpResponse.getStatusLine()).getStatusCode()) {
				obj = JSON.parseObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
		}
		return obj;
	}

	/**
	 * Extracts only the yml field of the response. The result is null when the status is not 200,
	 * the request fails or the field is absent.
	 */
	@Override
	public String getYml(String project) {
		String yml = null;
		String url = ymlUrl + "/" + project;
		HttpGet httpGet = new HttpGet(url);
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpGet);

			if (HttpStatus.SC_OK == (httpResponse.getStatusLine()).getStatusCode()) {
				JSONObject obj = JSON.parseObject(EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8));
				yml = obj.getString("yml");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
		}
		return yml;
	}
}
