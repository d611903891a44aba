/*
 * Sends outbound HTTP requests and returns their bodies as strings, bytes or parsed maps. Form
 * posts share one path: setParams builds the fields, setHeaders adds the shared headers, and
 * doResponse keeps a body only for a 200 reply, which getString or getStream then reads.
 * Digest-auth calls build a client that holds credentials, and urlConnect uses a plain
 * HttpURLConnection with the same header map. Failures are logged and yield null, or "" from
 * urlConnect and false from digestDownload, rather than an exception. Every HttpClient call builds
 * its own client and closes it in finally.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * HttpClient服务
 */
@Service
public class HttpService {

	private static Logger LOG = LoggerFactory.getLogger(HttpService.class);

	/**
	 * Default headers that setHeaders and setProperty copy into every request. The map is filled
	 * once in the static block and shared by all calls, which is why cookies are added to the
	 * single request instead.
	 */
	private static Map<String, String> headers = new HashMap<String, String>();

	static {

		headers.put("Accept", "*/*");
		headers.put("Accept-Encoding", "gzip, deflate, br");
		headers.put("Accept-Language", "zh-CN, zh, en-US");
		headers.put("Cache-Control", "no-cache");
		headers.put("Connection", "keep-alive");
		headers.put("User-Agent", "Chrome/97.0.4692.71");

	}

	/**
	 * Redirects are not followed, so a 3xx reply reaches doResponse as a non-200 status and yields
	 * null. Connect and read waits both use Const.TIMEOUT. Only httpGet, httpPost and sendPost
	 * apply this config.
	 */
	private static RequestConfig CONF = RequestConfig.custom()
			.setRedirectsEnabled(false)		//设置请求不跳转
			.setConnectTimeout(Const.TIMEOUT)		//连接超时2M
			.setSocketTimeout(Const.TIMEOUT)		//传输超时2M
			.build();

	/**
	 * Only read in setParams; while it is null, the key comes from the app.key config value.
	 */
	private static String APP_KEY = null;

	/**
	 * Appends params to the URL's query string and sends a GET with the shared config and headers.
	 * Returns the UTF-8 body of a 200 reply, or null on any other status or failure.
	 */
	public String httpGet(String url, Map<String, String> params) {

		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		CloseableHttpResponse resp = null;
		String result = null;
        try {
        	HttpGet httpGet = new HttpGet(setUrl(url, params));
        	httpGet.setConfig(CONF);
        	setHeaders(httpGet, url);

			resp = httpClient.execute(httpGet);
			result = getString(doResponse(resp));

		} catch (Exception e) {
			LOG.error("-> httpGet...");
			e.printStackTrace();
		} finally {
			utils.close(httpClient);
		}
		return result;
	}

    /**
     * These overloads wrap jsonStr into the two-field form built by setParams(String, String),
     * with the configured app key when none is given, before posting.
     */
    public String httpPost(String url, String jsonStr) {
    	return httpPost(url, setParams(jsonStr, null));
	}
    
    public String httpPost(String url, String jsonStr, String key) {
    	return httpPost(url, setParams(jsonStr, key));
    }
    
    public String httpPost(String url, Map<String, String> params) {
    	return httpPost(url, null, params);
	}

	public String httpPost(String url, String cookies, Map<String, String> params) {
		return httpPost(url, cookies, params, "UTF-8");
	}

	/**
	 * Posts params as a URL-encoded form in the given charset. Entries with empty values are
	 * dropped before sending. Returns the UTF-8 body of a 200 reply, else null.
	 */
	public String httpPost(String url, String cookies, Map<String, String> params, String encoding) {

		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		CloseableHttpResponse resp = null;
		String result = null;
        try {
        	HttpPost httpPost = new HttpPost(url);
        	httpPost.setConfig(CONF);
        	setHeaders(httpPost, url);
			// Cookie只用于本次请求，不写入共享的headers
			if (cookies != null) {
				httpPost.addHeader("Cookie", cookies);
			}

        	List<NameValuePair> nvpList = setParams(params);
			HttpEntity entity = new UrlEncodedFormEntity(nvpList, encoding);
			httpPost.setEntity(entity);

			resp = httpClient.execute(httpPost);
			result = getString(doResponse(resp));

		} catch (Exception e) {
			LOG.error("-> httpPost..." + e.getMessage());
			e.printStackTrace();
		} finally {
			utils.close(httpClient, resp);
        }
		return result;
	}

	/**
	 * Returns the entity only for status 200. Every other code, including 204 and redirects, logs
	 * the status line and returns null, and the readers pass that null on.
	 */
	private HttpEntity doResponse(CloseableHttpResponse resp) {
		HttpEntity entity = null;
		StatusLine sLine = resp.getStatusLine();
		if (sLine.getStatusCode() == HttpStatus.SC_OK) {
			entity = resp.getEntity();
		} else {
			LOG.error("-> doResponse..." + sLine);
		}
		return entity;
	}

	/**
	 * Decodes the whole body as UTF-8 and logs at most its first 200 characters at debug level. A
	 * read failure is logged and gives null.
	 */
	private String getString(HttpEntity entity) {
		String result = null;
		try {
			if (entity != null) {
				result = EntityUtils.toString(entity, "UTF-8");
				if (result.length() > 200) {
					LOG.debug(result.substring(0,200));
				} else {
					LOG.debug(result);
				}
			}
		} catch (Exception e) {
			LOG.error("-> getString...");
			e.printStackTrace();
		}
		return result;
	}

	private String setUrl(String url, Map<String, String> params) {
		if (params != null && params.size() > 0) {
			String args = "";
			for (Map.Entry<String, String> e : params.entrySet()) {
				args += "&" + e.getKey() + "=" + Digest.urlEncode(e.getValue());
			}
			if (args.length() > 0) {
				// '?' starts the query; '&' joins parameters to one already there.
				url += url.indexOf('?') < 0 ? "?" + args.substring(1)
						: url.endsWith("?") ? args.substring(1) : args;
			}
		}
		return url;
	}

	private void setHeaders(HttpMessage msg, String url) {
		String host = utils.getHost(url)[0];
		String referer = url.split(":")[0] + "://" + host;
		msg.addHeader( "Referer", referer );
		msg.addHeader( "Origin", referer );
		msg.addHeader( "Host", host );
		for (Map.Entry<String, String> e : headers.entrySet()) {
			msg.addHeader(e.getKey(), e.getValue());
		}
	}

	/**
	 * Skips entries whose value utils.isEmpty reports as empty, so those fields are not sent at
	 * all. Null params give an empty form.
	 */
	private List<NameValuePair> setParams(Map<String, String> params)
			throws UnsupportedEncodingException {
		List<NameValuePair> nvpList = new ArrayList<>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				if (! utils.isEmpty(val)) {
					nvpList.add(new BasicNameValuePair(key, val));
				}
			}
		}
		return nvpList;
	}

	/**
	 * The initializer provides an instance even when the class is built outside Spring. In a
	 * managed bean, field injection replaces it after construction.
	 */
	@Autowired
	private UtilsService utils = new UtilsService();

	/**
	 * Runs the caller's prebuilt request on a client that holds the credentials. Returns the UTF-8
	 * body of a 200 reply, else null, and closes the client afterwards.
	 */
	public String digestRequest(String userName, String password, HttpUriRequest uriRequest) {
		CloseableHttpClient client = digestHttpClient(userName, password);
		CloseableHttpResponse resp = null;
		String result = null;
		try {
			resp = client.execute(uriRequest);
			result = getString(doResponse(resp));
		} catch (Exception e) {
			LOG.error("-> digestRequest...");
			e.printStackTrace();
		} finally {
			utils.close(client);
		}
		return result;
	}

	/**
	 * Sends json as a UTF-8 application/json body with the named method through digestRequest. The
	 * request and the reply are both logged at info level.
	 */
	public String digestJsonRequest(String userName, String password, String url,
									String json, String method) {
		LOG.info(json);
		StringEntity entity = new StringEntity(json, "UTF-8");
		entity.setContentType("application/json");
		entity.setContentEncoding("UTF-8");
		RequestBuilder builder = setBuilder(entity, method);
		HttpUriRequest request = builder.setUri(url).build();
		json = digestRequest(userName, password, request);
		LOG.info("-> digestJsonRequest..." + json);
		return json;
	}

	/**
	 * Returns true only when a 200 body has been copied fully into filePath.
	 */
	public boolean digestDownload(String userName, String password, String url, String filePath) {
		CloseableHttpClient httpClient = digestHttpClient(userName, password);
		CloseableHttpResponse resp = null;
		try {
			HttpGet request = new HttpGet(url);
			resp = httpClient.execute(request);
			// An error reply (not 200) leaves filePath untouched.
			HttpEntity entity = doResponse(resp);
			if (entity == null) {
				return false;
			}

			// Copies one byte at a time and overwrites filePath.
			try (InputStream ins = entity.getContent();
					FileOutputStream fos = new FileOutputStream(filePath, false)) {
				int data = ins.read();
				while (data != -1) {
					fos.write(data);
					data = ins.read();
				}
			}

			// Marks the entity as fully read once the copy is done.
			EntityUtils.consume(entity);
			return true;
		} catch (Exception e) {
			LOG.error("-> digestDownload...");
			e.printStackTrace();
			return false;
		} finally {
			utils.close(httpClient, resp);
		}
	}

	/**
	 * Matches the method name case-sensitively against POST, GET, PUT and DELETE.
	 */
	private RequestBuilder setBuilder(HttpEntity entity, String method) {
		RequestBuilder request = null;
		if ("POST".equals(method)) {
			request = RequestBuilder.post();
		} else if ("GET".equals(method)) {
			request = RequestBuilder.get();
		} else if ("PUT".equals(method)) {
			request = RequestBuilder.put();
		} else if ("DELETE".equals(method)) {
			request = RequestBuilder.delete();
		}
		return request.setEntity(entity);
	}

	/**
	 * The credentials are registered for AuthScope.ANY, so the client offers them to any host or
	 * realm that issues an auth challenge.
	 */
	private CloseableHttpClient digestHttpClient(String user, String pass) {
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(AuthScope.ANY, creds);
		HttpClientBuilder http = HttpClientBuilder.create();
		http.setDefaultCredentialsProvider(credsProvider);
		return http.build();
	}

	public String urlConnect(String url, Map<String, String> params) {
		// A GET sends no body, so HttpURLConnection keeps it a GET.
		return urlConnect(setUrl(url, params), "".getBytes(), "GET");
	}

	/**
	 * A null body skips the request and returns "". Otherwise the text is encoded with
	 * Const.CHARSET.
	 */
	public String urlConnect(String url, String body, String method) {
		String result = "";
		if (body != null) {
			result = urlConnect(url, body.getBytes(Const.CHARSET), method);
		}
		return result;
	}

	/**
	 * Writes the bytes as the body for every method except GET. It then reads the normal stream
	 * for 200 or 204 and the error stream otherwise, returning either text, so the result alone
	 * does not show whether the reply was an error. If an exception occurs before a reply is read,
	 * the result stays "".
	 */
	public String urlConnect(String url, byte[] bytes, String method) {
		String result = "";
		HttpURLConnection conn = null;
		try {
			LOG.debug("-> urlConnect..." + url);
			URL httpUrl = new URL(url);
			conn = (HttpURLConnection) httpUrl.openConnection();
			setProperty(conn).setRequestMethod(method);
			if (!"GET".equals(method)) {
				conn.getOutputStream().write(bytes);
			}
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK ||
					conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
				result = respAsString(conn.getInputStream());
			} else {
				result = respAsString(conn.getErrorStream());
				LOG.error("-> urlConnect..." + result);
			}
		} catch (Exception e) {
			LOG.error("-> urlConnect...");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * setDoOutput(true) lets urlConnect open the output stream for non-GET methods. The headers
	 * come from the shared map only, without the Host, Referer or Origin that setHeaders adds.
	 */
	private HttpURLConnection setProperty(HttpURLConnection conn) {
		conn.setConnectTimeout(Const.TIMEOUT);	//连接超时2M
		conn.setReadTimeout(Const.TIMEOUT);		//传输超时2M
		conn.setUseCaches(false);		//禁止缓存
		conn.setDoOutput(true);			//建立输出流，并且向streams写入数据
		conn.setDoInput(true);			//建立输入流，从streams读取数据
		for (Map.Entry<String, String> e : headers.entrySet()) {
			conn.setRequestProperty(e.getKey(), e.getValue());
		}
		return conn;
	}

	/**
	 * Appends lines without separators, so the body's line breaks are lost. An IO error returns
	 * whatever was read before it.
	 */
	private String respAsString(InputStream inputStream) {
		StringBuilder strBuf = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				strBuf.append(line);
			}
		} catch (IOException e) {
			LOG.error("-> respAsString..." + e.getMessage());
		} finally {
			utils.close(reader);
		}
		return strBuf.toString();
	}

	/**
	 * The doPost variants serialize a map with utils.obj2Str, send it as the jsonstr form field
	 * along with key k, and parse the reply with utils.json2Map.
	 */
	public <T> Map<String, T> doPost(String url, Map<?, ?> params, String appKey) {
		return doPost(url, utils.obj2Str(params), appKey);
	}

	public <T> Map<String, T> doPost(String url, Map<?, ?> params) {
		return doPost(url, utils.obj2Str(params), null);
	}

	public <T> Map<String, T> doPost(String url, String jsonStr) {
    	return doPost(url, jsonStr, null);
	}

    public <T> Map<String, T> doPost(String url, String jsonStr, String appKey) {
		LOG.info("-> doPost..." + url);
		Map<String, String> params = setParams(jsonStr, appKey);
		return utils.json2Map(httpPost(url, null, params));
	}

	/**
	 * Builds the form used by doPost, sendPost, the JSON httpPost overloads and forward. jsonstr
	 * is added only when jsonStr is non-null, and k is always added, taken from appKey, else
	 * APP_KEY, else the app.key config.
	 */
	private Map<String, String> setParams(String jsonStr, String appKey) {
		Map<String, String> params = new HashMap<>();
		if (jsonStr != null) {
			params.put("jsonstr", jsonStr);
		}
		if (appKey == null) {
			appKey = APP_KEY == null ? ConfUtil.getConf("app.key") : APP_KEY;
		}
		params.put("k", appKey);
		return params;
	}

	public byte[] sendPost(String url, String jsonStr) {
		return sendPost(url, setParams(jsonStr, null));
	}

	public byte[] sendPost(String url, String jsonStr, String key) {
		return sendPost(url, setParams(jsonStr, key));
	}

	public byte[] sendPost(String url, Map<String, String> params) {
		return sendPost(url, null, params);
	}

	public byte[] sendPost(String url, String cookies, Map<String, String> params) {
		return sendPost(url, cookies, params, "UTF-8");
	}

	/**
	 * Follows the same request path as httpPost, but returns the raw bytes of a 200 reply, or
	 * null.
	 */
	public byte[] sendPost(String url, String cookies, Map<String, String> params, String encoding) {

		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		CloseableHttpResponse resp = null;
		byte[] bytes = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setConfig(CONF);
			setHeaders(httpPost, url);
			// Cookie只用于本次请求，不写入共享的headers
			if (cookies != null) {
				httpPost.addHeader("Cookie", cookies);
			}

			List<NameValuePair> nvpList = setParams(params);
			HttpEntity entity = new UrlEncodedFormEntity(nvpList, encoding);
			httpPost.setEntity(entity);

			resp = httpClient.execute(httpPost);
			bytes = getStream(doResponse(resp));

		} catch (Exception e) {
			LOG.error("-> sendPost..." + e.getMessage());
			e.printStackTrace();
		} finally {
			utils.close(httpClient, resp);
		}
		return bytes;
	}

	private byte[] getStream(HttpEntity entity) {
		byte[] bytes = null;
		try {
			if (entity != null) {
				bytes = EntityUtils.toByteArray(entity);
			}
		} catch (Exception e) {
			LOG.error("-> getStream...");
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * The target is the sso.url config value with ws appended, with no separator between them.
	 */
	public <T> Map<String, T> ssoPost(String ws, Map<?, ?> params) {
		return ssoPost(ws, utils.obj2Str(params));
	}

	public <T> Map<String, T> ssoPost(String ws, String jsonStr) {
		String url = ConfUtil.getConf("sso.url");
		return doPost(url + ws, jsonStr);
	}

	/**
	 * Relays the incoming request to the SSO service at the path utils.getRequestURI gives,
	 * carrying the JSON parameters that utils.jsonParams reads from it.
	 */
	public <T> Map<String, T> forward(HttpServletRequest req) {
		String ws = utils.getRequestURI(req);
		return ssoPost(ws, utils.jsonParams(req));
	}

	/**
	 * Forwards the caller's jsonstr parameter and Cookie header to url and adds the app key.
	 * Returns the raw reply text, or null.
	 */
	public String forward(HttpServletRequest req, String url) {
		String jsonStr = req.getParameter("jsonstr");
		Map<String, String> params = setParams(jsonStr, null);
		return httpPost(url, req.getHeader("Cookie"), params);
	}

	public <T> Map<String, T> forward(String url, HttpServletRequest req) {
		return utils.json2Map(forward(req, url));
	}

	/**
	 * The target URL is app.core, then app.main, then ws, joined with no separators.
	 */
	public <T> Map<String, T> corePost(String ws, Map<?, ?> params) {
		String main = ConfUtil.getConf("app.core") + ConfUtil.getConf("app.main");
		return doPost(main + ws, params);
	}
}
